/*
 * Maps the single-letter bill status codes A, B and C to display names. getStatus returns the
 * stored code. getName asks the bridge for the name text on each call.
 */
package kd.ssc.task.common;

import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.MultiLangEnumBridge;

@SdkDeprecated
public enum BillStatus {

    /**
     * 暂存
     */
    TEMPSTORAGE("A", new MultiLangEnumBridge("暂存", "BillStatus_0", "ssc-task-formplugin")),
    SUBMIT("B", new MultiLangEnumBridge("提交", "BillStatus_1", "ssc-task-formplugin")),
    AUDIT("C", new MultiLangEnumBridge("审核", "BillStatus_2", "ssc-task-formplugin"));


    private String status;
    private MultiLangEnumBridge bridge = null;

    /**
     * Each constant passes a fixed code and a bridge holding its default text, key and resource
     * group.
     */
    BillStatus(String status, MultiLangEnumBridge bridge) {
        this.status = status;
        this.bridge = bridge;
    }

    public String getStatus() {
        return this.status;
    }

    public String getName() {
        return this.bridge.loadKDString();

    }
}
