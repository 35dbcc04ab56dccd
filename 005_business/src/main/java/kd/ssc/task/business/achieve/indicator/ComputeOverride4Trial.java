/*
 * Evaluates an indicator's formula the way its parent class does, but logs the parameter context
 * before each run. A formula-engine failure is logged with the indicator and assessed-object ids,
 * then rethrown as a business exception carrying a localized message. The numeric conversion of
 * the result is left to the inherited getBigDecimal.
 */
package kd.ssc.task.business.achieve.indicator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@SuppressWarnings("unused")
public class ComputeOverride4Trial extends CompIndicatorActualCompute {

    private static final Log LOGGER = LogFactory.getLog(ComputeOverride4Trial.class);
    private static final String LOG_PREFIX = "-- ssc achieve ComputeOverride4Trial --";

    public ComputeOverride4Trial(Long mainOrgId, Long indicatorId, Date startDate, Date endDate) {
        super(mainOrgId, indicatorId, startDate, endDate);
    }

    //覆盖公式计算，打印日志
    @Override
    protected BigDecimal runFormula(Map<String, Object> paramCtx, String assessType, Long assessObj) {
        // The whole parameter map is logged at info level on every call, so its contents show up
        // in the logs.
        LOGGER.info(LOG_PREFIX + "paramCtx is :" + paramCtx);
        try {
            // The expression comes from the parent's getFormulaExpression and is evaluated against
            // paramCtx as its variable bindings.
            Object actualValue = FormulaEngine.runFormula(getFormulaExpression(), paramCtx);
            return getBigDecimal(actualValue);
        } catch (RunFormulaException e) {
            LOGGER.error(LOG_PREFIX + String.format("compute the actual value of %s indicator occur error." +
                    "assObjId:%s,errorInfo:", getIndicatorId(), assessObj), e);
            // Only RunFormulaException is caught here; any other runtime exception passes up
            // unchanged.
            ErrorCode code = new ErrorCode("fi.ssc.computeIndicatorActualError",
                    String.format(ResManager.loadKDString("公式计算时发生错误：%1$s。",
                            "ComputeOverride4Trial_0", "ssc-task-business"), e.getMessage()));
            throw new KDBizException(code);
        }
    }
}
