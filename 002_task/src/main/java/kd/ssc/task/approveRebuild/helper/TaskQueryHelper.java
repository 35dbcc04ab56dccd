/*
 * Loads the tasks of the given entity that belong to one bill, matching the bill id and the number
 * of the bill entity bound to each task's bill type; only the listed fields are loaded on the
 * returned objects.
 */
package kd.ssc.task.approveRebuild.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskQueryHelper {

    public static DynamicObject[] QueryTaskByBillId(String entityName, String billId, String entityNumber) {

        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter entityNumberFilter = new QFilter("billtype.bindbill.number", "=", entityNumber);
        String selectFields =
            "id,sscid,billId,pooltype,state,personid,billtype.id,tasktypeid.id,tasktypeid.qualityjudge,assignid";
        // 查询该单据ID关联的任务
        DynamicObject[] taskDos =
            BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[] {billIdFilter, entityNumberFilter});
        return taskDos;
    }
}
