// Stand-in for the host platform's class: the field names of a data set.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> fields;

    public RowMeta(List<String> fields) {
        this.fields = fields;
    }

    public RowMeta(Field[] fields) {
        this.fields = new java.util.ArrayList<>();
        for (Field field : fields) {
            this.fields.add(field.getName());
        }
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }
}
