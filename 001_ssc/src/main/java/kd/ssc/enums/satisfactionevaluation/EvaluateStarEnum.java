/*
 * Holds only the four-star rating, stored as the text "4" in the stars field.
 */
package kd.ssc.enums.satisfactionevaluation;

/**
 * 评价星级（评价明细的 stars）
 */
public enum EvaluateStarEnum {
    FOUR("4");

    private String value;

    private EvaluateStarEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
