/*
 * Maps the two centre business types to the codes "1" and "2" stored on a centre.
 */
package kd.ssc.enums;

/**
 * 共享中心业务类型（共享中心的 sscbusinesstype）
 */
public enum SSCTypeEnum {
    /**
     * 财务共享
     */
    FI("1"),
    /**
     * 人力共享
     */
    HR("2");

    private final String value;

    SSCTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
