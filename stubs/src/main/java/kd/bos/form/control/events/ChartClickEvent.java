// Stand-in for the host platform's class: a chart was clicked (the name of the item clicked, null off the items).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
