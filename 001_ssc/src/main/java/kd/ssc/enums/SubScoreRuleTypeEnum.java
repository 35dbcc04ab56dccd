/*
 * Single deduction rule type, defect pass, stored as "1", the same code SubScoreRuleHelper sends
 * to the credit service.
 */
package kd.ssc.enums;

/**
 * 扣分规则类型
 */
public enum SubScoreRuleTypeEnum {
    /**
     * 缺陷通过
     */
    DEFECT_PASS("1");

    private String value;

    SubScoreRuleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
