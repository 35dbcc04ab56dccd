// Stand-in for the host platform's class: the data-set engine of a named job; here it only builds data sets in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] row) {
                rows.add(row);
                return this;
            }

            @Override
            public DataSet build() {
                return new DataSet(Arrays.asList(rowMeta.getFieldNames()), rows);
            }
        };
    }
}
