/*
 * Status codes stored with a task's data insight result; IDISchemaResult gives call_error and
 * no_result no pass verdict.
 */
package kd.ssc.smartApproval.enums;

/**
 * 数据洞察结果状态
 */
public enum IDISchemaStatusEnum {
    /**
     * 调用数据洞察异常
     */
    CALL_ERROR("call_error"),
    /**
     * 没有洞察结果
     */
    NO_RESULT("no_result"),
    /**
     * 旧版本数据洞察（回应中没有状态）
     */
    OLD_VERSION("old_version");

    private final String value;

    IDISchemaStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
