/*
 * Builds and saves records of pausing a quality check task and of cancelling that pause, and moves
 * existing records to history when a task is reassigned. The build methods return an unsaved
 * task_qcpendingrecord object with task, operator, current time and operation filled in. The save
 * methods wrap that object in a single save.
 */
package kd.ssc.task.business.task;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;

public class TaskQcPendingRecordHelper {

    /**
     * 保存暂停原因记录
     * @param taskId
     * @param operatorId
     * @param operation
     * @param pendingIdList
     */
    @Deprecated
    public static void savePendingRecord(Long taskId, Long operatorId, QcPendingRecordOperationEnum operation, List<Long> pendingIdList){
        // Passes a null opinion, so no reason text is set on the record.
        savePendingRecord(taskId, operatorId, operation, pendingIdList,null);
    }

    /**
     * 保存暂停原因记录
     * @param taskId
     * @param operatorId
     * @param operation
     * @param pendingIdList
     * @param pendingopinion
     */
    public static void savePendingRecord(Long taskId, Long operatorId, QcPendingRecordOperationEnum operation, List<Long> pendingIdList,String pendingopinion){
        SaveServiceHelper.save(new DynamicObject[]{buildPendingRecordDyo(taskId, operatorId, operation, pendingIdList,pendingopinion)});
    }

    /**
     * Each id in pendingIdList becomes one row of the pendingreason entry. An empty list adds no
     * rows, and a null list throws a NullPointerException in the loop.
     */
    public static DynamicObject buildPendingRecordDyo(Long taskId, Long operatorId, QcPendingRecordOperationEnum operation, List<Long> pendingIdList,String pendingopinion){
        DynamicObject pendingRecordDyo = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        DynamicObjectCollection pendingReasonCos = pendingRecordDyo.getDynamicObjectCollection("pendingreason");
        for(Long pendingId : pendingIdList){
            DynamicObject dynamicObject = pendingReasonCos.addNew();
            dynamicObject.set("fbasedataid_id", pendingId);
        }
        // Only a null opinion is skipped; an empty string is still stored.
        if (pendingopinion != null)
            pendingRecordDyo.set("pendingreasontext", pendingopinion);
        pendingRecordDyo.set("taskid", taskId); //质检任务id
        pendingRecordDyo.set("operatorid", operatorId); //操作人
        // createtime is taken when the record is built, not when it is saved.
        pendingRecordDyo.set("createtime", new Date()); //操作时间
        pendingRecordDyo.set("operation", operation.getValue()); //操作类型
        return pendingRecordDyo;
    }

    public static void savePendingCancelRecord(Long taskId, Long operatorId){
        SaveServiceHelper.save(new DynamicObject[]{buildPendingCancelRecordDyo(taskId, operatorId)});
    }

    public static DynamicObject buildPendingCancelRecordDyo(Long taskId, Long operatorId){
        DynamicObject pendingRecordDo = BusinessDataServiceHelper.newDynamicObject("task_qcpendingrecord");
        pendingRecordDo.set("taskid", taskId); //质检任务id
        pendingRecordDo.set("operatorid", operatorId); //操作人
        pendingRecordDo.set("createtime", new Date()); //操作时间
        // A cancel record always has the PAUSE_CANCEL operation and no reason rows or text.
        pendingRecordDo.set("operation", QcPendingRecordOperationEnum.PAUSE_CANCEL.getValue()); //操作类型
        return pendingRecordDo;
    }
    /**
     * 任务指派：分配人提交后，将原任务id生成的暂停启用记录变为历史数据：任务id设置空，历史任务id设置为新任务id
     * @param taskId
     * @param newTaskId
     */
    public static void updatePendingRecordToHistory(Long taskId, Long newTaskId) {
        //将任务id相同的暂停启用记录更新为当前分配生成的新任务id =》过程数据
        QFilter idFilter = new QFilter("taskid", "=", taskId);
        DynamicObject[] pendingRecordDos = BusinessDataServiceHelper.load("task_qcpendingrecord", "id,number,name,taskid,historytaskid", new QFilter[]{idFilter});
        // With no matching records, nothing is saved.
        if (pendingRecordDos != null && pendingRecordDos.length > 0) {
            for (DynamicObject pendingRecordDo : pendingRecordDos) {
                // Clearing taskid and setting historytaskid to the new task id turns the record
                // into history, so a second call with the same taskId finds nothing to change.
                pendingRecordDo.set("taskid", null);
                pendingRecordDo.set("historytaskid", newTaskId);
            }
            SaveServiceHelper.save(pendingRecordDos);
        }
    }
}
