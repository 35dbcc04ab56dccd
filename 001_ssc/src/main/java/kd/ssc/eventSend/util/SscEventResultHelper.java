/*
 * Builds the result maps returned by event handlers. The success flag is stored as the string
 * "true" or "false", not as a boolean.
 */
package kd.ssc.eventSend.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件处理结果
 */
public class SscEventResultHelper {

    public static Map<String, Object> getSuccessResult(Map<String, Object> data) {
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", "true");
        // The data key is written even when data is null.
        resultMap.put("data", data);
        return resultMap;
    }

    public static Map<String, Object> getFailureResult(String errCode, String msg) {
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", "false");
        resultMap.put("errCode", errCode);
        resultMap.put("msg", msg);
        return resultMap;
    }
}
