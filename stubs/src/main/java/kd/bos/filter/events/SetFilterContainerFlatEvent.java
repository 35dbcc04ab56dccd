// Stand-in for the host platform's class: asks a list plug-in how its filter container is laid out.
package kd.bos.filter.events;

import java.util.EventObject;

public class SetFilterContainerFlatEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean newFilter = true;

    public SetFilterContainerFlatEvent(Object source) {
        super(source);
    }

    public boolean isNewFilter() {
        return newFilter;
    }

    public void setNewFilter(boolean newFilter) {
        this.newFilter = newFilter;
        standin.Trace.record("filter container newFilter " + newFilter);
    }
}
