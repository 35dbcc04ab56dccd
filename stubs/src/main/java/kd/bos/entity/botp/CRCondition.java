// Stand-in for the host platform's class: a condition of a conversion rule: its expression and filter.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    private kd.bos.entity.filter.FilterCondition filterCondition;

    public kd.bos.entity.filter.FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(kd.bos.entity.filter.FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    private kd.bos.dataentity.entity.LocaleString description = new kd.bos.dataentity.entity.LocaleString();
    private String exprTran;

    /** The condition as the user reads it. */
    public kd.bos.dataentity.entity.LocaleString getDescription() {
        return description;
    }

    public void setDescription(kd.bos.dataentity.entity.LocaleString description) {
        this.description = description;
    }

    /** The expression with field names in place of keys. */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
