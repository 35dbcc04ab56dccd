/*
 * Holds the query filters and the conversion-rule condition for one task lookup as two
 * independently settable fields. IDataSource methods receive it alongside their own arguments.
 */
package kd.ssc.formula.context;

import java.util.List;

import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;

public class TaskConditionContext {
    private List<QFilter> qfilters;
    private CRCondition condition;

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }
}
