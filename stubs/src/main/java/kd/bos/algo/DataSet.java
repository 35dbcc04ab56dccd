// Stand-in for the host platform's class: rows with named fields, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> fields() {
        return fields;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String field) {
                int i = fields.indexOf(field);
                if (i < 0) {
                    i = fields.indexOf(field.toLowerCase(Locale.ROOT));
                }
                if (i < 0) {
                    throw new IllegalArgumentException("no field " + field + " in " + fields);
                }
                return values[i];
            }

            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public String toString() {
                return java.util.Arrays.toString(values);
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int count(String field, boolean distinct) {
        return rows.size();
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** The rows left that meet a simple expression "field op value" (op: = == != <> > >= < <=). */
    public DataSet filter(String expression) {
        String[] parts = expression.trim().split("\\s*(==|!=|<>|>=|<=|=|>|<)\\s*", 2);
        String op = expression.trim().substring(parts[0].length()).trim().replaceAll("^(==|!=|<>|>=|<=|=|>|<).*$", "$1");
        int index = fields.indexOf(parts[0].trim());
        String value = parts[1].trim().replaceAll("^'(.*)'$", "$1");
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows.subList(next, rows.size())) {
            Object v = row[index];
            int c;
            try {
                c = v == null ? -1 : new java.math.BigDecimal(v.toString()).compareTo(new java.math.BigDecimal(value));
            } catch (NumberFormatException e) {
                c = v.toString().compareTo(value);
            }
            boolean keep = "=".equals(op) || "==".equals(op) ? c == 0 : "!=".equals(op) || "<>".equals(op) ? c != 0
                : ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            if (v != null && keep) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    /** The rows left, ordered by the fields (each may end in " desc"). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] orderBys) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(next, rows.size()));
        java.util.Comparator<Object[]> order = (a, b) -> 0;
        for (String orderBy : orderBys) {
            String[] words = orderBy.trim().split("\\s+");
            int i = fields.indexOf(words[0]);
            java.util.Comparator<Object[]> one = java.util.Comparator.comparing(r -> (Comparable) r[i],
                java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    /** Joins this data set with another; see JoinDataSet. */
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        return new ArrayList<>(rows.subList(next, rows.size()));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
