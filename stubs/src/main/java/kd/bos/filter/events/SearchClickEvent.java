// Stand-in for the host platform's class: the search click of a list's filter container with the filter values chosen.
package kd.bos.filter.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent extends kd.bos.form.control.events.SearchClickEvent {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Object source, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
    }

    /** "FieldName" and "Value": parallel lists of the common filter's fields and their values. */
    @Override
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** "customfilter": a {FieldName: [field], Value: [values]} map for each common filter field. */
    @Override
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return new kd.bos.form.events.FilterContainerSearchClickArgs(this).getFilterValues();
    }

    /** A filter for each field chosen: "in" its values where it has several, else "=" its value. */
    @Override
    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        kd.bos.entity.filter.FilterParameter parameter = new kd.bos.entity.filter.FilterParameter();
        List<Object> fields = currentCommonFilter.get("FieldName");
        List<Object> values = currentCommonFilter.get("Value");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            Object v = values.get(i);
            parameter.getQFilters().add(v instanceof List ? new kd.bos.orm.query.QFilter(String.valueOf(fields.get(i)), "in", v)
                : new kd.bos.orm.query.QFilter(String.valueOf(fields.get(i)), "=", v));
        }
        return parameter;
    }
}
