package kd.sdk.fi.ssc.extpoint.disRebuild.disenum;

/**
 * The kind of distribution a task goes through; handed to the distribution extension points.
 */
public enum DisTypeEnum {
    /** 自动分配 */
    AUTO_DIS(1),
    /** 手动分配 */
    MANUAL_DIS(2),
    /** 手动领取 */
    MANUAL_GET(3),
    /** 流转时提交人（释放后重分配） */
    NOPASS_DIS(4),
    /** 预分配 */
    PRE_DIS(5);

    /**
     * Numeric code of the kind, 1 to 5 in declaration order, each distinct.
     */
    private final int value;

    DisTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
