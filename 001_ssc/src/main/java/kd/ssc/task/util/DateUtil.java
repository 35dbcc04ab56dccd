/*
 * Date helpers built on SimpleDateFormat and the default-zone Calendar: formatting and parsing by
 * pattern, month arithmetic, turning an instant into a named zone's wall-clock time, day and month
 * boundaries, and differences in calendar days and whole years. dayStart supplies the midnight
 * Calendar that diffDay and getFirstDayOfMonth build on.
 */
package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.util.StringUtils;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new formatter is made per call, so no formatter instance is shared between calls.
     */
    public static Date parse(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

    public static String format(Object date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 加减月份
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day to the target month's length, e.g. 31 January plus one month
        // gives the last day of February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 把系统时区的时刻换成该时区（时区编码）的当地时间；时区编码为空时原样返回
     */
    public static Date changeTimeZone(Date date, String timeZoneNumber) {
        if (date == null || StringUtils.isBlank(timeZoneNumber)) {
            return date;
        }
        TimeZone target = TimeZone.getTimeZone(timeZoneNumber);
        long time = date.getTime();
        // Shifts the instant by the difference of the two zones' offsets at that moment. E.g. with
        // a default zone of UTC+8 and a target of UTC+0, 12:00 local becomes a Date that shows
        // 04:00 in the default zone. An unknown zone id resolves to GMT in TimeZone.getTimeZone.
        return new Date(time + target.getOffset(time) - TimeZone.getDefault().getOffset(time));
    }

    /**
     * 当天的开始时刻（00:00:00）或结束时刻（23:59:59）
     */
    public static Date getCurDateForm(Date date, boolean isStart) throws ParseException {
        String day = format(date, DAY_PATTERN);
        // Goes through text to drop the time of day. The end is 23:59:59.000, so an instant such
        // as 23:59:59.500 falls after it.
        return parse(day + (isStart ? " 00:00:00" : " 23:59:59"), TIME_PATTERN);
    }

    /**
     * 两个日期相差的天数（按日历日）
     */
    public static long diffDay(Date start, Date end) {
        Calendar from = dayStart(start);
        Calendar to = dayStart(end);
        // Adds the difference in zone and daylight-saving offsets, so a day that gains or loses an
        // hour still counts as one. E.g. a 23-hour span plus a 1-hour offset makes a full 24 hours
        // before the integer division.
        long offset = to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET)
                - from.get(Calendar.ZONE_OFFSET) - from.get(Calendar.DST_OFFSET);
        return (to.getTimeInMillis() + offset - from.getTimeInMillis()) / (24L * 60 * 60 * 1000);
    }

    /**
     * 两个日期相差的整年数
     */
    public static long diffYear(Date start, Date end) {
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        // Starts from the difference of the year fields, then moves one toward zero if the
        // anniversary lies past the end. E.g. from June of one year to May of the next, the fields
        // differ by 1 but the result is 0.
        long years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
        from.add(Calendar.YEAR, (int) years);
        if (years > 0 && from.after(to)) {
            years--;
        } else if (years < 0 && from.before(to)) {
            years++;
        }
        return years;
    }

    /**
     * 该月的第一天
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = dayStart(date);
        // Keeps dayStart's midnight, so the result is 00:00:00.000 on day 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 当月的开始时刻
     */
    public static Date getCurMonthStartTime() {
        return getFirstDayOfMonth(new Date());
    }

    /**
     * 某一时刻所在日的零点
     */
    public static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
