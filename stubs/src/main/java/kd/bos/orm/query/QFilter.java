// Stand-in for the host platform's class: a filter, evaluated on the stand-in's in-memory data store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** Parses "a = ? and b >= ?" (and/or, no brackets), one parameter a question mark. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int next = 0;
        for (String part : parts) {
            String join = null;
            String text = part.trim();
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.startsWith("and ") || lower.startsWith("or ")) {
                join = lower.substring(0, lower.indexOf(' '));
                text = text.substring(join.length()).trim();
            }
            String[] words = text.split("\\s+", 3);
            Object param = words.length > 2 && "?".equals(words[2]) ? params[next++] : (words.length > 2 ? words[2] : null);
            QFilter filter = new QFilter(words[0], words[1], param);
            result = result == null ? filter : ("or".equals(join) ? result.or(filter) : result.and(filter));
        }
        return result;
    }

    /**
     * Joins another entity to the query: its rows whose joinProperty ("entity.field") holds the row's property value and
     * that meet joinFilter (its fields named "entity.field"); the query reads their fields as "entity.field". A left
     * join keeps a row that has none. The filter itself is met by every row; QueryServiceHelper.query does the join.
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, kd.bos.orm.ORMHint.JoinHint hint,
            boolean joinThis) {
        QFilter join = new QFilter("1", "=", 1);
        join.join = new Object[] {property, joinProperty, joinFilter, hint};
        return join;
    }

    /** The join this filter makes: property, joinProperty, joinFilter, hint; null for a plain filter. */
    public Object[] getJoin() {
        return join;
    }

    private Object[] join;

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The properties this filter and its nested ones test. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).properties());
        }
        return all;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Changes the value this filter compares with. */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** A filter nested in another, with how it joins ("and", "or"). */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The filters nested in this one; with deep, also those nested in them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (Object[] nest : nests) {
            all.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
            if (deep) {
                all.addAll(((QFilter) nest[1]).getNests(true));
            }
        }
        return all;
    }

    /** Whether the row meets this filter and its nested ones, taken left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject row) {
        if ("1".equals(property) || "true".equalsIgnoreCase(property)) {
            return true;
        }
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : found) {
            boolean hit = compare(v);
            if (negative && !hit) {
                return false;
            }
            if (!negative && hit) {
                return true;
            }
        }
        return negative;
    }

    /** Every value the dotted path reaches from the row: each row of an entry on the way counts. */
    static void collect(Object node, String path, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, out);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        if (obj.values().containsKey(path)) {
            out.add(obj.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection || head instanceof DynamicObject) {
            collect(head, path.substring(dot + 1), out);
        } else if (head == null || "id".equals(path.substring(dot + 1))) {
            // nothing there, or a base-data field that holds just the id
            out.add(head);
        }
    }

    private boolean compare(Object v) {
        v = plain(v);
        switch (cp) {
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                return !equal(v, value);
            case "in":
            case "not in":
                boolean in = false;
                for (Object one : list(value)) {
                    in |= equal(v, one);
                }
                return "in".equals(cp) == in;
            case "like":
            case "not like":
            case "ftlike":
                boolean like = v != null && value != null && v.toString().matches(pattern(value.toString()));
                return "not like".equals(cp) != like;
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
            case "is not null":
                return !(v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0));
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = order(v, plain(value));
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("compare operator " + cp);
                }
        }
    }

    private static String pattern(String like) {
        StringBuilder sb = new StringBuilder("(?s)");
        for (char ch : like.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Arrays.asList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof java.time.LocalDateTime) {
            return Date.from(((java.time.LocalDateTime) v).atZone(java.time.ZoneId.systemDefault()).toInstant());
        }
        return v;
    }

    static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // a field the row does not hold has the database's default: empty, 0 or false
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || Boolean.FALSE.equals(other)
                    || (other instanceof Number && new BigDecimal(other.toString()).signum() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return TypeUtils.castToBoolean(a).equals(TypeUtils.castToBoolean(b));
        }
        return order(a, b) == 0;
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return TypeUtils.castToDate(a).compareTo(TypeUtils.castToDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The filter as JSON text: property, compare, value and the nested filters with how each joins. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap(), com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The filter back from the JSON text toSerializedString gives. */
    public static QFilter fromSerializedString(String text) {
        return fromMap(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private static QFilter fromMap(com.alibaba.fastjson.JSONObject map) {
        QFilter filter = new QFilter(map.getString("property"), map.getString("cp"), map.get("value"));
        com.alibaba.fastjson.JSONArray nested = map.getJSONArray("nests");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            com.alibaba.fastjson.JSONArray nest = nested.getJSONArray(i);
            filter.nests.add(new Object[] {nest.getString(0), fromMap(nest.getJSONObject(1))});
        }
        return filter;
    }

    private java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Object> nested = new ArrayList<>();
        for (Object[] nest : nests) {
            nested.add(Arrays.asList(nest[0], ((QFilter) nest[1]).toMap()));
        }
        map.put("nests", nested);
        return map;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + (value.getClass().isArray() ? list(value) : value)));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
