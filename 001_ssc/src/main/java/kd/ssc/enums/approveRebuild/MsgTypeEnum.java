/*
 * Three prompt styles for an audit result message, warning, error or popup, as lowercase keys.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 审核结果消息的提示方式
 */
public enum MsgTypeEnum {

    WARN("warn"),  //警告提示
    ERROR("error"),  //错误提示
    POP("pop");  //弹窗提示

    private String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
