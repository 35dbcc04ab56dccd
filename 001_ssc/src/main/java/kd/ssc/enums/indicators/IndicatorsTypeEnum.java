package kd.ssc.enums.indicators;

/**
 * Indicator types (indicatorstype): a base indicator computed from a business object, or a
 * composite indicator computed from other indicators.
 */
public enum IndicatorsTypeEnum {
    BASE("base"),           //基础指标
    COMPOSITE("composite"); //复合指标

    private String type;

    IndicatorsTypeEnum(String type) {
        this.type = type;
    }

    /**
     * The stored indicatorstype code, lowercase: "base" or "composite".
     */
    public String getType() {
        return type;
    }
}
