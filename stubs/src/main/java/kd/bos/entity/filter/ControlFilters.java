// Stand-in for the host platform's class: the values chosen in a list's filter panel, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }

    /** The values chosen for the field; none chosen gives an empty list. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
