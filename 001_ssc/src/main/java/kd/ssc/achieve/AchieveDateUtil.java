/*
 * Builds the first or last moment of a calendar month, used as period bounds for achievement
 * checks.
 */
package kd.ssc.achieve;

import java.util.Calendar;
import java.util.Date;

/**
 * 绩效考核期间的日期工具。
 */
public class AchieveDateUtil {

    /**
     * 指定年月的第一天（0点）或最后一天（23:59:59）。
     *
     * @param year  年
     * @param month 月（1-12）
     * @param first true 取第一天，false 取最后一天
     */
    public static Date getDateByYearMonth(int year, int month, boolean first) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every time field, so the first-day result is exactly midnight with no
        // milliseconds.
        c.clear();
        c.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 2 becomes February.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        if (!first) {
            // getActualMaximum honours leap years, so February gives 28 or 29.
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }
}
