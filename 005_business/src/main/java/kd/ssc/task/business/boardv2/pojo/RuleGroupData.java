/*
 * Pairs a deduction rule group id with its share of deductions as a double; the ratio starts at 0,
 * and nothing here fixes whether it is a fraction or a percentage.
 */
package kd.ssc.task.business.boardv2.pojo;

/**
 * 扣分规则组在扣分中的占比。
 */
public class RuleGroupData {

    private Long groupId;
    private double ratio;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }
}
