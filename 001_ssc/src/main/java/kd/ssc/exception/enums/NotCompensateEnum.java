/*
 * Compensation flag for exception records, stored as "1" for yes and "0" for no.
 */
package kd.ssc.exception.enums;

/**
 * 异常记录是否需要补偿
 */
public enum NotCompensateEnum {
    Y_COMPENSATE("1"),
    N_COMPENSATE("0");

    private String value;

    NotCompensateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
