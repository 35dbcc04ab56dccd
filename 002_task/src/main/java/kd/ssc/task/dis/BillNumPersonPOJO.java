package kd.ssc.task.dis;

/**
 * Who handled a bill's task of one task type before (from the task history): the bill id, the
 * task type, the user group and person, and the robot's auto-process result.
 */
public class BillNumPersonPOJO {

    private String billId;

    private long taskTypeId;

    private long usergroup;

    /**
     * Person id from the history row's personid; HisTaskDisRule.matched hands it out as the latest
     * handler of the bill and task type.
     */
    private long person;

    /**
     * Kept as the raw string of the history's autoprocessresult column.
     */
    private String autoProcessResult;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public void setTaskTypeId(long taskTypeId) {
        this.taskTypeId = taskTypeId;
    }

    public long getUsergroup() {
        return usergroup;
    }

    public void setUsergroup(long usergroup) {
        this.usergroup = usergroup;
    }

    public long getPerson() {
        return person;
    }

    public void setPerson(long person) {
        this.person = person;
    }

    public String getAutoProcessResult() {
        return autoProcessResult;
    }

    public void setAutoProcessResult(String autoProcessResult) {
        this.autoProcessResult = autoProcessResult;
    }
}
