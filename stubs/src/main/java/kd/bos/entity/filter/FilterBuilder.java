// Stand-in for the host platform's class: turns a filter condition of an entity into a QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean fullPath) {
        this.condition = condition;
    }

    /** Rows joined left to right by their and/or; a row with one value compares with it, with more values with the list. */
    public void buildFilter(boolean serializeParams) {
        qFilter = null;
        String logic = "0";
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            Object value = values.isEmpty() ? null : (values.size() == 1 && !row.getCompareType().contains("in") ? values.get(0) : values);
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), value);
            qFilter = qFilter == null ? one : ("1".equals(logic) ? qFilter.or(one) : qFilter.and(one));
            logic = row.getLogic();
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
