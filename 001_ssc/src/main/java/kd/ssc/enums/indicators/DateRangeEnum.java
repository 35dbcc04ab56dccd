package kd.ssc.enums.indicators;

/**
 * Date range types (datetype) of an indicator; the custom range carries its own begin and end
 * dates.
 */
public enum DateRangeEnum {
    CUSTOM("custom"); //自定义

    private String type;

    DateRangeEnum(String type) {
        this.type = type;
    }

    /**
     * The stored datetype code. Only custom ranges are defined, and each carries its own dates.
     */
    public String getType() {
        return type;
    }
}
