// Stand-in for the host platform's class: turns a filter condition of an entity into a QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    /** The head entity the condition is on; its head fields belong to it (FilterField.getEntityKey). */
    private String entityName;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean fullPath) {
        this.condition = condition;
        this.entityName = entityType == null ? null : entityType.getName();
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(entityType, condition, false);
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

    /** As buildFilter(false). */
    public void buildFilter() {
        buildFilter(false);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter as a list: empty when the condition has no rows. */
    public List<QFilter> getQFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (qFilter != null) {
            filters.add(qFilter);
        }
        return filters;
    }

    /** The built filter with its condition; null when the condition has no rows. */
    public FilterObject getFilterObject() {
        return qFilter == null ? null : new FilterObject(condition, qFilter, entityName);
    }
}
