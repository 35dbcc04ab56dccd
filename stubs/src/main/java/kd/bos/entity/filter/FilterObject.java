// Stand-in for the host platform's class: a built filter (its condition rows and the QFilter they make).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterObject {
    private final FilterCondition condition;
    private final QFilter qFilter;

    /** The head entity the filter was built for (null when not known). */
    private String entityName;

    public FilterObject(FilterCondition condition, QFilter qFilter) {
        this.condition = condition;
        this.qFilter = qFilter;
    }

    public FilterObject(FilterCondition condition, QFilter qFilter, String entityName) {
        this(condition, qFilter);
        this.entityName = entityName;
    }

    /** The fields the rows test, by full field name. */
    public java.util.Map<String, FilterField> getAllFilterFields() {
        java.util.Map<String, FilterField> fields = new java.util.LinkedHashMap<>();
        for (FilterRow row : getFilterRows()) {
            fields.put(row.getFilterField().getFullFieldName(), row.getFilterField());
        }
        return fields;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    /** The condition's rows, each with the field it tests. */
    public java.util.List<FilterRow> getFilterRows() {
        java.util.List<FilterRow> rows = new java.util.ArrayList<>();
        for (SimpleFilterRow row : condition == null ? java.util.List.<SimpleFilterRow>of() : condition.getFilterRow()) {
            rows.add(new FilterRow(new FilterField(row.getFieldName(), entityName), row));
        }
        return rows;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The filter as text. */
    public String getFilter() {
        return qFilter == null ? "" : qFilter.toString();
    }
}
