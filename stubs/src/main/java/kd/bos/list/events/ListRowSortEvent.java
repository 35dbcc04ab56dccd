// Stand-in for the host platform's class: the sort of a list's rows by a column, clicked by the user.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowSortEvent(Object source) {
        super(source);
    }
}
