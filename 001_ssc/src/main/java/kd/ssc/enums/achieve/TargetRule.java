package kd.ssc.enums.achieve;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The formula of a calculated achievement target, as saved in ruleexpjson_tag: the expression over
 * calculation factor numbers, its translated text and a hand-written description.
 */
public class TargetRule {

    private String expression;

    private String exprTran;

    /**
     * This starts as an empty LocaleString, so getDescription is non-null unless null is set.
     */
    private LocaleString description = new LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    /**
     * Accepts null, which replaces the non-null default.
     */
    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
