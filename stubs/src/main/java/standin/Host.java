// Stand-in for the host platform: loads one plug-in as the host would, fires a scenario's events on it and prints what it did.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public final class Host {

    /** How the host drives one kind of plug-in; the kinds it knows are tried in order, else events are method calls. */
    public interface Runner {
        boolean accepts(Object plugin);

        void run(Object plugin, JSONObject scenario) throws Exception;
    }

    /** List plug-ins first: they are form plug-ins too. */
    private static final List<Runner> RUNNERS = List.of(new ListRunner(), new FormRunner(), new OperationRunner());
    private static JSONObject scenario = new JSONObject();
    private static Object view;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        for (String line : runFile(args[0])) {
            System.out.println(line);
        }
    }

    /** The scenario now running: runners and stand-in classes read its form, params and model from here. */
    public static JSONObject scenario() {
        return scenario;
    }

    public static List<String> runFile(String path) throws Exception {
        return run(readFile(path));
    }

    /** A scenario file, its keys in the file's order. */
    public static JSONObject readFile(String path) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public static List<String> run(String json) throws Exception {
        return run(JSON.parseObject(json, Feature.OrderedField));
    }

    /** Sets up the world the scenario describes, runs its plug-in and returns what it did, a line each. */
    public static List<String> run(JSONObject s) throws Exception {
        scenario = s;
        view = null;
        Trace.clear();
        Store.reset();
        DB.reset();
        RequestContext ctx = RequestContext.get();
        ctx.setCurrUserId(s.getLongValue("user") == 0 ? 1L : s.getLongValue("user"));
        ctx.setOrgId(s.getLongValue("org") == 0 ? 1L : s.getLongValue("org"));
        ctx.setLang(s.getString("lang") == null ? "zh_CN" : s.getString("lang"));
        Store.load(s.getJSONObject("data"));
        // "caches": {region: {key: value}}: what the distributed caches hold when the scenario starts
        JSONObject caches = s.getJSONObject("caches");
        for (String region : caches == null ? new ArrayList<String>() : caches.keySet()) {
            for (Map.Entry<String, Object> e : caches.getJSONObject(region).entrySet()) {
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(e.getKey(), e.getValue());
            }
        }
        JSONArray sql = s.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.run(sql.getString(i));
        }
        // "servers": stand-ins of outside servers the scenario needs (class names), started on this machine for the run
        JSONArray servers = s.getJSONArray("servers");
        for (int i = 0; servers != null && i < servers.size(); i++) {
            Class.forName(servers.getString(i)).getMethod("start", JSONObject.class).invoke(null, s);
        }
        try {
            Object plugin = create(Class.forName(s.getString("plugin")), s.getJSONArray("new"));
            Runner runner = null;
            for (Runner r : RUNNERS) {
                if (runner == null && r.accepts(plugin)) {
                    runner = r;
                }
            }
            if (runner != null) {
                runner.run(plugin, s);
            } else {
                JSONArray events = s.getJSONArray("events");
                for (int i = 0; events != null && i < events.size(); i++) {
                    JSONArray event = events.getJSONArray(i);
                    Object result = call(plugin, event.getString(0), new JSONArray(event.subList(1, event.size())));
                    Trace.record("return " + event.getString(0) + ": " + show(result));
                }
            }
        } catch (InvocationTargetException e) {
            Trace.record("error: " + e.getCause());
        } finally {
            for (int i = 0; servers != null && i < servers.size(); i++) {
                Class.forName(servers.getString(i)).getMethod("stop").invoke(null);
            }
        }
        return new ArrayList<>(Trace.lines());
    }

    /**
     * The plug-in as the host makes it: by its no-argument constructor, or its static getInstance() where that
     * constructor is not public; with the scenario's "new" arguments, by the public constructor they convert to.
     */
    private static Object create(Class<?> type, JSONArray args) throws Exception {
        if (args != null) {
            for (java.lang.reflect.Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == args.size()) {
                    Type[] types = c.getGenericParameterTypes();
                    Object[] values = new Object[types.length];
                    try {
                        for (int i = 0; i < types.length; i++) {
                            values[i] = convert(args.get(i), types[i]);
                        }
                    } catch (RuntimeException e) {
                        continue;
                    }
                    return c.newInstance(values);
                }
            }
            throw new NoSuchMethodException(type.getName() + " constructor with " + args.size() + " arguments");
        }
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        if (!java.lang.reflect.Modifier.isPublic(c.getModifiers())) {
            return type.getMethod("getInstance").invoke(null);
        }
        return c.newInstance();
    }

    /**
     * Calls the target's public method of that name and argument count, the arguments converted to its parameter types;
     * of overloads with that count, the first whose parameter types the arguments convert to.
     */
    public static Object call(Object target, String name, JSONArray args) throws Exception {
        RuntimeException notConverted = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && (m.getParameterCount() == args.size() || m.isVarArgs())) {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        if (m.isVarArgs() && i == types.length - 1) {
                            values[i] = convert(new JSONArray(args.subList(Math.min(i, args.size()), args.size())), types[i]);
                        } else {
                            values[i] = convert(args.get(i), types[i]);
                        }
                    }
                } catch (RuntimeException e) {
                    notConverted = e;
                    continue;
                }
                Object result = m.invoke(target, values);
                for (Object value : values) {
                    if (value instanceof kd.bos.entity.datamodel.events.BeforeImportDataEventArgs
                            && ((kd.bos.entity.datamodel.events.BeforeImportDataEventArgs) value).isCancel()) {
                        Trace.record("import row cancelled: "
                                + String.join(" ", ((kd.bos.entity.datamodel.events.BeforeImportDataEventArgs) value).getCancelMessages()));
                    }
                    if (value instanceof kd.bos.entity.datamodel.events.ImportDataEventArgs
                            && ((kd.bos.entity.datamodel.events.ImportDataEventArgs) value).isCancel()) {
                        Trace.record("import row cancelled: "
                                + String.join(" ", ((kd.bos.entity.datamodel.events.ImportDataEventArgs) value).getCancelMessages()));
                    }
                }
                return result;
            }
        }
        if (notConverted != null) {
            throw notConverted;
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + args.size() + " arguments");
    }

    /** A scenario's JSON value as the given Java type; JSON objects become DynamicObjects of the scenario's form. */
    public static Object convert(Object value, Type type) {
        if (type == RequestContext.class) {
            // a scheduled task is handed the context of who is signed in
            return RequestContext.get();
        }
        // an import row's event, a row of the scenario's form; the one view of that form (made once a run)
        if (type == kd.bos.entity.datamodel.events.BeforeImportDataEventArgs.class && value instanceof JSONObject) {
            return new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs((JSONObject) value);
        }
        if (type == kd.bos.entity.datamodel.events.ImportDataEventArgs.class && value instanceof JSONObject) {
            return new kd.bos.entity.datamodel.events.ImportDataEventArgs((JSONObject) value);
        }
        if (type == kd.bos.form.IFormView.class) {
            if (view == null) {
                view = new FormRunner().makeView(scenario);
            }
            return view;
        }
        if (type == kd.bos.form.plugin.AbstractFormPlugin.class) {
            // the plug-in of the page that calls: one on that same view
            kd.bos.form.plugin.AbstractFormPlugin opener = new kd.bos.form.plugin.AbstractFormPlugin() { };
            opener.setView((kd.bos.form.IFormView) convert(null, kd.bos.form.IFormView.class));
            return opener;
        }
        if (type == DynamicObject.class && value instanceof JSONObject) {
            return Store.toObject(Store.type(scenario.getString("form")), (JSONObject) value);
        }
        if (type instanceof java.lang.reflect.ParameterizedType && value instanceof JSONObject
                && ((java.lang.reflect.ParameterizedType) type).getRawType() == Map.class
                && ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[1] == DynamicObject.class) {
            Map<String, Object> objects = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                objects.put(e.getKey(), convert(e.getValue(), DynamicObject.class));
            }
            return objects;
        }
        if (type == DynamicObject[].class && value instanceof JSONArray) {
            JSONArray rows = (JSONArray) value;
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = (DynamicObject) convert(rows.get(i), DynamicObject.class);
            }
            return objects;
        }
        if (type instanceof java.lang.reflect.ParameterizedType && value instanceof JSONArray
                && ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            List<Object> objects = new ArrayList<>();
            for (Object row : (JSONArray) value) {
                objects.add(convert(row, DynamicObject.class));
            }
            return objects;
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    /** A value as one line; DynamicObjects, also in collections, arrays and maps, as `<type name> <pk>` (no pk yet: all values). */
    public static String show(Object value) {
        if (holdsObjects(value)) {
            return compact(value);
        }
        if (value == null || value instanceof String) {
            return String.valueOf(value);
        }
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.SortField,
                SerializerFeature.MapSortField);
    }

    private static boolean holdsObjects(Object value) {
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).values();
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (holdsObjects(v)) {
                    return true;
                }
            }
        }
        return value instanceof DynamicObject;
    }

    private static String compact(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.getPkValue() == null ? String.valueOf(o) : o.getDataEntityType().getName() + " " + o.getPkValue();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Host::compact).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map) {
            return new TreeMap<>(((Map<?, ?>) value).entrySet().stream().collect(Collectors.toMap(
                    e -> String.valueOf(e.getKey()), e -> compact(e.getValue())))).toString();
        }
        return show(value);
    }
}
