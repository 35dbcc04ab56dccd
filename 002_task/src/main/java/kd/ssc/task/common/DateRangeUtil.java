/*
 * Computes one DateRange from the current system time as a half-open interval.
 */
package kd.ssc.task.common;

import java.util.Calendar;

import kd.ssc.task.formplugin.pojo.DateRange;

/**
 * 由日期范围类型求起止日期：起于当天、本周一或本月一日的零点，止于下一个周期的零点（不含）
 */
public class DateRangeUtil {

    public static DateRange getDateRange(DateRangeEnum dateRangeEnum) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // end starts as today's midnight, and the TODAY branch adds one day to it, giving today
        // through tomorrow's midnight.
        Calendar end = (Calendar) start.clone();
        switch (dateRangeEnum) {
            case THISWEEK:
                start.setFirstDayOfWeek(Calendar.MONDAY);
                start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // If the Monday just set lands after today, the start steps back a week so the
                // range still contains today.
                if (start.after(end)) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }
                end = (Calendar) start.clone();
                // Seven days after Monday is next Monday's midnight, which is the exclusive end.
                end.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case THISMONTH:
                start.set(Calendar.DAY_OF_MONTH, 1);
                end = (Calendar) start.clone();
                // Adding a month to the 1st reaches the 1st of the next month, including across a
                // year end.
                end.add(Calendar.MONTH, 1);
                break;
            default:
                end.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        return new DateRange(start.getTime(), end.getTime());
    }
}
