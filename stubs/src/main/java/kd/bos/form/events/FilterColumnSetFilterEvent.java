// Stand-in for the host platform's class: a common filter field's pick list is being filtered; it knows the values of the other common filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(source, new ArrayList<>());
        this.fieldName = fieldName;
        this.commonFilterValues = commonFilterValues;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    /** The values chosen in another common filter field; null when it has none. */
    public List<Object> getCommonFilterValue(String field) {
        return commonFilterValues.get(field);
    }
}
