/*
 * Ties each leave or overtime operation to the time type it changes; an operation and its
 * cancellation share one code.
 */
package kd.ssc.enums.workcalendar;

/**
 * 个人工时的时间操作类型
 */
public enum SscTimeOp {
    /**
     * 请假
     */
    ASKFORLEAVE("2"),
    /**
     * 销假
     */
    CANCLELEAVE("2"),
    /**
     * 加班
     */
    OVERTIME("3"),
    /**
     * 取消加班
     */
    CANCLEOVERTIME("3");

    /**
     * 操作的时间类型（时间分录的timetype）：2 请假时间，3 加班时间
     */
    private String timeType;

    private SscTimeOp(String timeType) {
        this.timeType = timeType;
    }

    public String getTimeType() {
        return timeType;
    }
}
