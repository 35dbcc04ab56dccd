// Stand-in for the host platform's class: a formula that cannot be parsed or run.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
    public FormulaException(String message) {
        super(message);
    }
}
