// Stand-in for the host platform's interface: hears that a base-data field is about to add a new record in place.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
