// Stand-in for the host platform's class: a group of a workflow's approval record items.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private final List<IApprovalRecordItem> children = new ArrayList<>();

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    private String group;
    private String groupDecisionType;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    public void setChildren(List<IApprovalRecordItem> items) {
        children.clear();
        children.addAll(items);
    }
}
