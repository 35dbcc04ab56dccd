// Stand-in for the host platform's class: a field of the common (quick) filter row of a list.
package kd.bos.filter;

import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName, List<Object> defaultValues) {
        super(fieldName, defaultValues);
    }
}
