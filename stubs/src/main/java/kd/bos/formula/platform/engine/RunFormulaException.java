// Stand-in for the host platform's class: a formula that could not be run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
