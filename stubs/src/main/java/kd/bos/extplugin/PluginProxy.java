// Stand-in for the host platform's extension-point proxy: the plug-ins of an extension point are the
// classes registered as `ext.<extension point>` in host-registry.properties.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Registry;

public class PluginProxy<T> {
    private final T defaultImpl;
    private final List<T> plugIns = new ArrayList<>();

    private PluginProxy(T defaultImpl, Class<T> type, String extPoint) {
        this.defaultImpl = defaultImpl;
        for (Object plugIn : Registry.instances("ext." + extPoint)) {
            plugIns.add(type.cast(plugIn));
        }
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint) {
        return new PluginProxy<>(defaultImpl, type, extPoint);
    }

    /** Calls the registered plug-ins; with none, the default implementation (if any). */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugIns.isEmpty()) {
            if (defaultImpl != null) {
                results.add(call.apply(defaultImpl));
            }
            return results;
        }
        for (T plugIn : plugIns) {
            results.add(call.apply(plugIn));
        }
        return results;
    }

    /** As callReplace: the registered plug-ins, or the default implementation when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
