// Stand-in for the host platform's class: one built row of a filter, with the field it tests.
package kd.bos.entity.filter;

public class FilterRow {
    private final FilterField filterField;

    private CompareType compareType;
    private java.util.List<Object> value = new java.util.ArrayList<>();

    public FilterRow(FilterField filterField) {
        this.filterField = filterField;
    }

    /** A row built from a condition row: its field, compare and values. */
    public FilterRow(FilterField filterField, SimpleFilterRow row) {
        this.filterField = filterField;
        this.compareType = new CompareType(row.getCompareType());
        for (FilterValue v : row.getValue()) {
            value.add(v.getValue());
        }
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public java.util.List<Object> getValue() {
        return value;
    }

    public FilterField getFilterField() {
        return filterField;
    }
}
