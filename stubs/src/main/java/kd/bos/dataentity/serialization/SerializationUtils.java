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

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json != null && type == java.util.Map.class) {
            // as the host's serializer gives a Map: plain hash maps and lists all the way down, decimals as BigDecimal
            return (T) hashed(JSON.parse(json, com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return json == null ? null : JSON.parseObject(json, type);
    }

    private static Object hashed(Object v) {
        if (v instanceof java.util.Map) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), hashed(x)));
            return map;
        }
        if (v instanceof java.util.List) {
            List<Object> list = new java.util.ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(hashed(x)));
            return list;
        }
        return v;
    }

    /** The element type is only a hint (callers read a List of Map as List of Map<String, Object>). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> type) {
        return json == null ? null : (List<T>) JSON.parseArray(json, type);
    }
}
