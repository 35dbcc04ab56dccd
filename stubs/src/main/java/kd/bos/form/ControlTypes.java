// Stand-in for the host platform's class: the control classes a form's metadata may name, by simple name.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ControlTypes {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.form.cardentry.", "kd.bos.ext.form.control.", "kd.bos.list."};

    private ControlTypes() {
    }

    public static void register(Class<?> type) {
        TYPES.put(type.getSimpleName(), type);
    }

    /** A control from its JSON text {"type": simple class name, ...bean values}, as list metadata holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json) {
        com.alibaba.fastjson.JSONObject values = com.alibaba.fastjson.JSON.parseObject(json);
        Class<?> type = find((String) values.remove("type"));
        return (T) values.toJavaObject(type);
    }

    /** A control class by its simple or full name: registered ones first, then the host's own control packages. */
    public static Class<?> find(String name) {
        Class<?> type = TYPES.get(name);
        if (type != null) {
            return type;
        }
        for (String pkg : name.contains(".") ? new String[] {""} : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        return null;
    }
}
