package kd.ssc.Voucher.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 分组内各凭证的状态以分隔符拼接（与单据号拼接的顺序一致，不含空值）
 */
public class BillStatusAggFunction extends CustomAggFunction<List<String>> {

    private final char separator;

    public BillStatusAggFunction(char separator) {
        super("billstatus", DataType.StringType);
        this.separator = separator;
    }

    @Override
    public List<String> newAggregator() {
        return new ArrayList<>();
    }

    @Override
    public List<String> addValue(List<String> aggregator, Object value) {
        // Null statuses are skipped, so the joined text can hold fewer items than the group has
        // rows. Duplicates are kept.
        if (value != null) {
            aggregator.add(value.toString());
        }
        return aggregator;
    }

    @Override
    public List<String> combineAggregator(List<String> aggregator1, List<String> aggregator2) {
        aggregator1.addAll(aggregator2);
        return aggregator1;
    }

    @Override
    public Object getResult(List<String> aggregator) {
        // An empty group gives an empty string. For example, ["A", "C"] with ',' gives "A,C".
        return String.join(String.valueOf(separator), aggregator);
    }
}
