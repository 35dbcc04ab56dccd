// Stand-in for the host platform's class: small checks of the organisation module.
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
