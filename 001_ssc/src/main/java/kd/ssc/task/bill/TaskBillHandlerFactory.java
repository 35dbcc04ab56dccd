/*
 * Resolves a TaskBillHandler by reading the implementing class name from T_TK_BillHandler for an
 * ERP number and bill type key. It then creates that class by reflection through its public
 * no-argument constructor.
 */
package kd.ssc.task.bill;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class TaskBillHandlerFactory {

    private final static Log log = LogFactory.getLog(TaskBillHandlerFactory.class);


    @SdkDeprecated
    public static TaskBillHandler getBillHandlerFactory(String erpNumber, String billTypeKey) {

        if (billTypeKey != null) {
            String impl = (String) DB.query(DBRoute.of("ssc"),
                    "select fimplement from T_TK_BillHandler where ferpNumber=? and FbillTypeKey=? "
                    , new Object[]{erpNumber, billTypeKey}, e -> {
                        // Only the first matching row is read; any further rows for the same pair
                        // are ignored.
                        if (e.next()) {
                            return e.getString("fimplement");
                        }
                        return null;
                    });
            if (impl != null) {
                try {
                    // If the class cannot be found, accessed or instantiated, the error is logged
                    // and the method falls through to null.
                    return (TaskBillHandler) Class.forName(impl).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {

                    log.error("获取实例异常：" + e.getMessage(), e);
                }
            }
        }

        // Reached when billTypeKey is null, no row matches, or reflection failed.
        return null;

    }

}
