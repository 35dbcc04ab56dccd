/*
 * Lists the task property kinds, each with a code from "0" to "4" and a localized display name
 * loaded through MultiLangEnumBridge.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.utils.StringUtils;
import kd.ssc.enums.MultiLangEnumBridge;

public enum TaskPropertyEnum {
	APPROVETASK("0", new MultiLangEnumBridge("审单任务", "TaskPropertyEnum_0", "ssc-task-formplugin")),
	QUACHECKTASK("1", new MultiLangEnumBridge("质检任务", "TaskPropertyEnum_1", "ssc-task-formplugin")),
	TALLYTASK("2", new MultiLangEnumBridge("记账任务", "TaskPropertyEnum_2", "ssc-task-formplugin")),
	INQUIRY_TASK("3",new MultiLangEnumBridge("问询任务", "TaskPropertyEnum_3","ssc-task-formplugin")),
	HANDLE_TASK("4",new MultiLangEnumBridge("办理任务", "TaskPropertyEnum_4","ssc-task-formplugin"));
	private String state;
	private MultiLangEnumBridge bridge;
	
	TaskPropertyEnum(String value,MultiLangEnumBridge bridge) {
		this.state = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return state;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Looks up the code without regard to case and returns null when no constant matches,
	 * including for a null value.
	 */
	public static String getName(String value) {
		for (TaskPropertyEnum c : TaskPropertyEnum.values()) {
			if (c.getValue().equalsIgnoreCase(value)) {
				return c.getName();
			}
		}
		return null;
	}
	
	/**
	 * 返回是否是审单或者问询任务
	 */
	public static boolean isApproveTask(String taskProperty){
		// True only for code "0" (APPROVETASK) or "3" (INQUIRY_TASK). Null, empty or any other
		// code gives false, and the match is case-sensitive.
		if(StringUtils.isNotEmpty(taskProperty) && 
				( APPROVETASK.getValue().equals(taskProperty) || INQUIRY_TASK.getValue().equals(taskProperty))){
			return true;
		}
		return false;
	}
}
