/*
 * Formula function GetCreditGrade returns the credit level number from the given user's credit
 * file. It returns null when the arguments fail the check or when no credit file exists.
 */
package kd.ssc.function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.utils.FunctionParamCheckUtil;

/**
 * Gets the credit grade of a user
 */
public class GetCreditGradeFunction implements BOSUDFunction {

    public GetCreditGradeFunction(){}
    public GetCreditGradeFunction(ExpressionContext expressionContext){}


    @Override
    public BOSUDFunction getInstance(ExpressionContext expressionContext) {
        return new GetCreditGradeFunction(expressionContext);
    }

    @Override
    public String getName() {
        return "GetCreditGrade";
    }

    /**
     * 获取用户的信用等级
     *
     * @param objects
     * obj0 用户ID
     * @return 信用等级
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
        // try-with-resources closes the DataSet on every path, including the early return from
        // inside the block.
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet("GetCreditGradeFunction", "task_creditfiles", "creditlevel.number number",
                        new QFilter[]{filter}, null)) {
            // Only the first matching row is read, and the level number is aliased to "number" in
            // the select list so it can be fetched by that name.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getString("number");
            }
        }

        return null;
    }
}
