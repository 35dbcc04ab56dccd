/*
 * Carries a task's time figures in hours: remaining time, working time spent, working time since
 * first receipt, paused waiting time and overdue time, together with an expiry state code. It
 * holds no logic, and every field starts as null until it is set.
 */
package kd.ssc.task.workcalendar.pojo;

import java.math.BigDecimal;

/**
 * 任务剩余时间信息（单位：小时）
 */
public class RemainingTimeInfo {

    /**
     * 剩余时间
     */
    private BigDecimal reminderTime;

    /**
     * 耗费工作时长
     */
    private BigDecimal costWorkTime;

    /**
     * 首次接收起耗费工作时长
     */
    private BigDecimal firstCostWorkTime;

    /**
     * 暂停等待时长
     */
    private BigDecimal pauseWaitTimes;

    /**
     * 超期时间
     */
    private BigDecimal waitTime;

    /**
     * 超期状态 2:已超时 1：在进行中 3：预警
     */
    private String expireState;

    public BigDecimal getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(BigDecimal reminderTime) {
        this.reminderTime = reminderTime;
    }

    public BigDecimal getCostWorkTime() {
        return costWorkTime;
    }

    public void setCostWorkTime(BigDecimal costWorkTime) {
        this.costWorkTime = costWorkTime;
    }

    public BigDecimal getFirstCostWorkTime() {
        return firstCostWorkTime;
    }

    public void setFirstCostWorkTime(BigDecimal firstCostWorkTime) {
        this.firstCostWorkTime = firstCostWorkTime;
    }

    public BigDecimal getPauseWaitTimes() {
        return pauseWaitTimes;
    }

    public void setPauseWaitTimes(BigDecimal pauseWaitTimes) {
        this.pauseWaitTimes = pauseWaitTimes;
    }

    public BigDecimal getWaitTime() {
        return waitTime;
    }

    public String getExpireState() {
        return expireState;
    }

    /**
     * The state codes listed on the field are held as the strings "1", "2" and "3", and nothing
     * here checks the value.
     */
    public void setExpireState(String expireState) {
        this.expireState = expireState;
    }
}
