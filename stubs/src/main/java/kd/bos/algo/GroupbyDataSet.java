// Stand-in for the host platform's class: a grouping of a data set being built: the sums, counts, averages, maxima and minima to take, then finish.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"sum", field});
        return this;
    }

    /** Sums a field of each group into a field of the given name. */
    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"sum", field, alias});
        return this;
    }

    /** Counts the rows of each group into a field of the given name. */
    public GroupbyDataSet count(String name) {
        aggregates.add(new String[] {"count", name});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet avg(String field) {
        aggregates.add(new String[] {"avg", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[] {"max", field});
        return this;
    }

    private final List<CustomAggFunction<Object>> functions = new ArrayList<>();

    /** A plug-in's own aggregate of a field into a field of the given name. */
    @SuppressWarnings("unchecked")
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        functions.add((CustomAggFunction<Object>) function);
        aggregates.add(new String[] {"custom" + (functions.size() - 1), field, alias});
        return this;
    }

    /** The group's values of a field (not null), as text joined by the separator. */
    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        aggregates.add(new String[] {"concat" + separator, field, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[] {"min", field});
        return this;
    }

    /** One row per group (in the order groups first appear): the group fields, then each aggregate under its field's name. */
    public DataSet finish() {
        List<String> fields = new ArrayList<>(source.fields());
        // an aggregate of an expression (not a field): each row gets the expression's value as one more column
        List<String> expressions = new ArrayList<>();
        for (String[] a : aggregates) {
            if (!"count".equals(a[0]) && !a[0].startsWith("custom") && !a[0].startsWith("concat") && fields.stream().noneMatch(f -> f.equalsIgnoreCase(a[1])) && !expressions.contains(a[1])) {
                expressions.add(a[1]);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : source.rest()) {
            Object[] wider = Arrays.copyOf(row, row.length + expressions.size());
            for (int i = 0; i < expressions.size(); i++) {
                wider[row.length + i] = standin.Expression.eval(expressions.get(i), f -> row[source.index(f)]);
            }
            rows.add(wider);
        }
        fields.addAll(expressions);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(row[source.index(g)]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        if (groupFields.length == 0 && groups.isEmpty()) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<String> names = new ArrayList<>(Arrays.asList(groupFields));
        for (String[] a : aggregates) {
            names.add(a.length > 2 ? a[2] : a[1]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> e : groups.entrySet()) {
            List<Object> values = new ArrayList<>(e.getKey());
            for (String[] a : aggregates) {
                if (a[0].startsWith("custom")) {
                    CustomAggFunction<Object> f = functions.get(Integer.parseInt(a[0].substring(6)));
                    Object agg = f.newAggregator();
                    for (Object[] row : e.getValue()) {
                        agg = f.addValue(agg, row[column(fields, a[1])]);
                    }
                    values.add(f.getResult(agg));
                } else if (a[0].startsWith("concat")) {
                    List<String> texts = new ArrayList<>();
                    for (Object[] row : e.getValue()) {
                        Object v = row[column(fields, a[1])];
                        if (v != null) {
                            texts.add(v.toString());
                        }
                    }
                    values.add(String.join(a[0].substring(6), texts));
                } else {
                    values.add(aggregate(a[0], "count".equals(a[0]) ? -1 : column(fields, a[1]), e.getValue()));
                }
            }
            out.add(values.toArray());
        }
        return new DataSet(names, out);
    }

    private static int column(List<String> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + fields);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String kind, int index, List<Object[]> rows) {
        if ("count".equals(kind)) {
            return rows.size();
        }
        BigDecimal sum = null;
        Object best = null;
        int n = 0;
        for (Object[] row : rows) {
            Object v = row[index];
            if (v == null) {
                continue;
            }
            n++;
            if ("sum".equals(kind) || "avg".equals(kind)) {
                BigDecimal d = new BigDecimal(v.toString());
                sum = sum == null ? d : sum.add(d);
            } else if (best == null || ("max".equals(kind) ? compare(v, best) > 0 : compare(v, best) < 0)) {
                best = v;
            }
        }
        if ("sum".equals(kind)) {
            return sum;
        }
        if ("avg".equals(kind)) {
            return sum == null ? null : sum.divide(BigDecimal.valueOf(n), 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        return best;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }
}
