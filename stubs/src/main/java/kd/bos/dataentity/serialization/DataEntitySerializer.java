// Stand-in for the host platform's class: a data entity as JSON text, with the properties the option's binder chooses.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntitySerializer {
    public static String serializerToString(DynamicObject entity, DataEntitySerializerOption option) {
        return JSON.toJSONString(toMap(entity, option), SerializerFeature.DisableCircularReferenceDetect);
    }

    /** An object of the type's class read back from its JSON text. */
    public static Object deSerializerFromString(String text, kd.bos.dataentity.metadata.IDataEntityType type) {
        try {
            return JSON.parseObject(text, Class.forName(type.getName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    private static Map<String, Object> toMap(DynamicObject entity, DataEntitySerializerOption option) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", entity.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : entity.values().entrySet()) {
            IDataEntityProperty prop = entity.getDataEntityType().getProperties().get(e.getKey());
            Object v = e.getValue();
            if (prop == null || !option.getDataEntityBinder().isSerializProperty(prop, option)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, option));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v, option);
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
