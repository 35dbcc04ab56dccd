/*
 * Maps the two HR task creation routes, with activity orchestration or without it, to the codes
 * "1" and "2".
 */
package kd.ssc.enums;

/**
 * 任务来源类型（任务单的 sourcetype）
 */
public enum TaskSourceTypeEnum {
    /**
     * 人力活动编排创建
     */
    HR_ACTIVITY("1"),
    /**
     * 人力非活动编排创建
     */
    HR_NOT_ACTIVITY("2");

    private final String value;

    TaskSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
