/*
 * Plain holder that CusDisrulePojo fills from one row of a rule's entryentity. CoreDistribution
 * reads the bill type and the credit-level JSON when it chooses rules for a task. It has no logic,
 * and each field is null until its setter runs.
 */
package kd.ssc.task.dis;

/**
 * One bill-type entry of a distribution rule: the bill type, its custom bill filter and the
 * applicant credit-level filter.
 */
public class BillTypeCusFilterPojo {

    /**
     * Must be set before rules are matched, because CoreDistribution unboxes it to compare with
     * the task's primitive bill type id.
     */
    private Long billType;

    private String filterrulejson;

    /**
     * Passed as-is to ApplyCreditLevel.match as this entry's credit condition.
     */
    private String applycreditleveljoson;

    private String billSys;

    public Long getBillType() {
        return billType;
    }

    public void setBillType(Long billType) {
        this.billType = billType;
    }

    public String getFilterrulejson() {
        return filterrulejson;
    }

    public void setFilterrulejson(String filterrulejson) {
        this.filterrulejson = filterrulejson;
    }

    public String getApplycreditleveljoson() {
        return applycreditleveljoson;
    }

    public void setApplycreditleveljoson(String applycreditleveljoson) {
        this.applycreditleveljoson = applycreditleveljoson;
    }

    public String getBillSys() {
        return billSys;
    }

    public void setBillSys(String billSys) {
        this.billSys = billSys;
    }
}
