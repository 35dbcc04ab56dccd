// Stand-in for the host platform's interface: one item of a workflow's approval record.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getTime();

    String getNodeType();

    String getState();

    void setState(String state);

    java.util.List<ApprovalAttachmentInfo> getAttachments();

    void setActivityId(String activityId);

    void setActivityName(String activityName);

    void setTime(String time);

    void setNodeType(String nodeType);

    void setResult(String result);

    void setTaskId(String taskId);

    void setCurrentUserId(String currentUserId);

    void setAssignee(String assignee);

    void setAvatar(String avatar);

    void setMessage(String message);
}
