/*
 * Mutable holder for one approval record of a multi-level task node: the bill, task and workflow
 * ids, the message, the handling date, the person and the task type and state.
 */
package kd.ssc.task.dto;

import java.util.Date;

/**
 * 多级任务节点的一条审批记录
 */
public class AuditRecordDTO {

    /**
     * Ids are boxed Longs, so an unset id reads back as null rather than 0.
     */
    private Long billId;
    private Long taskId;
    private Long workflowId;
    private String auditMsg;
    /**
     * The setter stores the given Date reference and the getter returns it, so changing that Date
     * elsewhere changes this record.
     */
    private Date dealDate;
    /**
     * An id held as a Long, not a name.
     */
    private Long person;
    private String taskType;
    private String taskState;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public String getAuditMsg() {
        return auditMsg;
    }

    public void setAuditMsg(String auditMsg) {
        this.auditMsg = auditMsg;
    }

    public Date getDealDate() {
        return dealDate;
    }

    public void setDealDate(Date dealDate) {
        this.dealDate = dealDate;
    }

    public Long getPerson() {
        return person;
    }

    public void setPerson(Long person) {
        this.person = person;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskState() {
        return taskState;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }
}
