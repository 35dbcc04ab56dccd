/*
 * Plain mutable bean holding one task's ids, bill details, status and two timestamps, with an
 * unchecked getter and setter for each field and no other logic.
 */
package kd.ssc.satisfactionevaluation.vo;

import java.util.Date;

/**
 * 判断用户是否评价使用
 * **/
public class EvaluateIntermediate {

    /**
     * Primitive longs cannot be null, so an id that was never set reads as 0 rather than as
     * absent.
     */
    private long taskId;
    private long billId;
    private String billNo;
    private long handlerId;
    private String entityNumber;
    private String status;
    /**
     * The setter stores the caller's Date reference and the getter returns it, so later changes to
     * that Date object show through this bean.
     */
    private Date waitEvaluateTime;
    private long org;
    private long sscId;
    private Date createTime;
    private long billType;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(long handlerId) {
        this.handlerId = handlerId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getWaitEvaluateTime() {
        return waitEvaluateTime;
    }

    public void setWaitEvaluateTime(Date waitEvaluateTime) {
        this.waitEvaluateTime = waitEvaluateTime;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getSscId() {
        return sscId;
    }

    public void setSscId(long sscId) {
        this.sscId = sscId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getBillType() {
        return billType;
    }

    public void setBillType(long billType) {
        this.billType = billType;
    }
}
