/*
 * Maps each achievement target type to its stored code and resolves a stored code back to its
 * type.
 */
package kd.ssc.enums.achieve;

/**
 * 绩效指标类型（ssc_achievetarget 的 targettype）。
 */
public enum IndicatorTypeEnum {
    /** 计算型指标：由计算公式与计算因子得出实际值 */
    COMPUTABILITY_INDICATOR("0"),
    /** 主观型指标：实际值由人评定 */
    SUBJECTIVITY_INDICATOR("1"),
    /** 加减分指标 */
    EXTRA_POINTS_INDICATOR("2");

    private final String value;

    IndicatorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static IndicatorTypeEnum getIndicatorTypeByValue(String value) {
        // Only codes "0" to "2" match; a code such as "3", or null, returns null, so a missing
        // type must be handled.
        for (IndicatorTypeEnum type : IndicatorTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
