/*
 * Converts between dates, yyyyMM month numbers and HHmm clock values given as strings or ints.
 * Month lists walk a Calendar one month at a time from the first day of the earlier month. Minute
 * arithmetic converts HHmm to minutes since midnight and back.
 */
package kd.ssc.task.common.workcalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作日历计算的换算工具：月份列表（yyyyMM），以及 HHmm 形式时间的分钟差、前后推移
 */
public class WorkCalendarTaskUtil {

    /**
     * 两个日期之间（含两端所在月）的月份，形如 202403；起始日期为空时只取计算日期所在月
     */
    public static List<Long> getMonthOfYear(Date neededDate, Date calcDate) {
        // With neededDate null only calcDate's month is used. With both null, from.after throws
        // NullPointerException. Dates in either order are swapped into order.
        Date from = neededDate == null ? calcDate : neededDate;
        Date to = calcDate == null ? from : calcDate;
        if (from.after(to)) {
            Date tmp = from;
            from = to;
            to = tmp;
        }
        Calendar month = Calendar.getInstance();
        month.setTime(from);
        // Pinning day 1 makes each add(MONTH, 1) land on the next month without day clamping. For
        // example, 2024-11-15 to 2025-01-03 yields 202411, 202412, 202501.
        month.set(Calendar.DAY_OF_MONTH, 1);
        long last = toMonthOfYear(to);
        List<Long> months = new ArrayList<>(12);
        long current = toMonthOfYear(month.getTime());
        while (current <= last) {
            months.add(current);
            month.add(Calendar.MONTH, 1);
            current = toMonthOfYear(month.getTime());
        }
        return months;
    }

    /**
     * HHmm 形式的起止时间之间的分钟数，如 905 到 1150 为 165
     */
    public static int getMinutes(String start, String end) {
        // A negative difference is clamped to 0. For 905 to 1150: 545 and 710 minutes, giving 165.
        return Math.max(0, toMinutes(Integer.parseInt(end)) - toMinutes(Integer.parseInt(start)));
    }

    /**
     * HHmm 形式的时间前（down）或后（up）推若干分钟，返回 HHmm 数字
     */
    public static int getTimes(String time, int minutes, String direction) {
        int total = toMinutes(Integer.parseInt(time));
        // Any direction other than "down" moves the time later.
        total = "down".equals(direction) ? total - minutes : total + minutes;
        // Converts back to HHmm without wrapping at midnight. For example, "0930" up 45 gives 570
        // + 45 = 615 minutes, then 10*100 + 15 = 1015.
        return total / 60 * 100 + total % 60;
    }

    private static int toMinutes(int hhmm) {
        return hhmm / 100 * 60 + hhmm % 100;
    }

    private static long toMonthOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, hence the +1. March 2024 gives 2024*100 + 2 + 1 = 202403.
        return calendar.get(Calendar.YEAR) * 100L + calendar.get(Calendar.MONTH) + 1;
    }
}
