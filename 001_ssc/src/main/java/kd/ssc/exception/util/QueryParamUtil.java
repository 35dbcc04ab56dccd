/*
 * Serializes the four identifiers of a workflow task creation into a JSON object string for an
 * exception record's request parameter. The LinkedHashMap keeps the keys in the order billId,
 * billTypeId, taskTypeId, assignId in the output, and null values are passed through to the
 * serializer.
 */
package kd.ssc.exception.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 异常记录中用于重新定位、补偿请求的查询参数
 */
public class QueryParamUtil {

    /**
     * 工作流创建任务的查询参数
     */
    public static String getWfTaskQryParam(String billId, String billTypeId, String taskTypeId, String assignId) {
        Map<String, Object> param = new LinkedHashMap<>(4);
        param.put("billId", billId);
        param.put("billTypeId", billTypeId);
        param.put("taskTypeId", taskTypeId);
        param.put("assignId", assignId);
        return SerializationUtils.toJsonString(param);
    }
}
