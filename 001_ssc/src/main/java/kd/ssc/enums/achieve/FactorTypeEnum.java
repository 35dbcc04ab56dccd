/*
 * Maps each factor data source to its stored code and finds the item for a given code.
 */
package kd.ssc.enums.achieve;

/**
 * 计算因子的数据来源：实体对象聚合，或 Java 插件（ICustomAchieveFactorPlugin）。
 */
public enum FactorTypeEnum {
    ENTITY("1"),
    JAVA_PLUGIN("2");

    private final String value;

    FactorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static FactorTypeEnum getFactorTypeByValue(String value) {
        for (FactorTypeEnum type : FactorTypeEnum.values()) {
            // The comparison runs on the item's code, so a null argument returns null without
            // throwing.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
