/*
 * Pairs each pause or cancel-pause result code with a localized message read on each getName call.
 */
package kd.ssc.enums;

/**
 * 暂挂、取消暂挂任务的结果：结果编码与信息。
 */
public enum TaskPauseResultEnum {

    /**
     * Codes go "0", then "2" to "6"; no item uses "1". The enum has no lookup by code, so a result
     * is matched by comparing getValue.
     */
    SUCCESS("0", new MultiLangEnumBridge("操作成功。", "TaskPauseResultEnum_0", "ssc-task-common")),
    TASK_NOT_FOUND("2", new MultiLangEnumBridge("任务不存在或不是可暂挂的任务。", "TaskPauseResultEnum_1", "ssc-task-common")),
    NO_PAUSE_REASON("3", new MultiLangEnumBridge("暂挂原因不能为空。", "TaskPauseResultEnum_2", "ssc-task-common")),
    ALREADY_TARGET_STATE("4", new MultiLangEnumBridge("任务已是目标状态。", "TaskPauseResultEnum_3", "ssc-task-common")),
    STATE_ERROR("5", new MultiLangEnumBridge("只有待处理或影像重传的任务可以暂挂。", "TaskPauseResultEnum_4", "ssc-task-common")),
    UNKNOW_OPERATE("6", new MultiLangEnumBridge("未知的操作，只支持暂挂（pause）与取消暂挂（cancelPause）。", "TaskPauseResultEnum_5", "ssc-task-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    TaskPauseResultEnum(String value, MultiLangEnumBridge bridge) {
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
