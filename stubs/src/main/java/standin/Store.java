// Stand-in for the host platform's database of business objects: one in-memory store keyed by entity number.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Unlike the platform's database, rows live only in this static map inside the running JVM.
     * reset drops them all and sets the id counter back, so ids start again at 1000001.
     */
    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static void reset() {
        ROWS.clear();
        TYPES.clear();
        IDS.set(1_000_000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    /** Fills the store from a scenario's "data": entity number to its rows. */
    public static void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            JSONObject metadata = Metadata.read(entity);
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject obj = toObject(type(entity), (JSONObject) row);
                // as in saved rows, each field holds the Java type the entity's metadata gives it
                OperationRunner.typed(obj, metadata);
                rows(entity).add(obj);
            }
        }
    }

    /** A JSON object as a DynamicObject: objects nest, arrays of objects become entry rows. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(obj, e.getKey(), e.getValue()));
        }
        return obj;
    }

    public static Object toValue(DynamicObject owner, String name, Object v) {
        if (v instanceof JSONObject) {
            return toObject(new DynamicObjectType(name), (JSONObject) v);
        }
        if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
            owner.getDataEntityType().addEntry(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), owner);
            for (Object row : (JSONArray) v) {
                rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) row));
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            return ((BigDecimal) v).longValueExact();
        }
        return v;
    }

    /** The entity numbers that hold rows. */
    public static java.util.Set<String> entities() {
        return new java.util.LinkedHashSet<>(ROWS.keySet());
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** The rows that meet the filters; filters on an entry's fields are met by one and the same entry row. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            String entry = null;
            for (int i = 0; filters != null && i < filters.length && entry == null; i++) {
                for (String property : filters[i] == null ? new ArrayList<String>() : filters[i].properties()) {
                    int dot = property.indexOf('.');
                    if (entry == null && dot > 0 && row.get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
                        entry = property.substring(0, dot);
                    }
                }
            }
            DynamicObjectCollection entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            boolean hit = entryRows == null || entryRows.isEmpty() ? QFilter.testAll(filters, row) : false;
            for (int i = 0; !hit && entryRows != null && i < entryRows.size(); i++) {
                DynamicObject view = new DynamicObject(row.getDataEntityType());
                view.values().putAll(row.values());
                view.values().put(entry, new DynamicObjectCollection(entryRows.getDynamicObjectType(), view, List.of(entryRows.get(i))));
                hit = QFilter.testAll(filters, view);
            }
            if (hit) {
                found.add(row);
            }
        }
        return found;
    }

    public static DynamicObject byId(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (row.getPkValue() != null && id != null && row.getPkValue().toString().equals(id.toString())) {
                return row;
            }
        }
        return null;
    }

    /** Saves a copy of the object under its type's name; an object without an id gets one. */
    public static Object save(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString()) || "".equals(id.toString())) {
            id = newId();
            obj.set("id", id);
        }
        entryIds(obj);
        String entity = obj.getDataEntityType().getName();
        List<DynamicObject> rows = rows(entity);
        DynamicObject old = byId(entity, id);
        DynamicObject copy = obj.copy();
        if (old == null) {
            rows.add(copy);
        } else {
            rows.set(rows.indexOf(old), copy);
        }
        Trace.record("saved " + entity + " " + id);
        return id;
    }

    /** Entry rows (and their sub-entry rows) without an id get one. */
    private static void entryIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Object rowId = row.getPkValue();
                    if (rowId == null || "0".equals(rowId.toString())) {
                        row.set("id", newId());
                    }
                    entryIds(row);
                }
            }
        }
    }

    /** A copy of all rows, for a transaction to go back to. */
    public static Object snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : ROWS.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : e.getValue()) {
                rows.add(row.copy());
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        ROWS.clear();
        ROWS.putAll((Map<String, List<DynamicObject>>) snapshot);
    }

    /** Removes the row of that id from the entry of that name of the stored object that holds it. */
    public static boolean deleteEntryRow(String entry, Object id) {
        for (List<DynamicObject> stored : ROWS.values()) {
            for (DynamicObject row : stored) {
                if (row.getDataEntityType().isEntry(entry) && row.getDynamicObjectCollection(entry)
                        .removeIf(r -> String.valueOf(id).equals(String.valueOf(r.getPkValue())))) {
                    Trace.record("deleted " + entry + " " + id);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean delete(String entity, Object id) {
        DynamicObject old = byId(entity, id);
        if (old != null) {
            rows(entity).remove(old);
            Trace.record("deleted " + entity + " " + id);
        }
        return old != null;
    }
}
