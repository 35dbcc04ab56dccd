// Stand-in for the host platform's class: one row of a filter condition (field, compare, values, and/or with the next).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    /** Here the compare operator as QFilter takes it: =, !=, >, >=, <, <=, in, not in, like, is null ... */
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    /** "0": and, "1": or (with the next row). */
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
