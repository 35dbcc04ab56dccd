// Stand-in for the host platform's class: the type of a data set's field.
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType("Long");
    public static final DataType StringType = new DataType("String");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
