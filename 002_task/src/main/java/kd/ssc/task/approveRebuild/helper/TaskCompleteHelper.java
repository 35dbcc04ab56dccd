/*
 * Completes or terminates a shared-service task and records the outcome. Each public method loads
 * the task from task_task, runs the remaining-time calculation for that one task, and reloads it.
 * It then stamps the final state, the complete pool type, the operator and the completion time.
 * The task goes to TaskApproveSuccessHelper, which writes a history task and a linked state-change
 * record built by createStateChange. Both methods run in a new transaction, so a failure anywhere
 * rolls back every write made inside it; only completion claims an undistributed task first and
 * adds an evaluation entry.
 */
package kd.ssc.task.approveRebuild.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.workcalendar.CalRemainingTime;

public class TaskCompleteHelper {

    /**
     * Returns the history task object produced for the completed task. currentPersonId becomes the
     * handler only when the task is still waiting for distribution; otherwise the task's own
     * person is kept and later recorded on the state change.
     */
    public static DynamicObject completeSscTask(Long taskId, Long currentPersonId, Long operatorId) {
        // requiresNew gives this completion its own transaction, apart from any caller
        // transaction, and closing the handle ends it.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 查询任务实体
                DynamicObject taskDo = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
                // Old state, bill type and task type are read before any change, so the
                // state-change record can show the move away from the original state.
                Long personId = taskDo.getLong("personid.id");
                String poolType = taskDo.getString("pooltype");
                String oldState = taskDo.getString("state");
                Long billTypeId = taskDo.getLong("billtype.id");
                Long taskTypeId = taskDo.getLong("tasktypeid.id");

                //更改任务实体
                Date completeTime = new Date();
                // A task still in the to-be-distributed pool is first claimed by the current
                // person. Its handler, both receive times and the processing pool are set and
                // saved before the remaining-time step runs.
                if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                    personId = currentPersonId;
                    taskDo.set("personid", personId);
                    taskDo.set("receivetime", completeTime);
                    taskDo.set("firstreceivetime", completeTime);
                    taskDo.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
                    SaveServiceHelper.save(new DynamicObject[] {taskDo});
                }
                CalRemainingTime cal = new CalRemainingTime();
                List<Long> taskIdList = new ArrayList<>();
                taskIdList.add(taskId);
                // Completion passes "5" to the calculation and termination passes "6".
                cal.calRemainingTime(taskIdList, "5");
                // The task is reloaded so the final fields are set on a fresh copy rather than on
                // the one loaded before the claim save and the remaining-time step.
                taskDo = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
                taskDo.set("state", TaskStateEnum.PROCESSED.getValue());
                taskDo.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
                taskDo.set("operatorId", operatorId);
                taskDo.set("completetime", completeTime);
                // The approval message and the inner message are passed separately, as opinion and
                // innermsg, to the history write.
                Map<String, String> attachentChange = new HashMap<>(8);
                attachentChange.put("opinion", taskDo.getString("apprevalmessage"));
                attachentChange.put("innermsg", taskDo.getString("innermsg"));
                DynamicObject taskHisDo = TaskApproveSuccessHelper.insertDataToHistoryTask(taskId, taskDo, true, attachentChange);

                // 插入变更记录
                DynamicObject completeStateChange = createStateChange(taskId, personId, "23", completeTime, oldState,
                        TaskStateEnum.PROCESSED.getValue(), billTypeId, taskTypeId);
                // The change record built above names personId as operator, which is the handler
                // after any claim, while operatorId goes only on the task; "23" is the operation
                // code used for completion and "24" for termination. The history task id links
                // that record to the history row just written.
                long hisTaskId = taskHisDo.getLong("id");
                TaskApproveSuccessHelper.insertDataToHistoryState(taskId, hisTaskId, completeStateChange, true);

                TaskApproveSuccessHelper.insertEvaluateIntermediate(taskId, taskDo);
                return taskHisDo;
            } catch (Throwable ex) {
                // Any Throwable, checked or not, marks the transaction for rollback and is then
                // rethrown, so the claim save above is undone as well.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Ends the task as terminated without claiming it for anyone and without an evaluation entry;
     * otherwise it follows the same steps as completeSscTask and returns the history task object.
     */
    public static DynamicObject terminateSscTask(Long taskId, Long operatorId) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 查询任务实体
                DynamicObject taskDo = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
                Long personId = taskDo.getLong("personid.id");
                String oldState = taskDo.getString("state");
                Long billTypeId = taskDo.getLong("billtype.id");
                Long taskTypeId = taskDo.getLong("tasktypeid.id");

                //更改任务实体
                Date completeTime = new Date();
                CalRemainingTime cal = new CalRemainingTime();
                List<Long> taskIdList = new ArrayList<>();
                taskIdList.add(taskId);
                cal.calRemainingTime(taskIdList, "6");
                taskDo = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
                taskDo.set("state", TaskStateEnum.TERMINATED.getValue());
                taskDo.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
                taskDo.set("operatorId", operatorId);
                taskDo.set("completetime", completeTime);
                Map<String, String> attachentChange = new HashMap<>(8);
                attachentChange.put("opinion", taskDo.getString("apprevalmessage"));
                attachentChange.put("innermsg", taskDo.getString("innermsg"));
                DynamicObject taskHisDo = TaskApproveSuccessHelper.insertDataToHistoryTask(taskId, taskDo, true, attachentChange);

                // 插入变更记录
                DynamicObject completeStateChange = createStateChange(taskId, personId, "24", completeTime, oldState,
                        TaskStateEnum.TERMINATED.getValue(), billTypeId, taskTypeId);
                long hisTaskId = taskHisDo.getLong("id");
                TaskApproveSuccessHelper.insertDataToHistoryState(taskId, hisTaskId, completeStateChange, true);
                return taskHisDo;
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Builds an unsaved task_statechange object in memory, which the caller hands to
     * insertDataToHistoryState. Both message fields stay null, and jobid holds the live task id.
     */
    private static DynamicObject createStateChange(Long taskId, Long personId, String operation, Date changeTime,
                                                   String oldState, String newState, Long billTypeId, Long taskTypeId) {
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject("task_statechange"); // 新建空的状态变更记录
        obj.set("operation", operation);
        obj.set("newjobstate", newState);
        obj.set("oldjobstate", oldState);
        obj.set("changetime", changeTime);
        obj.set("operatorid", personId);
        obj.set("tasktype", taskTypeId);
        obj.set("billtype", billTypeId);
        obj.set("message", null);
        obj.set("innermsg", null);
        obj.set("jobid", taskId);
        return obj;
    }

}
