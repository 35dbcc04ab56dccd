// Stand-in for the host platform's class: a join of two data sets being built: key pairs, fields kept, then finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;
    private int leftCount = -1;

    public JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String... fields) {
        this.fields = fields;
        return this;
    }

    /** The fields kept from the left set, then those from the right set. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.fields = java.util.stream.Stream.concat(java.util.Arrays.stream(leftFields), java.util.Arrays.stream(rightFields)).toArray(String[]::new);
        this.leftCount = leftFields.length;
        return this;
    }

    /** The joined rows with the selected fields (a field is looked up in the left set first, then the right). */
    public DataSet finish() {
        List<Object[]> leftRows = left.rest();
        List<Object[]> rightRows = right.rest();
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : leftRows) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                boolean same = true;
                for (String[] k : keys) {
                    Object a = l[left.fields().indexOf(k[0])];
                    Object b = r[right.fields().indexOf(k[1])];
                    same &= a != null && b != null && Objects.equals(a.toString(), b.toString());
                }
                if (same) {
                    matched = true;
                    joined.add(pick(l, r));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                joined.add(pick(l, null));
            }
        }
        // a full join keeps the right rows no left row matched, their left fields null
        for (int j = 0; type == JoinType.FULL && j < rightRows.size(); j++) {
            boolean matched = false;
            for (Object[] l : leftRows) {
                boolean same = true;
                for (String[] k : keys) {
                    Object a = l[left.fields().indexOf(k[0])];
                    Object b = rightRows.get(j)[right.fields().indexOf(k[1])];
                    same &= a != null && b != null && Objects.equals(a.toString(), b.toString());
                }
                matched |= same;
            }
            if (!matched) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    int ri = right.fields().indexOf(fields[i]);
                    row[i] = ri < 0 || left.fields().contains(fields[i]) && (leftCount < 0 || i < leftCount) ? null : rightRows.get(j)[ri];
                }
                joined.add(row);
            }
        }
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            names.add(f);
        }
        return new DataSet(names, joined);
    }

    private Object[] pick(Object[] l, Object[] r) {
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int li = leftCount >= 0 && i >= leftCount ? -1 : left.fields().indexOf(fields[i]);
            int ri = leftCount >= 0 && i < leftCount ? -1 : right.fields().indexOf(fields[i]);
            row[i] = li >= 0 ? l[li] : r == null || ri < 0 ? null : r[ri];
        }
        return row;
    }
}
