/*
 * Records one state change of a task: when it happened, and the state before and after it, as
 * strings. The constructor sets every field, and no setters exist, so an instance never changes.
 */
package kd.ssc.task.workcalendar.pojo;

import java.sql.Timestamp;

/**
 * 任务的一次状态变更：变更时间、原状态、新状态
 */
public class SimpleJobStateTime {

    private Timestamp changeTime;

    private String oldJobState;

    private String newJobState;

    public SimpleJobStateTime(Timestamp changeTime, String oldJobState, String newJobState) {
        this.changeTime = changeTime;
        this.oldJobState = oldJobState;
        this.newJobState = newJobState;
    }

    public Timestamp getChangeTime() {
        return changeTime;
    }

    public String getOldJobState() {
        return oldJobState;
    }

    public String getNewJobState() {
        return newJobState;
    }
}
