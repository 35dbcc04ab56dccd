// Stand-in for the host platform's class: the form model; keeps the form's data object, records what is set on it.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final JSONObject properties;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private int initLevel;
    private boolean dataChanged;

    /**
     * The form's data object and its metadata "properties" (may be null): a field's "baseEntityId" names the
     * base-data entity its id points to; an "EntryProp" lists its rows' fields under "properties".
     */
    protected AbstractFormDataModel(DynamicObject data, JSONObject properties) {
        this.data = data;
        this.properties = new JSONObject();
        for (String name : properties == null ? new JSONObject().keySet() : properties.keySet()) {
            JSONObject spec = properties.getJSONObject(name);
            this.properties.put(name, spec);
            JSONObject fields = spec == null ? null : spec.getJSONObject("properties");
            for (String field : fields == null ? new JSONObject().keySet() : fields.keySet()) {
                JSONObject f = new JSONObject(fields.getJSONObject(field) == null ? new JSONObject() : fields.getJSONObject(field));
                f.put("entry", name);
                this.properties.put(field, f);
            }
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(data.values().entrySet())) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    for (Map.Entry<String, Object> v : new ArrayList<>(row.values().entrySet())) {
                        row.set(v.getKey(), convert(v.getKey(), v.getValue()));
                    }
                }
            } else {
                data.set(e.getKey(), convert(e.getKey(), e.getValue()));
            }
        }
    }

    /** Plug-ins that hear propertyChanged when a value is set outside beginInit/endInit. */
    public List<Object> getListeners() {
        return listeners;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? checkBox(name, data.get(name)) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null || row < 0) {
            return checkBox(name, data.get(name));
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return checkBox(name, r == null ? null : r.get(name));
    }

    /** A check box that is unset or set to null reads false. */
    private Object checkBox(String name, Object value) {
        JSONObject p = properties.getJSONObject(name);
        return value == null && p != null && "BooleanProp".equals(p.getString("type")) ? Boolean.FALSE : value;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry != null) {
            setValue(name, value, getEntryCurrentRowIndex(entry));
            return;
        }
        standin.Trace.record("setValue " + name + " = " + standin.Host.show(shown(value)));
        change(data, name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        if (entry == null || row < 0) {
            setValue(name, value);
            return;
        }
        standin.Trace.record("setValue " + entry + "[" + row + "]." + name + " = " + standin.Host.show(shown(value)));
        DynamicObject r = getEntryRowEntity(entry, row);
        if (r != null) {
            change(r, name, value, row);
        }
    }

    /** A field's metadata (baseEntityId; "entry" for a field of an entry), null when there is none. */
    public JSONObject propertySpec(String name) {
        return properties.getJSONObject(name);
    }

    /** Sets a value as the user would type it: not recorded, heard by nobody (the runner fires the event itself). */
    public ChangeData putValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null || row < 0 ? data : getEntryRowEntity(entry, row);
        Object old = target.get(name);
        target.set(name, convert(name, value));
        dataChanged = true;
        target.getDataEntityState().setBizChanged(true);
        return new ChangeData(entry == null ? 0 : row, target, old, target.get(name));
    }

    private void change(DynamicObject target, String name, Object value, int row) {
        Object old = target.get(name);
        Object now = convert(name, value);
        target.set(name, now);
        if (initLevel > 0 || Objects.equals(id(old), id(now))) {
            return;
        }
        dataChanged = true;
        target.getDataEntityState().setBizChanged(true);
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name),
            new ChangeData[] {new ChangeData(row < 0 ? 0 : row, target, old, now)});
        for (Object listener : new ArrayList<>(listeners)) {
            try {
                listener.getClass().getMethod("propertyChanged", PropertyChangedArgs.class).invoke(listener, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                // this listener does not hear value changes
            }
        }
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Object shown(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * A value as its field holds it: a base-data field (metadata names its baseEntityId) the object its id points to,
     * loaded from the store; a DecimalProp a BigDecimal, a BooleanProp a Boolean, an IntegerProp an Integer, a
     * MuliLangTextProp a LocaleString.
     */
    private Object convert(String name, Object value) {
        JSONObject p = properties.getJSONObject(name);
        String entity = p == null ? null : p.getString("baseEntityId");
        String type = p == null ? null : p.getString("type");
        // a multi-select base-data field: the ids set become its rows, fbasedataid_id and the object loaded
        // (a map of the picked objects by id counts as its ids)
        if ("MulBasedataProp".equals(type) && value instanceof java.util.Map) {
            value = ((java.util.Map<?, ?>) value).keySet().toArray();
        }
        if ("MulBasedataProp".equals(type) && value instanceof Object[]) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), data);
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                DynamicObject found = entity == null ? null : standin.Store.byId(entity, id);
                row.set("fbasedataid_id", id);
                row.set("fbasedataid", found == null ? null : found.copy());
                rows.add(row);
            }
            return rows;
        }
        // a multi-language text field holds its text as a LocaleString
        if ("MuliLangTextProp".equals(type) && value instanceof String) {
            return new kd.bos.dataentity.entity.LocaleString((String) value);
        }
        if (value != null && !(value instanceof DynamicObject) && !"".equals(value.toString())) {
            if ("DecimalProp".equals(type)) {
                return new java.math.BigDecimal(value.toString());
            }
            if ("BooleanProp".equals(type)) {
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            }
            if ("IntegerProp".equals(type)) {
                // a number with a fraction (e.g. a product of decimals) keeps its whole part
                return new java.math.BigDecimal(value.toString()).intValue();
            }
            // a date field: "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" as typed
            if ("DateTimeProp".equals(type) && !(value instanceof java.util.Date)) {
                return com.alibaba.fastjson.util.TypeUtils.castToDate(value);
            }
        }
        if (entity == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value.toString()) || "0".equals(value.toString())) {
            return null;
        }
        DynamicObject found = standin.Store.byId(entity, value);
        return found == null ? null : found.copy();
    }

    /** The entry a field belongs to: from metadata, else the first entry whose rows carry it. */
    private String entryOf(String name) {
        JSONObject p = properties.getJSONObject(name);
        if (p != null && p.getString("entry") != null) {
            return p.getString("entry");
        }
        if (data.values().containsKey(name)) {
            return null;
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                    if (r.values().containsKey(name)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored, and the same object comes back with its entry rows either way.
        // The host's model loads the entry rows only when it is true.
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = data.getDataEntityType().getProperties().get(name);
        // a field of an entry is found in the entry's type
        if (p == null && data.getDataEntityType() instanceof kd.bos.entity.EntityType) {
            p = ((kd.bos.entity.EntityType) data.getDataEntityType()).findProperty(name);
        }
        return p != null ? p : new DynamicProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew().set("seq", getEntryRowCount(entry));
        standin.Trace.record("newEntryRow " + entry);
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            getEntryEntity(entry).addNew().set("seq", getEntryRowCount(entry));
            rows[i] = getEntryRowCount(entry) - 1;
        }
        standin.Trace.record("newEntryRows " + entry + " " + count);
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        int[] rows = new int[values.getCount()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryEntity(entry).addNew();
            // the host numbers an entry's rows 1, 2 ... in its seq field
            row.set("seq", getEntryRowCount(entry));
            for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                row.set(v.getKey(), convert(v.getKey(), v.getValue()));
            }
            rows[i] = getEntryRowCount(entry) - 1;
            standin.Trace.record("newEntryRow " + entry + " " + standin.Host.show(values.getRow(i)));
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        standin.Trace.record("deleteEntryData " + entry);
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < getEntryRowCount(entry)) {
                getEntryEntity(entry).remove(sorted[i]);
            }
        }
        for (int i = 0; i < getEntryRowCount(entry); i++) {
            getEntryEntity(entry).get(i).set("seq", i + 1);
        }
        standin.Trace.record("deleteEntryRows " + entry + " " + java.util.Arrays.toString(rows));
    }

    @Override
    public void moveEntryRowDown(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size() - 1) {
            rows.add(row + 1, rows.remove(row));
        }
        standin.Trace.record("moveEntryRowDown " + entry + " " + row);
    }

    /** The stand-in keeps no field-by-field change log: the description lists nothing. */
    @Override
    public String getChangeDesc() {
        return "";
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void updateCache() {
        // the stand-in's model has no cache apart from its data object
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the entry rows are the data object's own; there is no cache to refresh
    }
}
