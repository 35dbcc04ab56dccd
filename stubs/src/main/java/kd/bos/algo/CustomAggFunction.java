// Stand-in for the host platform's class: an aggregate a plug-in defines (new aggregator, add a value, combine, result).
package kd.bos.algo;

public abstract class CustomAggFunction<T> {
    private final String name;
    private final DataType resultType;

    public CustomAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public String getName() {
        return name;
    }

    public abstract T newAggregator();

    public abstract T addValue(T aggregator, Object value);

    public abstract T combineAggregator(T aggregator1, T aggregator2);

    public abstract Object getResult(T aggregator);
}
