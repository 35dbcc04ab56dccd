/*
 * Maps the ratio and direct scoring methods to the codes "1" and "2", with no reverse lookup.
 */
package kd.ssc.enums.achieve;

/**
 * 绩效指标的计分方式：比例得分、直接得分。
 */
public enum ScoreComputeTypeEnum {
    RATIO("1"),
    DIRECT("2");

    private final String value;

    ScoreComputeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
