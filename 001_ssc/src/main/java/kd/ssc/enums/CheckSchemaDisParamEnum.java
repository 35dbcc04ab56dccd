package kd.ssc.enums;

/**
 * Distribution scheme of a quality-check scheme (field disrule).
 */
public enum CheckSchemaDisParamEnum {
    /** 智能：按分配规则与工作量分配 */
    INTELLIGENT("0"),
    /** 按来源任务处理人 */
    SOURCEBILLRULE("1");

    /**
     * The code stored in disrule: "0" for intelligent, "1" for source task handler.
     */
    private String code;

    CheckSchemaDisParamEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
