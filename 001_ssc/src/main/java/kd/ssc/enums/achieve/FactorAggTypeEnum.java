/*
 * Lists the aggregation methods of a factor by lowercase name and looks one up by exact,
 * case-sensitive match.
 */
package kd.ssc.enums.achieve;

/**
 * 计算因子的聚合方式。
 */
public enum FactorAggTypeEnum {
    SUM("sum"),
    COUNT("count"),
    AVG("avg"),
    MAX("max"),
    MIN("min");

    private final String value;

    FactorAggTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static FactorAggTypeEnum getFactorAggTypeByValue(String value) {
        for (FactorAggTypeEnum type : FactorAggTypeEnum.values()) {
            // A name in another case, such as "SUM", matches nothing and gives null.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
