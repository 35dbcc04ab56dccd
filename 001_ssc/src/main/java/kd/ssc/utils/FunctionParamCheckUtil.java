/*
 * Checks that every argument passed to a formula function has a value, logging a warning and
 * returning false at the first gap.
 */
package kd.ssc.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 公式函数的参数校验
 */
public class FunctionParamCheckUtil {

    private static final Log log = LogFactory.getLog(FunctionParamCheckUtil.class);

    /**
     * 参数都有值（非空、非空白）时为 true
     */
    public static boolean checkParam(Object... objects) {
        if (objects == null || objects.length == 0) {
            log.warn("function has no param");
            return false;
        }
        for (Object object : objects) {
            // Blankness is judged on toString, so a whitespace-only string, or any object that
            // prints as blank, fails the check.
            if (object == null || StringUtils.isBlank(object.toString())) {
                log.warn("function param is empty");
                return false;
            }
        }
        return true;
    }
}
