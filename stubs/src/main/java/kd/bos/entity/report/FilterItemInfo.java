// Stand-in for the host platform's class: one field of a report's filter panel and its value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    private String compareType = "=";

    /** The comparison the user chose for the field ("=" unless set). */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }
}
