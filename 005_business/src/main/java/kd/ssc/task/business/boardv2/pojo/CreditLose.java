/*
 * Base row of a credit-deduction ranking: an object id of any type and its total deducted score.
 * BillCreditLose and UserCreditLose add an entity or a company to it.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.math.BigDecimal;

/**
 * 信用扣分排名中的一项：对象ID与扣分总数。
 */
public class CreditLose {

    private Object id;
    private BigDecimal totalSubScore;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public BigDecimal getTotalSubScore() {
        return totalSubScore;
    }

    public void setTotalSubScore(BigDecimal totalSubScore) {
        this.totalSubScore = totalSubScore;
    }
}
