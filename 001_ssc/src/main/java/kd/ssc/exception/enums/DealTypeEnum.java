/*
 * Handling-method codes for exception records, with WorkFlowWithdraw stored as "3".
 */
package kd.ssc.exception.enums;

/**
 * 异常记录的处理方式
 */
public enum DealTypeEnum {
    WorkFlowWithdraw("3");

    private String value;

    DealTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
