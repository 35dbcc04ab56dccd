/*
 * Turns lists, arrays and string-keyed maps into flat strings, returning an empty string for null
 * input; the array form wraps the array as a list and reuses the list form.
 */
package kd.ssc.task.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public class ConverterUtil {
    /**
     * Joins elements with commas and no spaces, using each element's string form, so [1, null, 3]
     * gives "1,null,3"; an empty list gives "".
     */
    public static <T> String listConvertToString(List<T> list) {
        if(list == null || list.size() == 0) {
            return "";
        }
        StringBuilder sbRet = new StringBuilder();
        for(int i = 0;i<list.size();i++) {
            sbRet.append(list.get(i));
            if(i < list.size()-1) {
                sbRet.append(',');
            }
        }

        return sbRet.toString();
    }

    @SdkDeprecated
    public static <T> String arrayConvetToString(T[] array) {
        if(array==null || array.length == 0) {
            return "";
        }

        List<T> list = Arrays.asList(array);
        return listConvertToString(list);
    }

    public static String mapConvertToString(Map<String,Object> map) {
        if(map == null) {
            return "";
        }

        StringBuilder sbRet = new StringBuilder();
        sbRet.append('[');
        Iterator<Map.Entry<String, Object>> entries = map.entrySet().iterator();
        while(entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            sbRet.append(entry.getKey()).append(':').append(entry.getValue()).append(',');
        }

        // Each entry adds a trailing comma, so a non-empty map drops its last character: {a=1}
        // builds "[a:1," and becomes "[a:1]"; an empty map gives "[]".
        if(sbRet.toString().contains(",")) {
            sbRet.deleteCharAt(sbRet.length()-1);
        }
        sbRet.append(']');

        return sbRet.toString();
    }
}
