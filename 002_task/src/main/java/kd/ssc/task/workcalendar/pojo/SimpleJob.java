/*
 * Bundles the task data that working-time calculations need: the receive, completion and
 * first-receive timestamps, two BigDecimal durations (tipLimit and taskduration), and the owning
 * shared-service center. No setters exist, so a job cannot change after it is built. The three
 * constructors cover a job known only by its center, a job not yet completed, and a completed job.
 */
package kd.ssc.task.workcalendar.pojo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 计算工作时间所需的任务信息：接单、完成、首次接单时间，时效与预警时间，所属共享中心、用户组和人员
 */
public class SimpleJob {

    private Timestamp receiveTime;

    private Timestamp completeTime;

    private Timestamp firstreceiveTime;

    private BigDecimal tipLimit;

    private BigDecimal taskduration;

    private long shareCenterId;

    private long userGroupId;

    private long personId;

    /**
     * Only the center is set; the timestamps and durations stay null, so readers must expect null
     * here.
     */
    public SimpleJob(long shareCenterId) {
        this.shareCenterId = shareCenterId;
    }

    public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskduration, long shareCenterId,
            Timestamp firstreceiveTime) {
        // Delegates to the full constructor with a null completion time, for a job that has not
        // finished.
        this(receiveTime, null, tipLimit, taskduration, shareCenterId, firstreceiveTime);
    }

    public SimpleJob(Timestamp receiveTime, Timestamp completeTime, BigDecimal tipLimit, BigDecimal taskduration,
            long shareCenterId, Timestamp firstreceiveTime) {
        this.receiveTime = receiveTime;
        this.completeTime = completeTime;
        this.tipLimit = tipLimit;
        this.taskduration = taskduration;
        this.shareCenterId = shareCenterId;
        this.firstreceiveTime = firstreceiveTime;
    }

    public Timestamp getReceiveTime() {
        return receiveTime;
    }

    public Timestamp getCompleteTime() {
        return completeTime;
    }

    public Timestamp getFirstreceiveTime() {
        return firstreceiveTime;
    }

    public BigDecimal getTipLimit() {
        return tipLimit;
    }

    public BigDecimal getTaskduration() {
        return taskduration;
    }

    public long getShareCenterId() {
        return shareCenterId;
    }

    public long getUserGroupId() {
        return userGroupId;
    }

    public long getPersonId() {
        return personId;
    }
}
