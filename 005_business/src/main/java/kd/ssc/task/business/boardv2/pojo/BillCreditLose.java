/*
 * Adds, to a credit deduction, the entity that the expense type belongs to; the id and score come
 * from CreditLose.
 */
package kd.ssc.task.business.boardv2.pojo;

/**
 * 费用类型信用扣分：费用类型所在的实体。
 */
public class BillCreditLose extends CreditLose {

    private String entity;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
