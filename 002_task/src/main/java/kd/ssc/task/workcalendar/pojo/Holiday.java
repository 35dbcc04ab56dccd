/*
 * Holds one public-holiday day built from a holiday detail map: the date, whether it is a half
 * day, the working hours on that half day, and whether that work falls in the morning or the
 * afternoon. The constructor derives the morning and afternoon flags once. The setters can later
 * replace the hours and flags without recomputing anything.
 */
package kd.ssc.task.workcalendar.pojo;

import java.util.Map;

/**
 * 公共假期的一天：是否半天、半天时的工作时间段，以及工作在上午还是下午
 */
public class Holiday {
    private String date;
    private boolean halfDay;
    private String workTimeBegin;
    private String workTimeEnd;
    private boolean amWork;
    private boolean pmWork;

    /**
     * @param date          yyyy-MM-dd
     * @param detail        假期明细：halfday（是否半天）、worktimebegin、worktimeend（半天时的工作时间，HH:mm）
     * @param endWorkTimeAm 上午下班时间（HH:mm）：工作时间不晚于它结束的，是上午工作
     */
    public Holiday(String date, Map<String, Object> detail, String endWorkTimeAm) {
        this.date = date;
        // The detail map must not be null. Only a Boolean TRUE counts as a half day; a missing key
        // or any other value means a full day.
        this.halfDay = Boolean.TRUE.equals(detail.get("halfday"));
        this.workTimeBegin = (String) detail.get("worktimebegin");
        this.workTimeEnd = (String) detail.get("worktimeend");
        if (halfDay && workTimeEnd != null && !workTimeEnd.isEmpty()) {
            // Zero-padded HH:mm strings compare correctly as text; e.g. with a morning end of
            // "12:00", work ending at "12:00" is morning work and work ending at "17:30" is
            // afternoon work. For a full day, or a half day with no end time, both flags stay
            // false. endWorkTimeAm must be non-null whenever a half day has an end time.
            this.amWork = workTimeEnd.compareTo(endWorkTimeAm) <= 0;
            this.pmWork = !amWork;
        }
    }

    public String getDate() {
        return date;
    }

    public boolean isHalfDay() {
        return halfDay;
    }

    public String getWorkTimeBegin() {
        return workTimeBegin;
    }

    public void setWorkTimeBegin(String workTimeBegin) {
        this.workTimeBegin = workTimeBegin;
    }

    public String getWorkTimeEnd() {
        return workTimeEnd;
    }

    public void setWorkTimeEnd(String workTimeEnd) {
        this.workTimeEnd = workTimeEnd;
    }

    public boolean isAmWork() {
        return amWork;
    }

    public void setAmWork(boolean amWork) {
        this.amWork = amWork;
    }

    public boolean isPmWork() {
        return pmWork;
    }

    public void setPmWork(boolean pmWork) {
        this.pmWork = pmWork;
    }
}
