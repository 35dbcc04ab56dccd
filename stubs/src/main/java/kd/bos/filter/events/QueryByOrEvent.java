// Stand-in for the host platform's class: a filter panel asks whether its tabs are joined by OR.
package kd.bos.filter.events;

import java.util.EventObject;

public class QueryByOrEvent extends EventObject {
    private boolean queryByOr;

    public QueryByOrEvent(Object source) {
        super(source);
    }

    public void setQueryByOr(boolean queryByOr) {
        this.queryByOr = queryByOr;
    }
}
