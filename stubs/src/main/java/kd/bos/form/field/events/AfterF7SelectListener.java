// Stand-in for the host platform's interface: hears rows picked in a base-data field's pick list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
