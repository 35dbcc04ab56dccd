/*
 * Turns multi-level task node states into localized result names, and resolves a stored state code
 * into its name.
 */
package kd.ssc.enums;

/**
 * 多级任务节点的审批状态：state 为节点表 taskstate 中保存的编码，value 为写入工作流审批记录的结果名称。
 */
public enum AuditStateEnum {
    /**
     * State codes run from "0" to "7"; each name is loaded through the bridge when getValue is
     * called, so it follows the current language.
     */
    TODEL("0", new MultiLangEnumBridge("待处理", "AuditStateEnum_0", "ssc-task-common")),
    INPROCESS("1", new MultiLangEnumBridge("处理中", "AuditStateEnum_1", "ssc-task-common")),
    PASS("2", new MultiLangEnumBridge("审批通过", "AuditStateEnum_2", "ssc-task-common")),
    NOPASS("3", new MultiLangEnumBridge("审批不通过", "AuditStateEnum_3", "ssc-task-common")),
    RETURN("4", new MultiLangEnumBridge("退回", "AuditStateEnum_4", "ssc-task-common")),
    REPULSE("5", new MultiLangEnumBridge("驳回", "AuditStateEnum_5", "ssc-task-common")),
    CANCEL("6", new MultiLangEnumBridge("取消", "AuditStateEnum_6", "ssc-task-common")),
    SYSTEM_REJECT("7", new MultiLangEnumBridge("系统驳回", "AuditStateEnum_7", "ssc-task-common"));

    private String state;
    private MultiLangEnumBridge bridge;

    AuditStateEnum(String state, MultiLangEnumBridge bridge) {
        this.state = state;
        this.bridge = bridge;
    }

    public String getState() {
        return state;
    }

    /**
     * getValue returns the localized name, not the code; getState returns the code.
     */
    public String getValue() {
        return bridge.loadKDString();
    }

    /**
     * 按节点状态编码取结果名称，未知编码返回空串。
     */
    public static String getValueByState(String state) {
        for (AuditStateEnum item : values()) {
            if (item.getState().equals(state)) {
                return item.getValue();
            }
        }
        // A null or unknown state such as "9" falls through to an empty string, never null.
        return "";
    }
}
