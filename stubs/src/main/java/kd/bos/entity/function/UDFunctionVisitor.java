// Stand-in for the host platform's class: collects the names of the functions a formula calls (the built-in IF, AND, OR, NOT aside).
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.formula.excel.Expr;

public class UDFunctionVisitor implements Consumer<Expr> {
    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void accept(Expr expr) {
        if ("CALL".equals(expr.kind) && !kd.bos.formula.FormulaEngine.isBuiltIn(expr.name)) {
            funcNames.add(expr.name);
        }
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
