package kd.ssc.task.business.boardv2.pojo;

/**
 * 组织信用扣分。
 */
public class OrgCreditLose extends CreditLose {
}
