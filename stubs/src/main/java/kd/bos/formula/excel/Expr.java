// Stand-in for the host platform's class: a parsed formula: a number, text, variable, function call or operator with its operands.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Expr {
    /** NUM, STR, BOOL, NULL, VAR, CALL (name = function) or OP (name = operator). */
    public final String kind;
    public final String name;
    public final Object value;
    public final List<Expr> args = new ArrayList<>();

    public Expr(String kind, String name, Object value) {
        this.kind = kind;
        this.name = name;
        this.value = value;
    }

    /** Hands this node and every node below it to the visitor. */
    public void accept(Consumer<Expr> visitor) {
        visitor.accept(this);
        for (Expr arg : args) {
            arg.accept(visitor);
        }
    }
}
