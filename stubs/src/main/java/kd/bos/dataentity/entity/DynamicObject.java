// Stand-in for the host platform's class: a property bag with its type's name; values by name and by dotted path.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.bind(this);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** The stored key of a property: the host matches property names regardless of case. */
    private String key(String name) {
        if (!values.containsKey(name)) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return k;
                }
            }
        }
        return name;
    }

    public Object get(String name) {
        if (values.containsKey(key(name))) {
            return values.get(key(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            // a base-data field that holds just the id
            return "id".equals(name.substring(dot + 1)) && !(head instanceof DynamicObjectCollection) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(key(name.substring(0, name.length() - 3)));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref;
        }
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        // A name the object neither holds nor marks as an entry gives null in this stub, unlike
        // the host, which throws ORMDesignException for a property its type does not hold.
        return null;
    }

    public Object get(int index) {
        // This stub indexes by the order in which values were set, while the host indexes by the
        // order of the type's properties.
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key(name), value);
        // Setting a name the type does not hold adds that property to the type in this stub, where
        // the host throws ORMDesignException instead.
        type.addProperty(key(name));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Integer getInteger(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            return com.alibaba.fastjson.util.TypeUtils.castToDate(v);
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.containsKey(key(name)) || name.indexOf('.') < 0 ? values.get(key(name)) : get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(key(name), rows);
            type.addProperty(key(name));
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString text = new LocaleString(v == null ? null : v.toString());
        if (v != null && name.indexOf('.') < 0) {
            values.put(key(name), text);
        }
        return text;
    }

    /** A deep copy: what a load hands out, so that changes count only once saved. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(row.copy());
                }
                v = copied;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            } else if (v instanceof LocaleString) {
                v = new LocaleString(v.toString());
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
