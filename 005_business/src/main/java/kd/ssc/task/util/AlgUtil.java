/*
 * Holds numeric helpers. The one method, maxRemainder, turns values into percentages that add up
 * to exactly 100 using the largest-remainder method.
 */
package kd.ssc.task.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 算法工具。
 */
public class AlgUtil {

    /**
     * 最大余数法：把各值换成百分比（保留 scale 位小数），各百分比之和恰为 100；
     * 先按位截取，余下的最小单位依余数从大到小分给各项。各值之和为 0 时全为 0。
     *
     * @param values 各项的值
     * @param scale  小数位数
     * @return 各项的百分比，与 values 同序
     */
    public static double[] maxRemainder(double[] values, int scale) {
        double[] result = new double[values.length];
        double sum = Arrays.stream(values).sum();
        // A sum of zero or less returns all zeros and avoids dividing by zero.
        if (sum <= 0) {
            return result;
        }
        // The smallest step at the requested scale, e.g. 0.01 for scale 2.
        BigDecimal unit = BigDecimal.ONE.movePointLeft(scale);
        BigDecimal total = new BigDecimal(100);
        BigDecimal[] floors = new BigDecimal[values.length];
        BigDecimal[] remainders = new BigDecimal[values.length];
        BigDecimal assigned = BigDecimal.ZERO;
        for (int i = 0; i < values.length; i++) {
            // Each share is computed to 10 decimal places before truncation.
            BigDecimal exact = new BigDecimal(values[i]).multiply(total).divide(new BigDecimal(sum), 10, RoundingMode.HALF_UP);
            floors[i] = exact.setScale(scale, RoundingMode.DOWN);
            remainders[i] = exact.subtract(floors[i]);
            assigned = assigned.add(floors[i]);
        }
        Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Largest remainder first. The stable sort gives ties to the lower index.
        Arrays.sort(order, Comparator.comparing((Integer i) -> remainders[i]).reversed());
        // Number of units still missing. Example: {1, 1, 1} with scale 0 floors to 33 each, so
        // assigned is 99 and left is 1, and the result is {34, 33, 33}.
        int left = total.subtract(assigned).divide(unit, 0, RoundingMode.HALF_UP).intValue();
        // The k < order.length guard keeps the index inside the array if left exceeds the number
        // of items.
        for (int k = 0; k < left && k < order.length; k++) {
            floors[order[k]] = floors[order[k]].add(unit);
        }
        for (int i = 0; i < values.length; i++) {
            result[i] = floors[i].doubleValue();
        }
        return result;
    }
}
