/*
 * The four algorithm models, each with its stored number and a localized display name. getByNumber
 * maps a stored number back to its constant.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * AI算法模型（task_algri_mode 的编码）
 */
public enum AlgriModelNameEnum {
    UNPASS("unpass", new MultiLangEnumBridge("审核结果预测", "AlgriModelNameEnum_0", "ssc-task-common")),
    BREAKRULE("breakrule", new MultiLangEnumBridge("违规规则预测", "AlgriModelNameEnum_1", "ssc-task-common")),
    WITHDRAWAL("withdrawal", new MultiLangEnumBridge("退单原因预测", "AlgriModelNameEnum_2", "ssc-task-common")),
    OPERATION("operation", new MultiLangEnumBridge("退回操作预测", "AlgriModelNameEnum_3", "ssc-task-common"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    AlgriModelNameEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * Scans the constants in declaration order. An unknown number, or null, returns null, since
     * equals is called on the constant's number.
     */
    public static AlgriModelNameEnum getByNumber(String number) {
        for (AlgriModelNameEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
