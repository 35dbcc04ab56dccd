// Stand-in for the host platform's interface: a group of a workflow's approval record items.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    List<IApprovalRecordItem> getChildren();

    String getGroupDecisionType();
}
