/*
 * Static helpers around approving a task from the approval page or the task list. The main path
 * fills in the shared center if it is missing, hands the operation to TaskApproveHelper, and turns
 * a reported failure into a KDBizException. The other helpers record what follows an approval:
 * completed time and state, the result sync on the bill, the workflow relation row, a state-change
 * row, and opening the next task. The bill operation bound to an approval action is read from the
 * task generation rule's child configuration.
 */
package kd.ssc.task.common;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.service.approve.ApproveService;

/**
 * 任务审批工具类：审批页面、任务列表调用的审批操作
 */
public class TaskApprevalUtil {

    private static final Log log = LogFactory.getLog(TaskApprevalUtil.class);

    /**
     * 审核结果同步操作
     */
    private static final String SYNC_RESULT_OP = "syncapproveresult";

    /**
     * 审核前置、后置扩展服务，未注册时为null
     */
    public static ApproveService getApproveService() {
        // Asks the plugin proxy for registered ApproveService extensions under this key and uses
        // the first one; with none registered the list is empty and null is returned.
        List<ApproveService> services = PluginProxy.create(null, ApproveService.class,
                "kd.ssc.task.common.TaskApprevalUtil.getApproveService").callReplace(service -> service);
        return services.isEmpty() ? null : services.get(0);
    }

    /**
     * 审批页面、任务列表的审核操作，审核失败时抛出审核结果的提示
     *
     * @param key  操作Key（bar_pass、bd_nopass、bar_repulse）
     * @param flag 是否拆分的审批页面（task_approval_spilt1）
     */
    public static void doApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
            IDataModel model, IFormView subView, boolean flag) {
        log.info("TaskApprevalUtil.doApproveOperation key = {}, taskId = {}, flag = {}", key, map.get("taskID"), flag);
        // sscId is loaded from task_task when the caller did not supply it; taskID must then parse
        // as a long, and a missing task stores null.
        if (map.get("sscId") == null) {
            DynamicObject task = QueryServiceHelper.queryOne("task_task", "sscid",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("taskID")))});
            map.put("sscId", task == null ? null : String.valueOf(task.getLong("sscid")));
        }
        Map<String, Object> resultMap = TaskApproveHelper.doApproveOperation(key, map, billData, view, model, subView);
        // Only the string false counts as failure, and msg becomes the exception message; any
        // other success value, including none, returns normally.
        if ("false".equals(resultMap.get("success"))) {
            throw new KDBizException((String) resultMap.get("msg"));
        }
    }

    /**
     * 更新任务状态并转入历史任务
     */
    public static void updateStateAndRecord(String key, DynamicObject billData, Map<String, String> map, IFormView view,
            IDataModel model, IFormView subView) {
        Long taskId = Long.valueOf(map.get("taskID"));
        // Completed time is computed before the state update and history record for the same
        // single task.
        TaskApproveSuccessHelper.calCompletedTime(Collections.singletonList(taskId));
        TaskApproveSuccessHelper.updateStateAndRecord(key, taskId, map);
    }

    /**
     * 审核后对业务单据执行审核结果同步操作
     */
    public static void doSyncResultOperation(String billTypeKey, DynamicObject billData) {
        if (billData == null) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(SYNC_RESULT_OP, billTypeKey,
                new DynamicObject[]{billData}, OperateOption.create());
        // A failed sync is only logged and does not throw, and a null result is ignored.
        if (result != null && !result.isSuccess()) {
            log.info("TaskApprevalUtil.doSyncResultOperation fail, billTypeKey = {}", billTypeKey);
        }
    }

    /**
     * 审批操作对应的原单操作（任务生成规则的审批操作配置）
     *
     * @param operation 审批操作
     * @param isQuality 是否质检任务
     * @return 未配置时为null
     */
    public static String getOriginBillOp(Long taskBillId, Long taskTypeId, String operation, boolean isQuality) {
        // No child configuration for this bill and task type means there is no original-bill
        // operation.
        DynamicObject taskBillChild = new TaskBillChildUtil().queryOne(taskBillId, taskTypeId, "id");
        if (taskBillChild == null) {
            return null;
        }
        // Matches the approve-op entry row by operation and quality flag and reads its billop;
        // with no matching row the result is null.
        DynamicObject opRow = QueryServiceHelper.queryOne("task_taskbill_child", "approveopentry.billop billop",
                new QFilter[]{new QFilter("id", "=", taskBillChild.getLong("id")),
                        new QFilter("approveopentry.approveop", "=", operation),
                        new QFilter("approveopentry.isquality", "=", isQuality)});
        return opRow == null ? null : opRow.getString("billop");
    }

    /**
     * 在工作流任务关系表插入数据
     */
    public static void insertWFTask(DynamicObject taskHis) {
        long taskId = taskHis.getLong("id");
        long assignId = taskHis.getLong("assignid");
        // The task's assignid is used as the id of the workflow history task instance.
        DynamicObject wfTask = QueryServiceHelper.queryOne("wf_hitaskinst",
                "processdefinitionid, processinstanceid, taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", assignId)});
        // Without a workflow task no relation row is written, and the method only logs.
        if (wfTask == null) {
            log.info("记录任务工作流关系表，查询工作流任务为空assignid：{}", assignId);
            return;
        }
        DynamicObject taskWFtask = BusinessDataServiceHelper.newDynamicObject("task_wftask");
        taskWFtask.set("taskhistoryid", taskId);
        taskWFtask.set("assignid", assignId);
        taskWFtask.set("processdefinitionid", wfTask.getLong("processdefinitionid"));
        taskWFtask.set("processinstanceid", wfTask.getLong("processinstanceid"));
        taskWFtask.set("taskdefinitionkey", wfTask.getString("taskdefinitionkey"));
        // completetime comes from the history task, not from the workflow record.
        taskWFtask.set("completetime", taskHis.getDate("completetime"));
        SaveServiceHelper.save(new DynamicObject[]{taskWFtask});
    }

    /**
     * 退回共享（审核不通过）的状态变更
     *
     * @param taskData    任务
     * @param historyTask 生成的历史任务
     */
    public static DynamicObject createStateChange4ReturnSsc(DynamicObject taskData, DynamicObject historyTask) {
        // The row is only built and returned, not saved.
        DynamicObject stateChange = ORM.create().newDynamicObject("task_statechange");
        stateChange.set("jobid", taskData.getLong("id"));
        // The old state comes from the live task and the new state from the history task,
        // recording the transition.
        stateChange.set("oldjobstate", taskData.get("state"));
        stateChange.set("newjobstate", historyTask.get("state"));
        stateChange.set("operation", "2");
        stateChange.set("changetime", new Date());
        // Operator, task type, bill type and messages are copied from the history task.
        stateChange.set("operatorid", historyTask.get("personid"));
        stateChange.set("tasktype", historyTask.get("tasktypeid"));
        stateChange.set("billtype", historyTask.get("billtype"));
        stateChange.set("message", historyTask.get("apprevalmessage"));
        stateChange.set("innermsg", historyTask.get("innermsg"));
        return stateChange;
    }

    /**
     * 将状态变更数据插入历史状态表（含附件）
     */
    public static void insertDataToHistoryState(long taskId, long hisId, DynamicObject stateChange, boolean deleteTask) {
        TaskApproveSuccessHelper.insertDataToHistoryState(taskId, hisId, stateChange, deleteTask);
    }

    /**
     * 重算历史任务的完成时长
     */
    public static void reCalcCompletedTime(List<Long> hisTaskIds) {
        new CalRemainingTime().reCalcCompletedTime(hisTaskIds);
    }

    /**
     * 审批完成后打开下一条任务
     */
    public static void switchNextTask(IFormView view) {
        // taskid must be in the page cache, because a missing value makes Long.valueOf throw.
        String taskId = view.getPageCache().get("taskid");
        String poolType = view.getPageCache().get("pooltype");
        String poolTask = view.getPageCache().get("pooltype-mytask");
        String selectProperties = "id,personid,sscid,receivetime,state";
        DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task", selectProperties);
        // 当前任务已生成历史任务时，从历史任务中查找
        if (curtask == null) {
            // The history task is found by sourcetaskid, the id of the live task it came from.
            QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
            curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[]{idFilter});
        }
        String sourcePageId = view.getPageCache().get("sourcePageId");
        // curtask may still be null when neither lookup finds the task, and it is passed on as it
        // is.
        TaskApprevalHelper.getNextTask(curtask, view, poolType, poolTask, sourcePageId);
    }
}
