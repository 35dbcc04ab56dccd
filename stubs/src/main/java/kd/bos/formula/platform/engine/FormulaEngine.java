// Stand-in for the host platform's class: runs a formula on the values of its variables (the stand-in's formula engine).
package kd.bos.formula.platform.engine;

import java.util.Map;

public class FormulaEngine {

    public static Object runFormula(String expression, Map<String, Object> values) {
        try {
            return kd.bos.formula.FormulaEngine.execExcelFormula(expression, values);
        } catch (RuntimeException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
    }
}
