// Stand-in for the host platform's interface: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Integer getInteger(int index) {
        Long v = getLong(index);
        return v == null ? null : v.intValue();
    }

    default Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default Double getDouble(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default java.sql.Timestamp getTimestamp(String field) {
        Date v = getDate(field);
        return v == null ? null : v instanceof java.sql.Timestamp ? (java.sql.Timestamp) v : new java.sql.Timestamp(v.getTime());
    }

    default Date getDate(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Date ? (Date) v : com.alibaba.fastjson.util.TypeUtils.castToDate(v);
    }
}
