/*
 * Lists credit-score change sources; its one item pairs the stored code "sscaudit" with a
 * localized label loaded on each getName call.
 */
package kd.ssc.enums;

/**
 * 信用积分变动来源。
 */
public enum CreditModifySourceEnum {

    SSCAUDIT("sscaudit", new MultiLangEnumBridge("共享审核", "CreditModifySourceEnum_0", "ssc-task-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    CreditModifySourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
