// Stand-in for the host platform's interface: one item of a workflow's approval record.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getTime();

    String getState();

    void setState(String state);

    java.util.List<ApprovalAttachmentInfo> getAttachments();
}
