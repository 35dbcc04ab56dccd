/*
 * Plain data holder for one credit-point change: the bill's id, number and form code, the user the
 * points apply to, and the history task it came from. Each field has a getter and setter with no
 * checks, and userId and hisTaskId stay 0 until set.
 */
package kd.ssc.task.workflow.dto;

/**
 * 信用积分变动的单据与用户：交给信用管理扣分或记零分日志。
 */
public class CreditPointDTO {

    /** 单据ID */
    private String billId;
    /** 单据编号 */
    private String billNo;
    /** 单据的表单编码 */
    private String billNumber;
    /** 积分对象（用户），-1 表示没有积分对象 */
    private long userId;
    /** 历史任务ID */
    private long hisTaskId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getHisTaskId() {
        return hisTaskId;
    }

    public void setHisTaskId(long hisTaskId) {
        this.hisTaskId = hisTaskId;
    }

    @Override
    public String toString() {
        // Prints all five fields on one line, and unset strings appear as null.
        return "CreditPointDTO{billId=" + billId + ", billNo=" + billNo + ", billNumber=" + billNumber
                + ", userId=" + userId + ", hisTaskId=" + hisTaskId + "}";
    }
}
