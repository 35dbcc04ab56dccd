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

    /**
     * This stub ignores the field and the distinct flag and counts every row, read or not. The
     * platform's count uses both.
     */
    public int count(String field, boolean distinct) {
        return rows.size();
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** The rows left that meet every "field op value" of the expression joined by "and". */
    public DataSet filter(String expression) {
        String[] parts = expression.split("(?i)\\s+and\\s+");
        DataSet result = filterOne(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            result = result.filterOne(parts[i]);
        }
        return result;
    }

    /** The rows left that meet a simple expression "field op value" (op: = == != <> > >= < <=). */
    private DataSet filterOne(String expression) {
        String[] parts = expression.trim().split("\\s*(==|!=|<>|>=|<=|=|>|<)\\s*", 2);
        String op = expression.trim().substring(parts[0].length()).trim().replaceAll("^(==|!=|<>|>=|<=|=|>|<).*$", "$1");
        int index = fields.indexOf(parts[0].trim());
        String value = parts[1].trim().replaceAll("^'(.*)'$", "$1");
        // the right side may name another field ("a = b"): each row's value of it
        int other = fields.indexOf(parts[1].trim());
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows.subList(next, rows.size())) {
            Object v = row[index] instanceof Boolean ? (Boolean) row[index] ? 1 : 0 : row[index];
            if (other >= 0) {
                value = String.valueOf(row[other]);
            }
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

    /** The rows left with the listed fields ("a, b c, cast(d as long) e": a field, under another name, or cast to long/int/string). */
    public DataSet select(String selectFields) {
        List<String> names = new ArrayList<>();
        List<String[]> specs = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)\\s*(?:cast\\(\\s*(\\w+)\\s+as\\s+(\\w+)\\s*\\)|(\\w+))(?:\\s+(?:as\\s+)?(\\w+))?\\s*").matcher(item);
            if (!m.matches()) {
                throw new IllegalArgumentException("cannot select " + item);
            }
            String field = m.group(1) != null ? m.group(1) : m.group(3);
            names.add(m.group(4) != null ? m.group(4) : field);
            specs.add(new String[] {field, m.group(2)});
        }
        List<Object[]> picked = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] out = new Object[specs.size()];
            for (int i = 0; i < out.length; i++) {
                Object v = row[index(specs.get(i)[0])];
                String cast = specs.get(i)[1] == null ? "" : specs.get(i)[1].toLowerCase(Locale.ROOT);
                out[i] = v == null || cast.isEmpty() ? v : "string".equals(cast) ? v.toString()
                    : "int".equals(cast) || "integer".equals(cast) ? (Object) Integer.valueOf(v.toString().trim())
                    : (Object) Long.valueOf(v.toString().trim());
            }
            picked.add(out);
        }
        return new DataSet(names, picked);
    }

    /** The first n of the rows left. */
    public DataSet top(int n) {
        return range(0, n);
    }

    /** The rows left without repeats. */
    public DataSet distinct() {
        List<Object[]> kept = new ArrayList<>();
        java.util.Set<List<Object>> seen = new java.util.HashSet<>();
        for (Object[] row : rest()) {
            if (seen.add(java.util.Arrays.asList(row))) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    /**
     * The rows left with the given fields: a field name, "field alias", or "TO_CHAR(field,'pattern') alias" (a date as
     * text in the pattern's form).
     */
    public DataSet select(String[] expressions) {
        List<String> names = new ArrayList<>();
        List<java.util.function.Function<Object[], Object>> values = new ArrayList<>();
        for (String expression : expressions) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)TO_CHAR\\(\\s*(\\w+)\\s*,\\s*'([^']*)'\\s*\\)\\s*(\\w+)?")
                .matcher(expression.trim());
            if (m.matches()) {
                int i = index(m.group(1));
                String pattern = m.group(2).replace("mm", "MM").replace("hh24", "HH").replace("mi", "mm");
                names.add(m.group(3) == null ? m.group(1) : m.group(3));
                values.add(row -> row[i] == null ? null
                    : new java.text.SimpleDateFormat(pattern).format(com.alibaba.fastjson.util.TypeUtils.castToDate(row[i])));
            } else {
                String[] words = expression.trim().split("\\s+");
                int i = index(words[0]);
                names.add(words[words.length - 1]);
                values.add(row -> row[i]);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] picked = new Object[values.size()];
            for (int k = 0; k < picked.length; k++) {
                picked[k] = values.get(k).apply(row);
            }
            out.add(picked);
        }
        return new DataSet(names, out);
    }

    /** Groups the rows left by the fields (none or null: one group of all rows); see GroupbyDataSet. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** The position of a field, its name matched without regard to case. */
    int index(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + fields);
    }

    /** Joins this data set with another; see JoinDataSet. */
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    /** A full outer join with another data set. */
    public JoinDataSet fullJoin(DataSet other) {
        return join(other, JoinType.FULL);
    }

    /** An inner join with another data set. */
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    /** The rows left with one more field, null in every row. */
    public DataSet addNullField(String field) {
        List<String> names = new ArrayList<>(fields);
        names.add(field);
        List<Object[]> wider = new ArrayList<>();
        for (Object[] row : rest()) {
            wider.add(java.util.Arrays.copyOf(row, row.length + 1));
        }
        return new DataSet(names, wider);
    }

    /** The rows left of this data set, then those of the other, its fields taken by this set's field names. */
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        for (Object[] row : other.rest()) {
            Object[] mapped = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                mapped[i] = row[other.index(fields.get(i))];
            }
            all.add(mapped);
        }
        return new DataSet(fields, all);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    /** The rows left from the given one (0 first), at most length rows. */
    public DataSet range(int from, int length) {
        List<Object[]> left = rest();
        return new DataSet(fields, new ArrayList<>(left.subList(Math.min(from, left.size()), Math.min(from + length, left.size()))));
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
