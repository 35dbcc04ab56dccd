/*
 * Turns a throwable into text (its message followed by one tab-indented line per stack frame),
 * optionally cut to a maximum length, and reads a throwable's bare message.
 */
package kd.ssc.exception;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 异常数据获取输出异常信息的工具类
 **/
public class ExceptionUtil {

    /*默认的异常栈信息输出长度*/
    public static final int DEFAULT_STACK_TRACE_LEN = 1000;

    /**
     * A null throwable yields just "Exception:". Only the throwable's own frames are written;
     * causes and suppressed exceptions are not appended.
     */
    @SdkDeprecated
    public static String getStackTrace(Throwable throwable) {
        StringBuilder stringBuilder = new StringBuilder("Exception:");
        if (throwable != null) {
            stringBuilder.append(throwable.getMessage()).append('\n');
            StackTraceElement[] elements = throwable.getStackTrace();
            for (StackTraceElement e : elements) {
                stringBuilder.append('\t').append(e).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    /** 异常信息长度不小于 len 时，截取前 len 个字符，否则原样返回 */
    public static String getStackTrace(Throwable throwable, int len) {
        String r = getStackTrace(throwable);
        // Example: with len 1000, a 400-character trace is returned whole and a 1500-character one
        // is cut to its first 1000 characters. A negative len makes substring throw.
        if (r.length() < len) {
            return r;
        }
        return r.substring(0, len);
    }
    /**
     * 返回异常的消息
     */
    public static String getExcetionMsg(Throwable throwable){
        // The throwable must not be null, or this throws NullPointerException.
        return throwable.getMessage();
    }
}
