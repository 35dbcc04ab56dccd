// Stand-in for the host platform's class: text helpers of its configuration client.
package kd.bos.config.client.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** Null or the text "null". */
    public static boolean isNull(String value) {
        return value == null || "null".equals(value);
    }

    /** The value as text (of the given type); null stays null. */
    public static String valueOf(Class<?> type, Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
