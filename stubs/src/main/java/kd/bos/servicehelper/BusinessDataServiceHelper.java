// Stand-in for the host platform's class: loads whole business objects from the stand-in's in-memory data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(Store.type(entityName));
        obj.set("id", 0L);
        localeDefaults(entityName, obj);
        return obj;
    }

    /** As in the host, each multi-language field the entity's metadata declares starts with an empty OrmLocaleValue. */
    private static void localeDefaults(String entityName, DynamicObject obj) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : standin.Metadata.entity(entityName).getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty) {
                obj.set(p.getName(), new kd.bos.dataentity.entity.OrmLocaleValue());
            }
        }
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * The selectProperties argument is ignored in this stub: each matching row comes back as a
     * copy of the whole stored object, whereas the host loads only the named properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : Store.find(entityName, filters)) {
            found.add(row.copy());
        }
        QueryServiceHelper.sort(found, orderBy);
        while (top >= 0 && found.size() > top) {
            found.remove(found.size() - 1);
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.byId(type.getName(), pk);
            if (row != null) {
                found.add(row.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = Store.byId(entityName, pk);
        return row == null ? null : row.copy();
    }

    /**
     * The selected properties are ignored here as well, so the whole stored object is copied.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The bill's header fields; the stand-in's store rows hold the whole bill. */
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /**
     * This stub has no cache: each call reads the store through loadSingle and returns a fresh
     * copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, selectProperties, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** As loadFromCache, the rows in the order given ("field [asc|desc], ..."). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, selectProperties, filters, orderBy)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** Fills in the objects' references; the stand-in's objects already hold theirs whole, so nothing is left to load. */
    public static void loadRefence(DynamicObject[] objects, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(pks, Store.type(entityName))) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
