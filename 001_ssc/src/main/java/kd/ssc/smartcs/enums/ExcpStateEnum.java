package kd.ssc.smartcs.enums;

/**
 * Error states of the smart customer service's exception log, also used as error codes.
 */
public enum ExcpStateEnum {
    /**
     * These values become ErrorCode codes and are stored as errorstate, so keep them stable.
     */
    DataOutOfSync("1"),  //数据与AI服务不同步
    SynAuthorOrg("2");   //分配组织失败

    private String strValue;

    ExcpStateEnum(String value) {
        this.strValue = value;
    }

    public String getValue() {
        return strValue;
    }
}
