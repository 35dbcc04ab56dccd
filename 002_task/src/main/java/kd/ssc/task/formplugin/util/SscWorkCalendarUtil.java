/*
 * Converts work-calendar values between seconds from midnight and "HH:mm" text, and compares times
 * and dates at minute or day level. It also lists or counts the days of a range; the day-level
 * methods drop the time of day first.
 */
package kd.ssc.task.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.ssc.task.util.DateUtil;

/**
 * 工作日历的时间、日期换算工具
 */
public class SscWorkCalendarUtil {

    /**
     * 时间控件的值（当天零点起的秒数）转换为 小时:分钟 的形式，如 32400 为 09:00；无值（负数）返回空串
     */
    public static String getTimeShow(int seconds) {
        if (seconds < 0) {
            return "";
        }
        // Seconds are cut off, not rounded: 3661 is 61 minutes and shows as "01:01".
        int minutes = seconds / 60;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * 小时:分钟 形式的时间转换为当天零点起的秒数，如 09:00 为 32400；空值返回-1
     */
    public static int getTimeShow(String time) {
        if (StringUtils.isBlank(time)) {
            return -1;
        }
        // "9:30" gives 9*3600 + 30*60 = 34200. Any seconds part is ignored, and text without a
        // colon throws ArrayIndexOutOfBoundsException.
        String[] timeArr = time.trim().split(":");
        return Integer.parseInt(timeArr[0]) * 3600 + Integer.parseInt(timeArr[1]) * 60;
    }

    /**
     * 小时和分钟转换为 小时:分钟 的形式
     */
    public static String changeTime(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * 结束时间（hourTo:minTo）是否晚于开始时间（hourFrom:minFrom）
     */
    public static boolean compareHourAndMinute(int hourFrom, int minFrom, int hourTo, int minTo) {
        // Equal times give false.
        return hourTo * 60 + minTo > hourFrom * 60 + minFrom;
    }

    /**
     * 按日比较：date 是否不早于 compareDate
     */
    public static boolean compareDate(Calendar date, Calendar compareDate) {
        return toDayNumber(date) >= toDayNumber(compareDate);
    }

    /**
     * 两个日期间的天数（按日计，含首尾两天）
     */
    public static int daysBetween(Calendar from, Calendar to) {
        Calendar fromDay = DateUtil.dayStart(from.getTime());
        Calendar toDay = DateUtil.dayStart(to.getTime());
        long diff = toDay.getTimeInMillis() - fromDay.getTimeInMillis();
        // Rounding absorbs a 23- or 25-hour day across a daylight-saving change. The same day
        // gives 0 + 1 = 1, and a from later than to gives zero or less.
        return (int) Math.round(diff / (24d * 3600 * 1000)) + 1;
    }

    /**
     * 某年某月的最后一天，形如 yyyy-MM-dd
     */
    public static String getLastDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time so that only year and month decide. The month is 1-based
        // here, so (2024, 2) gives "2024-02-29".
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * 起止日期之间（含两端）的每一天，时分秒为零
     */
    public static List<Date> findDates(Date beginDate, Date endDate) {
        List<Date> dates = new ArrayList<>(31);
        Calendar day = DateUtil.dayStart(beginDate);
        Calendar end = DateUtil.dayStart(endDate);
        // A begin date after the end date yields an empty list.
        while (!day.after(end)) {
            dates.add(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    /**
     * Packs a date as year*10000 + month*100 + day, so 5 March 2024 is 20240305. These numbers
     * sort in day order, and times of day play no part.
     */
    private static long toDayNumber(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

}
