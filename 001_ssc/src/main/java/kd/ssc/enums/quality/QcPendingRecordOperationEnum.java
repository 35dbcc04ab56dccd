/*
 * Pairs each quality-check pause record operation with a code and a localized name loaded on each
 * getName call.
 */
package kd.ssc.enums.quality;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 质检暂挂记录的操作类型。
 */
public enum QcPendingRecordOperationEnum {

    /**
     * Codes "0" to "2" are pauses in the check, rectify and review stages; the single code "3"
     * covers cancelling a pause.
     */
    PAUSE_CHECKING("0", new MultiLangEnumBridge("质检暂挂", "QcPendingRecordOperationEnum_0", "ssc-task-common")),
    PAUSE_RECTIFYING("1", new MultiLangEnumBridge("整改暂挂", "QcPendingRecordOperationEnum_1", "ssc-task-common")),
    PAUSE_REVIEW("2", new MultiLangEnumBridge("复核暂挂", "QcPendingRecordOperationEnum_2", "ssc-task-common")),
    PAUSE_CANCEL("3", new MultiLangEnumBridge("取消暂挂", "QcPendingRecordOperationEnum_3", "ssc-task-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    QcPendingRecordOperationEnum(String value, MultiLangEnumBridge bridge) {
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
