/*
 * Normalises dates for task queries. formatDate trims a date to the precision of a pattern by
 * formatting it and parsing it back. getQueryTimeParams widens a custom time range from a scheme
 * into whole-day query bounds. Both methods are static and share only the logger.
 */
package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 任务的日期处理
 */
public class TaskDateUtil {

    private static final Log log = LogFactory.getLog(TaskDateUtil.class);

    /**
     * 时间范围类型：自定义（起止日期取方案上的起始日期、结束日期）
     */
    private static final String TIMEFRAME_CUSTOM = "9";

    /**
     * 按格式截取时间，如 yyyy-MM-dd HH:mm 去掉秒和毫秒
     */
    public static Date formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            // Formatting and then parsing with the same pattern drops every field the pattern
            // lacks, in the default time zone; e.g. with "yyyy-MM-dd HH:mm", 10:15:42.300 comes
            // back as 10:15:00.000 on the same day.
            return sdf.parse(sdf.format(date));
        } catch (ParseException e) {
            log.error("TaskDateUtil.formatDate:", e);
            // If parsing fails, the original date is returned unchanged, so a non-null input never
            // yields null.
            return date;
        }
    }

    /**
     * 质检方案的时间范围转换为查询的起止时间（startdate 当日零点，enddate 当日最后一刻）；
     * 非自定义范围或起止日期不全时返回空Map，即不按完成时间过滤
     */
    public static Map<String, Date> getQueryTimeParams(String timeRangeType, Date startDate, Date endDate) {
        Map<String, Date> times = new HashMap<>(2);
        // Any range type other than "9", or a missing start or end, returns the empty map, which
        // tells the caller not to filter by time.
        if (!TIMEFRAME_CUSTOM.equals(timeRangeType) || startDate == null || endDate == null) {
            return times;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(startDate);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        // Callers read the keys "startdate" and "enddate", and both bounds are inclusive; e.g. a
        // start on day 2 and an end on day 5 give day 2 at 00:00:00.000 and day 5 at 23:59:59.999.
        times.put("startdate", start.getTime());
        times.put("enddate", end.getTime());
        return times;
    }
}
