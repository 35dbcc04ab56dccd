/*
 * Maps work, leave and overtime time to codes "1" to "3"; the SscTimeOp codes point at the last
 * two.
 */
package kd.ssc.enums.workcalendar;

/**
 * 时间分录的时间类型（timetype）
 */
public enum SscTimeType {
    /**
     * 工作时间
     */
    WORKTIME("1"),
    /**
     * 请假时间
     */
    OFFTIME("2"),
    /**
     * 加班时间
     */
    OVERTIME("3");

    private String value;

    private SscTimeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
