package kd.ssc.task.disRebuild.disenum;

/**
 * Error codes of distribution, carried by the KDException a distribution step throws.
 */
public enum DisExceptionEnum {
    /** 业务异常：任务不存在等 */
    BIZERROR("DIS_BIZERROR"),
    /** 没有匹配到规则、用户组或人员 */
    NOTMATCHED("DIS_NOTMATCHED"),
    /** 任务正在被分配或已经被分配 */
    SYNCHRONIZEDERROR("DIS_SYNCHRONIZEDERROR");

    /**
     * Code put into the ErrorCode of the KDException, e.g. DIS_NOTMATCHED from CoreDistribution.
     */
    private String code;

    DisExceptionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
