/*
 * Holds the operation rule numbers for task and parallel-task creation, each read through
 * getValue.
 */
package kd.ssc.enums;

/**
 * 业务单据保存时联动生成任务的操作业务规则
 */
public enum OpreationRuleEnum {

    Task("ssc_task_createtask"),  //生成任务
    ParTask("ssc_task_createpartask");  //生成并行任务

    private String value;

    OpreationRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
