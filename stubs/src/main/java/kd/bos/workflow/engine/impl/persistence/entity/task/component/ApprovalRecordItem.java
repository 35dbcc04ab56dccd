// Stand-in for the host platform's class: one item of a workflow's approval record: node, approver, time, opinion.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String activityId;
    private String activityName;
    private String assignee;
    private String time;
    private String result;
    private String message;

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String nodeType;
    private String taskId;
    private String currentUserId;

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    private String avatar;
    private String decisionType;
    private String openId;
    private String state;
    private java.util.List<kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo> attachments;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public java.util.List<kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(java.util.List<kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }
}
