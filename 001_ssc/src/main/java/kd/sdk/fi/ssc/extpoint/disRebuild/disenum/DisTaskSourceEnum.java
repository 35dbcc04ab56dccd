package kd.sdk.fi.ssc.extpoint.disRebuild.disenum;

/**
 * Where a distribution run was started from; handed to the distribution extension points so that
 * they can load the waiting tasks the way that run needs.
 */
public enum DisTaskSourceEnum {
    /** 自动分配：分配调度 */
    AUTO_DIS_1(1),
    /** 自动分配：质检方案分配 */
    AUTO_DIS_2(2),
    /** 自动分配：质检管理列表 */
    AUTO_DIS_3(3),
    /** 取数分配 */
    GET_DIS_1(4);

    /**
     * Numeric code of the source. The three automatic sources are 1 to 3 and fetching is 4.
     */
    private final int value;

    DisTaskSourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
