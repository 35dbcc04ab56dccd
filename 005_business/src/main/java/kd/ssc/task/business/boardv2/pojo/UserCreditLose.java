/*
 * Adds, to a credit deduction, the company of the employee whose id is held in CreditLose.
 */
package kd.ssc.task.business.boardv2.pojo;

/**
 * 员工信用扣分：员工与其所在公司。
 */
public class UserCreditLose extends CreditLose {

    private Object companyId;

    public Object getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Object companyId) {
        this.companyId = companyId;
    }
}
