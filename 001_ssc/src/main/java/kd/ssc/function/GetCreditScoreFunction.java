package kd.ssc.function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.utils.FunctionParamCheckUtil;

/**
 * Gets the credit score of a user
 */
public class GetCreditScoreFunction implements BOSUDFunction {

    public GetCreditScoreFunction(){}
    /**
     * The expression context is ignored; getInstance creates a new object for each context.
     */
    public GetCreditScoreFunction(ExpressionContext expressionContext){}


    @Override
    public BOSUDFunction getInstance(ExpressionContext expressionContext) {
        return new GetCreditScoreFunction(expressionContext);
    }

    @Override
    public String getName() {
        return "GetCreditScore";
    }

    /**
     * 获取用户的信用分数
     *
     * @param objects
     * obj0 用户ID
     * @return 信用分数
     */
    @Override
    public Object call(Object... objects) {
        if (!FunctionParamCheckUtil.checkParam(objects)) {
            return null;
        }

        // The user id has to parse as a long; otherwise NumberFormatException propagates to the
        // caller.
        long id = Long.parseLong(objects[0].toString());

        QFilter filter = new QFilter("user", "=", id);
        // Queries credit files by user and selects only the credit value, closing the DataSet when
        // the block exits.
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("GetCreditScoreFunction","task_creditfiles", "creditvalue",
                        new QFilter[]{filter}, null)) {
            // Only the first matching row is used, and its value is returned as a BigDecimal. No
            // credit file gives null, the same result as a failed argument check.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getBigDecimal("creditvalue");
            }
        }

        return null;
    }
}
