// Stand-in for the host platform's interface: a formula function of a business application, made for one expression context.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

public interface BOSUDFunction extends UDFunction {
    BOSUDFunction getInstance(ExpressionContext context);
}
