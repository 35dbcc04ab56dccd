/*
 * Maps the level codes "1" to "3" onto three levels and finds a level by its code.
 */
package kd.ssc.enums.workcalendar;

import kd.sdk.annotation.SdkDeprecated;

/**
 * SSC层级类型
 */
@SdkDeprecated
public enum SscLevelType {
    /**
     * 共享中心
     */
    SSCCENTER("1"),
    /**
     * 工作组
     */
    GROUP("2"),
    /**
     * 员工
     */
    EMPLOYEE("3");
    private String intValue;

    private SscLevelType(String value) {
        this.intValue = value;
    }

    public String getValue() {
        return intValue;
    }

    /**
     * Compares against intValue, which holds a string code; returns null when nothing matches,
     * e.g. for "0" or null.
     */
    public static SscLevelType getSscLevelType(String intValue) {

        for (SscLevelType sscLevelType : SscLevelType.values()) {
            if (sscLevelType.intValue.equals(intValue)) {
                return sscLevelType;
            }
        }

        return null;
    }

}
