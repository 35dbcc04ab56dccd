// Stand-in for the host platform's class: a task's approval result as the credit management takes it: the rules broken, the audit type, a description.
package kd.bos.ext.fircm.dto;

import java.util.List;

public class ApproveTaskResult {
    private List<Long> subScoreRuleIds;
    private String auditType;
    private String description;
    private long taskId;

    public ApproveTaskResult() {
    }

    public ApproveTaskResult(List<Long> subScoreRuleIds, String auditType, String description, long taskId) {
        this.subScoreRuleIds = subScoreRuleIds;
        this.auditType = auditType;
        this.description = description;
        this.taskId = taskId;
    }

    public List<Long> getSubScoreRuleIds() {
        return subScoreRuleIds;
    }

    public void setSubScoreRuleIds(List<Long> subScoreRuleIds) {
        this.subScoreRuleIds = subScoreRuleIds;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
