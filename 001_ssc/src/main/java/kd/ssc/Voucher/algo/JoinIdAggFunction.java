/*
 * Custom aggregate function, registered as "joinid" with a string result, that gathers each
 * group's values as text in a set and joins them with commas.
 */
package kd.ssc.Voucher.algo;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 分组内的 id 以逗号拼接（去重、不含空值），如 "11,12"
 */
public class JoinIdAggFunction extends CustomAggFunction<Set<String>> {

    public JoinIdAggFunction() {
        super("joinid", DataType.StringType);
    }

    @Override
    public Set<String> newAggregator() {
        // LinkedHashSet drops repeats and keeps first-seen order, so values 12, 11, 12 give
        // "12,11".
        return new LinkedHashSet<>();
    }

    @Override
    public Set<String> addValue(Set<String> aggregator, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            aggregator.add(value.toString());
        }
        return aggregator;
    }

    @Override
    public Set<String> combineAggregator(Set<String> aggregator1, Set<String> aggregator2) {
        aggregator1.addAll(aggregator2);
        return aggregator1;
    }

    @Override
    public Object getResult(Set<String> aggregator) {
        // A group with no usable values yields an empty string.
        return String.join(",", aggregator);
    }
}
