/*
 * Maps each approval decision code stored in task history to its localized label, with a lookup
 * from a code back to its item.
 */
package kd.ssc.constant;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 审批决策项：任务历史 decisionitem 中保存的编码
 */
public enum DecisionItemEnum {
    /**
     * Codes run from "0" to "4"; each label is loaded through the bridge when getName is called,
     * in the signed-in language.
     */
    PASS("0", new MultiLangEnumBridge("审批通过", "DecisionItemEnum_0", "ssc-task-common")),
    NOPASS("1", new MultiLangEnumBridge("审批不通过", "DecisionItemEnum_1", "ssc-task-common")),
    REJECT("2", new MultiLangEnumBridge("驳回", "DecisionItemEnum_2", "ssc-task-common")),
    RESCAN("3", new MultiLangEnumBridge("退回重扫", "DecisionItemEnum_3", "ssc-task-common")),
    REJECT_PRE("4", new MultiLangEnumBridge("驳回至上一节点", "DecisionItemEnum_4", "ssc-task-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    DecisionItemEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 未知或空的编码返回 null
     */
    public static DecisionItemEnum getDecisionItem(String value) {
        for (DecisionItemEnum item : values()) {
            // The item's own value is never null, so equals on it tolerates a null argument and
            // simply finds no match.
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
