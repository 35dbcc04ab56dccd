// Stand-in for the host platform's class: the search of a list's filter panel was clicked with the values chosen.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.filter.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The values chosen by kind; here "customfilter": a {FieldName: [field], Value: [value]} map for each common filter field. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        List<Map<String, List<Object>>> custom = new java.util.ArrayList<>();
        List<Object> fields = getCurrentCommonFilter().get("FieldName");
        List<Object> values = getCurrentCommonFilter().get("Value");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            Map<String, List<Object>> one = new java.util.LinkedHashMap<>();
            one.put("FieldName", new java.util.ArrayList<>(java.util.List.of(fields.get(i))));
            Object v = values.get(i);
            one.put("Value", v instanceof List ? new java.util.ArrayList<>((List<?>) v) : new java.util.ArrayList<>(java.util.Collections.singletonList(v)));
            custom.add(one);
        }
        Map<String, List<Map<String, List<Object>>>> result = new java.util.LinkedHashMap<>();
        result.put("customfilter", custom);
        return result;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return searchClickEvent.getCurrentCommonFilter();
    }
}
