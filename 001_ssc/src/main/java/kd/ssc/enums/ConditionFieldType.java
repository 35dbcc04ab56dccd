/*
 * Defines the condition kinds as string codes, NO_CONDITION "0" and COMMON_CONDITION "1", each
 * returned by getType.
 */
package kd.ssc.enums;

public enum ConditionFieldType {

    NO_CONDITION("0"),    //无条件的
    COMMON_CONDITION("1");//常用条件

    private String type;

    ConditionFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
