// Stand-in for the host platform's class: objects to JSON text and back (fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A business object as its values (entries as lists of rows), not as a bean. */
    private static Object plain(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((kd.bos.dataentity.entity.DynamicObject) value).values().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            List<Object> rows = new java.util.ArrayList<>();
            for (Object row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                rows.add(plain(row));
            }
            return rows;
        }
        return value;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** The element type is only a hint (callers read a List of Map as List of Map<String, Object>). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        return json == null ? null : (List<T>) JSON.parseArray(json, type);
    }
}
