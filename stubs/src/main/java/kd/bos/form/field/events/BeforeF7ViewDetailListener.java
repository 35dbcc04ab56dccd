// Stand-in for the host platform's interface: hears that a base-data field's detail view is about to open.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
