/*
 * Maps the five day kinds of a work calendar to codes "1" to "5", and resolves a code back to its
 * kind.
 */
package kd.ssc.enums.workcalendar;

/**
 * 日期分录的日期类型（datetype）
 */
public enum SscDateType {
    /**
     * 工作日
     */
    WORKDATE("1"),
    /**
     * 休息日
     */
    RESTDATE("2"),
    /**
     * 节假日
     */
    HOLIDAY("3"),
    /**
     * 半天工作日（上午）
     */
    HALFWORKDATEAM("4"),
    /**
     * 半天工作日（下午）
     */
    HALFWORKDATEPM("5");

    private String value;

    private SscDateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown code returns null.
     */
    public static SscDateType getSscDateType(String value) {
        for (SscDateType sscDateType : SscDateType.values()) {
            // The item's own code is compared first, so a null code returns null instead of
            // throwing.
            if (sscDateType.value.equals(value)) {
                return sscDateType;
            }
        }
        return null;
    }
}
