// Stand-in for the host platform's interface: builds a data set row by row.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] row);

    DataSet build();
}
