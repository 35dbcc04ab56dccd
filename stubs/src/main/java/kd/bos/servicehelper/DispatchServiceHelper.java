// Stand-in for the host platform's class: calls microservices. A call is recorded, then handed to the implementation
// registered as service.<app>.<service> in host-registry.properties; with none registered it answers null.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Registry;
import standin.Trace;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(cloudId + "." + appId + "." + serviceName + "." + methodName, "service." + appId + "." + serviceName,
                methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke("bos." + appId + "." + serviceName + "." + methodName, "service." + appId + "." + serviceName,
                methodName, args);
    }

    private static Object invoke(String what, String key, String methodName, Object[] args) {
        StringBuilder shown = new StringBuilder("[");
        for (int i = 0; args != null && i < args.length; i++) {
            Object a = args[i];
            shown.append(i == 0 ? "" : ",").append(a instanceof DynamicObject ? String.valueOf(a)
                    : a instanceof DynamicObject[] ? Arrays.toString((DynamicObject[]) a)
                    : JSON.toJSONString(a, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.MapSortField,
                            SerializerFeature.SortField));
        }
        Trace.record("invoke " + what + " " + shown.append(']'));
        String impl = Registry.get(key);
        if (impl == null) {
            return null;
        }
        try {
            Object service = Class.forName(impl.trim()).getDeclaredConstructor().newInstance();
            int count = args == null ? 0 : args.length;
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                    Type[] types = m.getGenericParameterTypes();
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = Host.convert(args[i], types[i]);
                    }
                    return m.invoke(service, values);
                }
            }
            throw new IllegalStateException("no method " + methodName + " with " + count + " arguments on " + impl);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
