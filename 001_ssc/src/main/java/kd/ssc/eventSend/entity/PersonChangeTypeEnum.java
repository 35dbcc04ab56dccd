/*
 * Maps each way a task's responsible person can change to codes "1" to "8"; this numbering differs
 * from DisTypeEnum, where manual get is 3, not 2.
 */
package kd.ssc.eventSend.entity;

/**
 * 责任人变更类型
 */
public enum PersonChangeTypeEnum {
    /**
     * 自动分配
     */
    AUTO_DIS("1"),
    /**
     * 手工获取
     */
    MANUAL_GET("2"),
    /**
     * 不通过分配
     */
    NOPASS_DIS("3"),
    /**
     * 回收
     */
    RECYCLE("4"),
    /**
     * 取消回收
     */
    CANCEL_RECYCLE("5"),
    /**
     * 挂起
     */
    PEND("6"),
    /**
     * 取消挂起
     */
    CANCEL_PEND("7"),
    /**
     * 删除
     */
    DELETE("8");

    private final String value;

    PersonChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
