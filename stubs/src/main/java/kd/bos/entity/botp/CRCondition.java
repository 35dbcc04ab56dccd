// Stand-in for the host platform's class: a condition of a conversion rule: its expression and filter.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    private String filterString;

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

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }
}
