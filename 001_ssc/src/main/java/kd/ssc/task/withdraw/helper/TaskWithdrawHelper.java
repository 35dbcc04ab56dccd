/*
 * Supports checks and bookkeeping when a workflow bill is withdrawn. getTaskBillTypeNumbers finds
 * the task bill type ids bound to an entity, and those ids are the list that isExistsPendingTask
 * takes to test whether a bill still has rows in task_task. getTaskExceptionRecords loads the
 * bill's workflow-task exception records with exactly the fields that updateTaskExcRecAndAddHisRec
 * and packageTaskHistoryRecord read. updateTaskExcRecAndAddHisRec then marks those records as
 * stopped and withdrawn, and writes one history row per changed record inside a single
 * transaction.
 */
package kd.ssc.task.withdraw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.enums.DealTypeEnum;
import kd.ssc.exception.enums.ExceptionTypeEnum;
import kd.ssc.exception.enums.NotCompensateEnum;

/**
 * 流程撤回校验工具类
 **/
public class TaskWithdrawHelper {

    private static final Log log = LogFactory.getLog(TaskWithdrawHelper.class);

    /**
     *  更新关联任务异常记录&添加异常历史表记录
     * @param billId 当前单据billId
     * @param TaskExcRecords 异常表里面的数据
     * @return true or false
     */
    @SdkDeprecated
    public static boolean updateTaskExcRecAndAddHisRec(String billId,List<DynamicObject> TaskExcRecords) {

        // These two lists are filled in step: one history row for each updated record, so they
        // always have the same size.
        List<DynamicObject> excHistorys = new ArrayList<>(10);
        List<DynamicObject> excRecords = new ArrayList<>(10);

        for (DynamicObject objects : TaskExcRecords) {
            //不需要进行工作流撤回的不处理
			if (objects.getString("iscompensate").equals(NotCompensateEnum.N_COMPENSATE.getValue()) &&
                    objects.getString("compensatestatus").equals(CompensateStatusEnum.STOP.getValue()))
                continue;
            // Records already both not-compensate and stopped were skipped above, so only records
            // that actually change are saved. Each kept record gets all three fields overwritten.
            objects.set("iscompensate", NotCompensateEnum.N_COMPENSATE.getValue());
            objects.set("compensatestatus", CompensateStatusEnum.STOP.getValue());
            objects.set("dealtype", DealTypeEnum.WorkFlowWithdraw.getValue());
            excRecords.add(objects);
            // The history row is built after dealtype was set on the record, so the copied
            // dealtype is always the workflow-withdraw value.
            excHistorys.add(packageTaskHistoryRecord(billId,objects));
        }

        // An empty input, or a list where every record was skipped, returns true without opening a
        // transaction.
        if (excRecords.size() == 0 || excHistorys.size() == 0){
            return true;
        }

        // 开启事务
        try (TXHandle h = TX.required("kd.ssc.task.service.TaskService.canWithdraw")){
            // Update and insert share the one transaction handle, so a failure in either undoes
            // both.
            try {
                // 更新关联异常记录
                SaveServiceHelper.update(excRecords.toArray(new DynamicObject[0]));
                // 插入关联异常历史记录
                SaveServiceHelper.save(excHistorys.toArray(new DynamicObject[0]));
            }catch (Throwable e){
                // Marking rollback before returning makes the handle roll back when
                // try-with-resources closes it, instead of committing the partial update.
                h.markRollback();
                log.error(String.format("工作流节点撤回校验，异常表更新&异常历史表新增失败，返回false=>billId:%s", billId), e);
                return false;
            }
        }
        // Reached on success, including when the transaction commits normally.
        return true;
    }

    /**
     * 获取计算出所有配置单据类型对应的任务单据类型Ids
     * @param entityNumber 当前单据实体编码
     * @return task_taskbill 任务计算单据类型数据
     */
    @SdkDeprecated
    public static List<Object> getTaskBillTypeNumbers(String entityNumber){
        //查询当前单据实体编码配置的任务单据类型
        List<Object> taskBillTypeIds = new ArrayList<>();
        // Matches task bill configurations whose bound bill has this entity number.
        QFilter[] filter = new QFilter[]{new QFilter("bindbill.number", "=", entityNumber)};
        // Only the id column is read. If nothing is configured the result is an empty list.
        QueryServiceHelper.query("task_taskbill", "id", filter).stream()
                .forEach(entity -> taskBillTypeIds
                        .add(entity.get("id")));

        return taskBillTypeIds;
    }

    /**
     * 查询当前业务单据是否存在待办任务
     * @param billId 当前单据billId
     * @param taskBillTypeIds 任务计算单据类型ID
     * @return true or false
     */
    @SdkDeprecated
    public static boolean isExistsPendingTask(String billId, List<Object> taskBillTypeIds){
        //查询当前billId存在的待处理任务
        QFilter[] billIdfilter = new QFilter[]{new QFilter("billid","=",billId),
                new QFilter("billtype","in",taskBillTypeIds)};

        // True if any task_task row has this bill id and a bill type among the given task bill
        // type ids.
        return QueryServiceHelper.exists("task_task", billIdfilter);
    }

    /**
     * 查询当前单据关联异常记录
     * @param billId 当前单据ID
     * @param entityNumber 业务单据实体编码
     * @return task_exceptionrecord 异常表数据
     */
    @SdkDeprecated
    public static List<DynamicObject> getTaskExceptionRecords(String billId,String entityNumber){
        //查询异常表当前billId中关联任务计算的异常记录
        QFilter[] excfilter = new QFilter[]{new QFilter("billid", "=", billId),
                new QFilter("billtype", "=", entityNumber),
                new QFilter("exceptiontype", "=",
                        ExceptionTypeEnum.EXCEPTION_TYPE_TASK_WF.getCode())};
        //赋值要用到的工作流任务异常表字段信息
        String excRecFields = "id,billno,billtype,exceptiontype,requestparam_tag," +
                "failurereason,failurereason_tag,dealtype,iscompensate,compensatestatus";

        // The field list includes everything the update loop and packageTaskHistoryRecord read:
        // the two status fields and the ones copied into history.
        return ORM.create().query("task_exceptionrecord", excRecFields, excfilter);
    }

    /**
     * 组装task异常历史表记录
     * @param billId 当前单据id
     * @param objects task异常记录表中的记录
     * @return task_exceptionhistory 异常历史记录
     */
    public static DynamicObject packageTaskHistoryRecord(String billId,DynamicObject objects){
        //生成异常历史表记录里的一条数据，并赋值异常记录表的信息
        DynamicObject excHistor = BusinessDataServiceHelper.newDynamicObject("task_exceptionhistory");
        // The history row takes the bill id from the caller, not from the record. The other
        // identifying fields are copied from the exception record.
        excHistor.set("billid", billId);
        excHistor.set("billno", objects.getString("billno"));
        excHistor.set("exceptiontype", objects.getString("exceptiontype"));
        excHistor.set("failurereason", objects.getString("failurereason"));
        excHistor.set("failurereason_tag", objects.get("failurereason_tag"));
        // Always written as STOP, whatever value the source record holds.
        excHistor.set("compensatestatus", CompensateStatusEnum.STOP.getValue());
        excHistor.set("dealtype", objects.getString("dealtype"));

        // When requestparam_tag is null, both requestparam fields stay unset on the history row.
        Object requestparam_tag = objects.get("requestparam_tag");
        if(requestparam_tag != null) {
            String data = requestparam_tag.toString();
            // The full text goes into the tag field, and only the short requestparam field is
            // shortened.
            excHistor.set("requestparam_tag", data);
            // 短文本需要截取字符
            if (data.length() > 200) {
                // For example, a 250-character value is cut to the first 199 characters. A
                // 200-character value is not cut, because the check is strictly greater than 200.
                data = StringUtils.substring(data, 0, 199);
            }
            excHistor.set("requestparam", data);
        }
        return excHistor;
    }
}
