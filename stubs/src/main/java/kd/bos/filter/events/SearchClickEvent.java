// Stand-in for the host platform's class: the search click of a list's filter container with the filter values chosen.
package kd.bos.filter.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    /** "FieldName" and "Value": parallel lists of the common filter's fields and their values. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
