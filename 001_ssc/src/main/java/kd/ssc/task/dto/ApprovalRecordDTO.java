/*
 * Plain holder for one approval record of a bill, with a getter and setter per field. Every field
 * is a String, including the date, result and decision value, so parsing and formatting belong to
 * whoever fills or reads it.
 */
package kd.ssc.task.dto;

/**
 * 单据的一条共享审批记录
 */
public class ApprovalRecordDTO {

    /**
     * Person id, name and number and the user name are stored independently; nothing here checks
     * that they describe the same person.
     */
    private String personId;
    private String personName;
    private String personNumber;
    private String userName;
    /**
     * Result, task type, decision value and operation type are free-form strings; no allowed
     * values are enforced in this class.
     */
    private String approvalResult;
    private String taskType;
    /**
     * Kept as text rather than a date, so its format is whatever the producing code wrote.
     */
    private String approvalDate;
    private String approvalMessage;
    private String decisionValue;
    /**
     * The failure reason can sit next to any approval result; the class does not tie the two
     * together.
     */
    private String failedReason;
    private String operationType;
    /**
     * Stored as a String, unlike the Long task ids used in AuditRecordDTO.
     */
    private String historyTaskId;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getApprovalResult() {
        return approvalResult;
    }

    public void setApprovalResult(String approvalResult) {
        this.approvalResult = approvalResult;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    public String getApprovalMessage() {
        return approvalMessage;
    }

    public void setApprovalMessage(String approvalMessage) {
        this.approvalMessage = approvalMessage;
    }

    public String getDecisionValue() {
        return decisionValue;
    }

    public void setDecisionValue(String decisionValue) {
        this.decisionValue = decisionValue;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getHistoryTaskId() {
        return historyTaskId;
    }

    public void setHistoryTaskId(String historyTaskId) {
        this.historyTaskId = historyTaskId;
    }
}
