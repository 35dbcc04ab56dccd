/*
 * Formula function GetImageNum returns the page count recorded in the image maintenance record for
 * a bill id. It returns 0 when no record exists and null when the argument check fails.
 */
package kd.ssc.function;

import kd.bos.algo.DataSet;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.utils.FunctionParamCheckUtil;

/**
 * Gets the number of images
 */
public class GetImageNumFunction implements BOSUDFunction {

    private static final Log log = LogFactory.getLog(GetImageNumFunction.class);
    public GetImageNumFunction(){}
    public GetImageNumFunction(ExpressionContext expressionContext){}


    @Override
    public BOSUDFunction getInstance(ExpressionContext expressionContext) {
        return new GetImageNumFunction(expressionContext);
    }

    @Override
    public String getName() {
        return "GetImageNum";
    }

    /**
     * 获取影像数量
     *
     * @param objects
     * obj0 单据ID
     * @return 图片数量
     */
    @Override
    public Object call(Object... objects) {
        if (!FunctionParamCheckUtil.checkParam(objects)) {
            return null;
        }
        String billId = objects[0].toString();
        // The bill id is kept as a string in the filter, so it is not parsed or validated as a
        // number.
        QFilter qFilter = new QFilter("billid", "=", billId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GetImageNumFunction","billimagemaintain", "pagecount",
                new QFilter[]{qFilter}, null)) {
            // Only the first matching record's page count is returned, even if several records
            // match.
            if (dataSet.hasNext()) {
                return dataSet.next().getInteger("pagecount");
            }
        }
        return 0;
    }
}
