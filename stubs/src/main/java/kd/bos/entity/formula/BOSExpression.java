// Stand-in for the host platform's class: an expression and the variables it reads.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    /** The names of the variables the expression reads, in the order they appear. */
    public Set<String> getVars() {
        return new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expression)));
    }
}
