/*
 * Lists task states with codes "0" to "9" and localized names; getName(value) maps a stored code
 * back to its display name.
 */
package kd.ssc.task.common;

import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.MultiLangEnumBridge;

@SdkDeprecated
public enum TaskStateEnum {
	Pause("0", new MultiLangEnumBridge("暂挂", "TaskStateEnum_0", "ssc-task-formplugin")),
	Normal("1", new MultiLangEnumBridge("正常", "TaskStateEnum_1", "ssc-task-formplugin")),
	ReScan("2", new MultiLangEnumBridge("退回重扫", "TaskStateEnum_2", "ssc-task-formplugin")),
	AuditPassed("3", new MultiLangEnumBridge("审核通过", "TaskStateEnum_3", "ssc-task-formplugin")),
	AuditNotPassed("4", new MultiLangEnumBridge("审核不通过", "TaskStateEnum_4", "ssc-task-formplugin")),
	Discard("5", new MultiLangEnumBridge("废弃", "TaskStateEnum_5", "ssc-task-formplugin")),
	FlowBack("6", new MultiLangEnumBridge("打回", "TaskStateEnum_6", "ssc-task-formplugin")),
	ReUploadImage("7", new MultiLangEnumBridge("影像重传", "TaskStateEnum_7", "ssc-task-formplugin")),
	Recycle("8",new MultiLangEnumBridge("回收","TaskStateEnum_8","ssc-task-formplugin")),
	RemoveDuplicate("9",new MultiLangEnumBridge("去重","TaskStateEnum_9","ssc-task-formplugin"));

	private String state;
	private MultiLangEnumBridge bridge;

	TaskStateEnum(String value,MultiLangEnumBridge bridge) {
		this.state = value;
		this.bridge = bridge;
	}

	/**
	 * Compares codes with equalsIgnoreCase, so getName("6") returns the FlowBack label. An unknown
	 * or null code returns null.
	 */
	public static String getName(String value) {
		for (TaskStateEnum c : TaskStateEnum.values()) {
			if (c.getValue().equalsIgnoreCase(value)) {
				return c.getName();
			}
		}
		return null;
	}

	@SdkDeprecated
	public String getValue() {
		return this.state;
	}

	/**
	 * Delegates to the bridge's loadKDString on each call; nothing is cached in this enum.
	 */
	public String getName() {
		return this.bridge.loadKDString();
	}
}
