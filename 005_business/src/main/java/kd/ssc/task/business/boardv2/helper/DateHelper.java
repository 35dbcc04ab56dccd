/*
 * Supplies the dates the board uses: the current day, month and year as formatted strings;
 * half-open [start, end) ranges for them; and the yyyy-MM months from January of last year, or
 * from a later resume month, up to the current month. Every value comes from the system clock and
 * default time zone at the moment of the call. The range methods share truncate, which zeroes the
 * time of day.
 */
package kd.ssc.task.business.boardv2.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 看板的日期：当日、当月、当年（及其时间范围）与待处理的月份。
 */
public class DateHelper {

    /** yyyy-MM-dd */
    public static String getCurDay() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** yyyy-MM */
    public static String getCurMonth() {
        return new SimpleDateFormat("yyyy-MM").format(new Date());
    }

    /** yyyy */
    public static String getCurYear() {
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    /** yyyy */
    public static String getLastYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
    }

    /** 当日 [0点, 次日0点) */
    public static Date[] getCurDayRange() {
        Calendar start = truncate(Calendar.getInstance());
        Calendar end = (Calendar) start.clone();
        // Adding one day to the truncated start gives the next midnight, an exclusive bound for
        // queries that use "<".
        end.add(Calendar.DAY_OF_MONTH, 1);
        return new Date[]{start.getTime(), end.getTime()};
    }

    /** 当月 [1日0点, 次月1日0点) */
    public static Date[] getCurMonthRange() {
        Calendar start = truncate(Calendar.getInstance());
        // The day is set after truncating, and the month is added on a clone, so December rolls
        // into January of the next year.
        start.set(Calendar.DAY_OF_MONTH, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        return new Date[]{start.getTime(), end.getTime()};
    }

    /** 当年 [1月1日0点, 次年1月1日0点) */
    public static Date[] getCurYearRange() {
        Calendar start = truncate(Calendar.getInstance());
        // Day 1 of the year is January 1; adding one year gives the exclusive end.
        start.set(Calendar.DAY_OF_YEAR, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.YEAR, 1);
        return new Date[]{start.getTime(), end.getTime()};
    }

    /** 上年1月到本月的月份（yyyy-MM），最早的在前 */
    public static List<String> getMonthsFromLastYearJanToNow() {
        return getMonthsFromLastYearJanToNow(null);
    }

    /**
     * 从给定月份（yyyy-MM，上次处理到的月份）到本月的月份，最早的在前；
     * 给定月份为空或早于上年1月时，从上年1月起
     */
    public static List<String> getMonthsFromLastYearJanToNow(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String first = getLastYear() + "-01";
        // Text comparison works because both sides are yyyy-MM. A resume month later than the
        // current month yields an empty list. With no resume month and a current month of March,
        // the list runs from January of last year through March of this year, 15 entries.
        if (date != null && date.trim().length() > 0 && date.trim().compareTo(first) > 0) {
            first = date.trim();
        }
        String now = getCurMonth();
        List<String> months = new ArrayList<>(24);
        Calendar month = Calendar.getInstance();
        // Day 1 is set before the year and month, so moving from a long month to a short one, such
        // as from the 31st into February, cannot roll over into the following month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // The resume month must begin with yyyy-MM; any other format makes substring or parseInt
        // throw.
        month.set(Calendar.YEAR, Integer.parseInt(first.substring(0, 4)));
        month.set(Calendar.MONTH, Integer.parseInt(first.substring(5, 7)) - 1);
        // The loop formats, compares and steps one month at a time until it passes the current
        // month; the time of day comes from now and has no effect.
        for (String m = format.format(month.getTime()); m.compareTo(now) <= 0; m = format.format(month.getTime())) {
            months.add(m);
            month.add(Calendar.MONTH, 1);
        }
        return months;
    }

    private static Calendar truncate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
