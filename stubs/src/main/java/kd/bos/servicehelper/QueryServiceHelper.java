// Stand-in for the host platform's class: queries on the stand-in's in-memory data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        String[] fields = selectFields == null || selectFields.trim().isEmpty() ? new String[] {"id"} : selectFields.split(",");
        // a selected entry field gives a result row per entry row: the filters are met by the header with that one row
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : joined(Store.rows(entityName), filters)) {
            String entry = null;
            for (String field : fields) {
                String path = field.trim().split("\\s+")[0];
                int dot = path.indexOf('.');
                if (dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, dot);
                    break;
                }
            }
            DynamicObjectCollection rows = entry == null ? null : row.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                found.add(row);
            } else {
                for (DynamicObject entryRow : rows) {
                    DynamicObject view = new DynamicObject(row.getDataEntityType());
                    view.values().putAll(row.values());
                    view.values().put(entry, new DynamicObjectCollection(rows.getDynamicObjectType(), view, List.of(entryRow)));
                    found.add(view);
                }
            }
        }
        found.removeIf(view -> !QFilter.testAll(filters, view));
        sort(found, orderBys);
        for (DynamicObject view : found) {
            if (top < 0 || result.size() < top) {
                result.add(project(type, view, fields));
            }
        }
        return result;
    }

    /** The rows with the entities the filters join (QFilter.join): a row per joined row, under the joined entity's name. */
    private static List<DynamicObject> joined(List<DynamicObject> rows, QFilter[] filters) {
        List<DynamicObject> out = rows;
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            Object[] join = filter == null ? null : filter.getJoin();
            if (join == null) {
                continue;
            }
            String joinProperty = (String) join[1];
            String joinEntity = joinProperty.substring(0, joinProperty.indexOf('.'));
            String joinField = joinProperty.substring(joinProperty.indexOf('.') + 1);
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject row : out) {
                Object key = row.get((String) join[0]);
                boolean any = false;
                for (DynamicObject other : Store.rows(joinEntity)) {
                    Object value = other.get(joinField);
                    value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    DynamicObject view = new DynamicObject(row.getDataEntityType());
                    view.values().putAll(row.values());
                    view.values().put(joinEntity, other);
                    if (String.valueOf(value).equals(String.valueOf(key)) && (join[2] == null || ((QFilter) join[2]).test(view))) {
                        next.add(view);
                        any = true;
                    }
                }
                if (!any && join[3] == kd.bos.orm.ORMHint.JoinHint.LEFT) {
                    next.add(row);
                }
            }
            out = next;
        }
        return out;
    }

    private static DynamicObject project(DynamicObjectType type, DynamicObject row, String[] fields) {
        DynamicObject out = new DynamicObject(type);
        for (String field : fields) {
            // "*": every header field, base data as its id
            if ("*".equals(field.trim())) {
                for (java.util.Map.Entry<String, Object> e : row.values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        out.set(e.getKey(), e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getPkValue() : e.getValue());
                    }
                }
                continue;
            }
            // "entry.*": every field of the (one) entry row, as "entry.field"
            if (field.trim().endsWith(".*")) {
                String prefix = field.trim().substring(0, field.trim().length() - 2);
                Object v = row.get(prefix);
                if (v instanceof DynamicObjectCollection) {
                    v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
                }
                if (v instanceof DynamicObject) {
                    for (java.util.Map.Entry<String, Object> e : ((DynamicObject) v).values().entrySet()) {
                        Object value = e.getValue();
                        if (!(value instanceof DynamicObjectCollection)) {
                            out.set(prefix + "." + e.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                        }
                    }
                }
                continue;
            }
            String[] words = field.trim().split("\\s+");
            String path = words[0];
            String alias = words.length > 2 && "as".equalsIgnoreCase(words[1]) ? words[2] : (words.length == 2 ? words[1] : path);
            Object v = row.get(path);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v == null && path.endsWith(".id")) {
                // the id of a reference that is not set: 0
                v = 0L;
            }
            out.set(alias, v);
        }
        return out;
    }

    /** Sorts rows by "a desc, b" as an order-by clause says. */
    public static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(r -> key(r.get(words[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        return v == null ? null : (v instanceof Comparable ? (Comparable) v : v.toString());
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.byId(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, top);
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            names.add(words[words.length - 1]);
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(names.get(i));
            }
            data.add(values);
        }
        return new DataSet(names, data);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
