// Stand-in for the host platform's class: the deployed metadata of forms, from standin.Metadata.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {
    /** An operation of the form by its key: the "operations" entry of metadata/<form>.json, else just {"key": key}. */
    public static java.util.Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        com.alibaba.fastjson.JSONObject json = Metadata.read(number);
        com.alibaba.fastjson.JSONObject ops = json == null ? null : json.getJSONObject("operations");
        if (ops != null && ops.getJSONObject(operationKey) != null) {
            return new java.util.LinkedHashMap<>(ops.getJSONObject(operationKey));
        }
        java.util.Map<String, Object> operate = new java.util.LinkedHashMap<>();
        operate.put("key", operationKey);
        return operate;
    }

    /** The operations of the form: the "operations" entries of metadata/<form>.json (each with its key). */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String number) {
        java.util.List<java.util.Map<String, Object>> operations = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject json = Metadata.read(number);
        com.alibaba.fastjson.JSONObject ops = json == null ? null : json.getJSONObject("operations");
        for (String key : ops == null ? new java.util.ArrayList<String>() : ops.keySet()) {
            java.util.Map<String, Object> operate = new java.util.LinkedHashMap<>(ops.getJSONObject(key));
            operate.putIfAbsent("key", key);
            operations.add(operate);
        }
        return operations;
    }

    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entity(number);
    }
}
