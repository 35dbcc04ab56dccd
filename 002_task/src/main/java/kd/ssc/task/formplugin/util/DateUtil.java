/*
 * Formats a date by a pattern for display. A new SimpleDateFormat is made on each call because
 * that class is not thread-safe.
 */
package kd.ssc.task.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 界面上日期的显示格式化
 */
public class DateUtil {

    /**
     * 按格式输出日期；日期为空时返回空串
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
