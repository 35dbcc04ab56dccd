/*
 * Pairs a deduction rule id with how many times it was applied; both values are boxed and start as
 * null.
 */
package kd.ssc.task.business.boardv2.pojo;

/**
 * 扣分规则的扣分次数。
 */
public class RuleData {

    private Long ruleId;
    private Integer count;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
