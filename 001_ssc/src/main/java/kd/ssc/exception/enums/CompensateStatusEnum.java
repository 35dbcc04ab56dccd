/*
 * Compensation status codes for exception records, with STOP stored as "0".
 */
package kd.ssc.exception.enums;

/**
 * 异常记录的补偿状态
 */
public enum CompensateStatusEnum {
    STOP("0");

    private String value;

    CompensateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
