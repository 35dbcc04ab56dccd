/*
 * Lists the outcomes of asking for the next task. Each constant pairs a fixed numeric code with a
 * localized message, and getMsg loads that message through the constant's bridge each time it is
 * called.
 */
package kd.ssc.task.formplugin.pojo;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 点击：获取下一条任务 触发的结果枚举
 */
public enum GetNextTaskResultEnum {

  /**
   * Codes 1 to 3 are given explicitly, so they stay the same even if the constants are reordered,
   * unlike ordinal().
   */
  LATEST_TASK_CAN_NOT_SKIP(1, new MultiLangEnumBridge("当前任务为最后一条待办任务，不能跳过，请先处理。",
      "GetNextTaskResultEnum_0", "ssc-task-formplugin")),
  NO_AUDIT_TASK(2, new MultiLangEnumBridge(
      "提交成功，我的任务池已无审单任务，获取下一条失败，请处理其他类型任务。",
      "GetNextTaskResultEnum_1", "ssc-task-formplugin")),
  NO_WAITDIS_TASK(3, new MultiLangEnumBridge("没有符合规则的待分配任务，不能获取任务。",
      "GetNextTaskResultEnum_2", "ssc-task-formplugin"));

  private int code;
  private MultiLangEnumBridge bridge;

  public int getCode() {
    return code;
  }

  public String getMsg() {
    return bridge.loadKDString();
  }

  GetNextTaskResultEnum(int code, MultiLangEnumBridge bridge) {
    this.code = code;
    this.bridge = bridge;
  }
}
