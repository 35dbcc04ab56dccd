// Stand-in for the host platform's class: a base-data field's detail view is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    public BeforeF7ViewDetailEvent(Object source) {
        super(source);
    }
}
