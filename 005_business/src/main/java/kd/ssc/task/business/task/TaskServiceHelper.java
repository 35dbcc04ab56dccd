/*
 * Pauses or resumes workflow tasks, either one task by id or every matching task of a bill, and
 * reports the outcome as a map with success, code and message keys. Both entry points load
 * task_task records and check the requested operate value and the task state. They then set state,
 * apprevalmessage and approveop, and save inside a new transaction together with a
 * task_statechange history row written by insertStateChangeRecord. Resuming reads that history
 * back through getOldJobState to restore the pre-pause state, so a resume depends on the pause
 * having been recorded.
 */
package kd.ssc.task.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPauseResultEnum;
import kd.ssc.enums.TaskStateEnum;

/**
 * @Description 任务相关操作，包括暂挂、取消暂挂
 */
public class TaskServiceHelper {

    private static final Log log = LogFactory.getLog(TaskServiceHelper.class);

    /**
     * Written both to the task's approveop and to the history row's operation when pausing.
     */
    private static final String OP_PAUSE = "3";

    /**
     * Used only as the history row's operation on resume; the task's own approveop is set to "1"
     * instead.
     */
    private static final String OP_CANCEL_PAUSE = "4";

    /**
     * Code reported only when saving or writing history throws.
     */
    private static final String CODE_FAILED = "1";

    private static final String OPERATE_PAUSE = "pause";

    private static final String OPERATE_CANCELPAUSE = "cancelPause";

    /**
     * 根据任务id暂挂或取消暂挂任务
     *
     * @param taskId
     * @param operate           pause 或 cancelPause
     * @param reason            原因
     * @param pendingOpinionList 新增挂起意见
     * @return result
     * success   false/true
     * code    结果编码
     * message  信息
     */
    public static Map<String, Object> updateTaskSuspendedStateByTaskId(Long taskId, String operate, String reason, List<Long> pendingOpinionList, Long operatorId) {
        // Passes null attachments, so the history row gets no attachment entries.
        return updateTaskSuspendedStateByTaskId(taskId, operate, reason, pendingOpinionList, operatorId, null);

    }

    /**
     * 根据任务id暂挂或取消暂挂任务
     *
     * @param taskId
     * @param operate            pause 或 cancelPause
     * @param reason             原因
     * @param pendingOpinionList 新增挂起意见，含挂起原因及说明
     * @param operatorId         操作人
     * @param attIds             图片附件
     * @return result
     * success   false/true
     * code    结果编码
     * message  信息
     */
    public static Map<String, Object> updateTaskSuspendedStateByTaskId(Long taskId, String operate, String reason, List<Long> pendingOpinionList, Long operatorId, Set<Long> attIds) {
        Map<String, Object> resultMap = new HashMap<>(2);
        DynamicObject task = null;
        try {
            // A load exception is logged and swallowed, so it is reported to the caller as
            // TASK_NOT_FOUND, just like a missing task.
            task = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "id,state,qualitysamplelibrary,pendingopinion,pendingopinions,apprevalmessage,approveop,operatorId,tasktypeid,billtype");
        } catch (Exception ex) {
            log.error(taskId + "的任务查询异常：" + ex.getMessage());
        }

        if (task == null) {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.TASK_NOT_FOUND);
            return resultMap;
        }

        // Pre-change state, kept so the history row can record the transition old to new after the
        // task has been modified.
        String state = task.getString("state");
        // Tasks linked to a quality sample library are refused with the same TASK_NOT_FOUND result
        // as a missing task.
        boolean isQualityTask = task.getDynamicObject("qualitysamplelibrary") != null;
        if (isQualityTask) {
            log.info(taskId + "为质检任务");
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.TASK_NOT_FOUND);

            return resultMap;
        }
        if (OPERATE_PAUSE.equals(operate)) {
            // A pause needs at least one opinion id or a non-empty free-text reason.
            if (CollectionUtils.isEmpty(pendingOpinionList) && StringUtils.isEmpty(reason)) {
                buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.NO_PAUSE_REASON);

                return resultMap;
            }

            // Repeating a pause reports success with ALREADY_TARGET_STATE and writes nothing.
            if (TaskStateEnum.PAUSE.getValue().equals(state)) {
                log.info(taskId + "已经是暂挂状态");
                buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.ALREADY_TARGET_STATE);

                return resultMap;
            }
            // Only tasks waiting for audit or waiting for re-uploaded images can be paused; every
            // other state is a STATE_ERROR.
            if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.STATE_ERROR);

                return resultMap;
            }
            String apprevalMessage = "";
            StringBuilder nameSb = new StringBuilder();
            // The reason is stored as given, even when empty because only opinion ids were
            // supplied.
            task.set("pendingopinion", reason);
            if (CollectionUtils.isNotEmpty(pendingOpinionList)) {
                QFilter filter = new QFilter("id", "in", pendingOpinionList);
                DynamicObject[] taskPendingDos = BusinessDataServiceHelper.load("task_pendingreason", "id, number, name, description", new QFilter[]{filter});
                DynamicObjectCollection pendingClos = task.getDynamicObjectCollection("pendingopinions");
                // Existing opinion entries are replaced only when at least one id resolves; if
                // none resolve, the old entries stay and no names enter the message.
                if (taskPendingDos != null && taskPendingDos.length > 0) {
                    pendingClos.clear();
                    for (DynamicObject taskPendingDo : taskPendingDos) {
                        DynamicObject item = pendingClos.addNew();
                        item.set("fbasedataid", taskPendingDo.getPkValue());
                        nameSb.append(taskPendingDo.getString("name")).append(',');
                    }
                    if (nameSb.length() > 0) {
                        // Drops the trailing comma: names "A" and "B" build "A,B," and become
                        // "A,B".
                        apprevalMessage = nameSb.substring(0, nameSb.length() - 1);
                    }
                }
                task.set("pendingopinions", pendingClos);
            }
            if (StringUtils.isNotEmpty(reason)) {
                // With opinions "A,B" and reason "late" the message is "A,B:late"; with no
                // opinions it is ":late".
                apprevalMessage = apprevalMessage + ":" + reason;
            }
            task.set("apprevalmessage", apprevalMessage);
            task.set("state", TaskStateEnum.PAUSE.getValue());
            task.set("approveop", OP_PAUSE);
        } else if (OPERATE_CANCELPAUSE.equals(operate)) {
            if (!TaskStateEnum.PAUSE.getValue().equals(state)) {
                buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.ALREADY_TARGET_STATE);

                return resultMap;
            } else {
                // Restores whatever state the history says the task had before the pause; this is
                // null when the task has no qualifying history rows.
                String originState = getOldJobState(taskId);
                task.set("state", originState);
                task.set("apprevalmessage", null);
                task.set("approveop", "1");
            }
        } else {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.UNKNOW_OPERATE);

            return resultMap;
        }
        // A null or zero operator leaves the stored operator unchanged.
        if (operatorId != null && operatorId != 0) {
            task.set("operatorId", operatorId);
        }
        // A new transaction makes the task save and the history insert commit or roll back
        // together, independent of any caller transaction.
        try (TXHandle txHandle = TX.requiresNew("updateTask")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{task});
                String operation = OPERATE_PAUSE.equals(operate) ? OP_PAUSE : OP_CANCEL_PAUSE;
                // The three-argument overload forwards attIds, so pause images are stored as
                // entries of this history row.
                insertStateChangeRecord(task, state, operation, attIds);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // Rolls back both writes and returns the exception text in the message instead of
                // rethrowing.
                txHandle.markRollback();
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("code", CODE_FAILED);
                resultMap.put("message", String.format(ResManager.loadKDString("暂挂或取消暂挂异常：%s", "TaskServiceHelper_0", "ssc-task-business", new Object[0]), ex));

                return resultMap;
            }
        }
        buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.SUCCESS);

        return resultMap;
    }

    /**
     * 根据单据查询条件暂挂或取消暂挂任务
     *
     * @param billType 单据类型
     * @param billId   单据主键
     * @param operate  操作标识（暂挂、取消暂挂）
     * @param reason   操作原因
     * @return result
     * success   false/true
     * code    结果编码
     * message  信息
     */
    public static Map<String, Object> updateTaskSuspendedStateByBill(String billType, String billId,
                                                                     String operate, String reason) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // Holds only the tasks this call actually changes, mapped to the state value passed on as
        // the history's old state.
        Map<DynamicObject, String> taskOldStateMap = new HashMap<>(2);
        // Matches tasks by bound bill type number and bill id, excluding quality tasks and keeping
        // pooltype "1".
        DynamicObject[] taskInfos = getTaskInfoByFilter(billType, billId);
        if (taskInfos == null || taskInfos.length == 0) {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.TASK_NOT_FOUND);

            return resultMap;
        }

        if (OPERATE_PAUSE.equals(operate)) {
            // This path accepts only a free-text reason, used both as the message and as the
            // pending opinion.
            if (StringUtils.isEmpty(reason)) {
                buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.NO_PAUSE_REASON);

                return resultMap;
            }

            for (DynamicObject task : taskInfos) {
                String state = task.getString("state");
                // Already-paused tasks are logged and skipped; tasks in non-pausable states are
                // skipped silently, and neither enters the map.
                if (TaskStateEnum.PAUSE.getValue().equals(state)) {
                    log.info(task.getLong("id") + "已经是暂挂状态了");
                } else if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    task.set("apprevalmessage", reason);
                    task.set("pendingopinion", reason);
                    task.set("state", TaskStateEnum.PAUSE.getValue());
                    task.set("approveop", OP_PAUSE);
                    taskOldStateMap.put(task, state);
                }
            }
        } else if (OPERATE_CANCELPAUSE.equals(operate)) {
            for (DynamicObject task : taskInfos) {
                String state = task.getString("state");
                if (TaskStateEnum.PAUSE.getValue().equals(state)) {
                    Long taskId = task.getLong("id");
                    String originState = getOldJobState(taskId);
                    task.set("state", originState);
                    task.set("apprevalmessage", null);
                    task.set("approveop", "1");
                    // For a resume the value stored is the restored state rather than the paused
                    // one.
                    taskOldStateMap.put(task, originState);
                }
            }
        } else {
            buildResult(resultMap, Boolean.FALSE, TaskPauseResultEnum.UNKNOW_OPERATE);

            return resultMap;
        }
        String operation = OPERATE_PAUSE.equals(operate) ? OP_PAUSE : OP_CANCEL_PAUSE;
        // When no task changed, nothing is written and the call still reports SUCCESS.
        if (taskOldStateMap.size() > 0) {
            // All changed tasks share one transaction, so a failure on any task rolls back every
            // save and history row of the batch.
            try (TXHandle txHandle = TX.requiresNew("batchUpdateTask")) {
                try {
                    for (Map.Entry<DynamicObject, String> entry : taskOldStateMap.entrySet()) {
                        DynamicObject task = entry.getKey();
                        String state = entry.getValue();
                        SaveServiceHelper.update(task);
                        insertStateChangeRecord(task, state, operation);
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    txHandle.markRollback();
                    resultMap.put("success", Boolean.FALSE);
                    resultMap.put("code", CODE_FAILED);
                    resultMap.put("message", String.format(ResManager.loadKDString("暂挂或取消暂挂异常：%s", "TaskServiceHelper_0", "ssc-task-business", new Object[0]), ex));

                    return resultMap;
                }
            }
        }
        buildResult(resultMap, Boolean.TRUE, TaskPauseResultEnum.SUCCESS);

        return resultMap;
    }

    /**
     * 插入任务状态变更记录
     *
     * @param task     任务
     * @param oldState 老的状态值
     * @param operation 操作标识
     */
    public static void insertStateChangeRecord(DynamicObject task, String oldState, String operation) {
        insertStateChangeRecord(task, oldState, operation, null);
    }

    /**
     * 插入任务状态变更记录
     *
     * @param task     任务
     * @param oldState 老的状态值
     * @param operation 操作标识
     * @param attIds   暂挂图片id列表
     */
    public static void insertStateChangeRecord(DynamicObject task, String oldState, String operation, Set<Long> attIds) {
        DynamicObject tscDyo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        // The operator recorded here is always the current request user, not the operatorId passed
        // to the update methods.
        tscDyo.set("operatorid", RequestContext.get().getCurrUserId());
        tscDyo.set("operation", operation);
        tscDyo.set("newjobstate", task.getString("state"));
        tscDyo.set("oldjobstate", oldState);
        tscDyo.set("changetime", new Date());
        // Only pauses carry the task's message into the history row.
        if (OP_PAUSE.equals(operation)) {
            tscDyo.set("message", task.getString("apprevalMessage"));
        }
        tscDyo.set("jobid", task.get("id"));
        tscDyo.set("tasktype", task.getLong("tasktypeid.id"));
        tscDyo.set("billtype", task.getLong("billtype.id"));
        // Sequence is existing row count plus one, counted before this row is saved: a task with
        // two history rows gets 3, a first change gets 1.
        int operationNum = getOperationSize(task.getLong("id"));
        operationNum += 1;
        tscDyo.set("operationnum", operationNum);
        if (CollectionUtils.isNotEmpty(attIds)) {
            // Each attachment id becomes its own entry line of the history row.
            DynamicObjectCollection entries = tscDyo.getDynamicObjectCollection("entry");
            for (Long attId : attIds) {
                DynamicObject entryDyo = entries.addNew();
                entryDyo.set("attid", attId);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{tscDyo});
    }

    /**
     * 获取任务状态变更个数
     *
     * @param id id标识
     * @return 变更个数
     */
    private static int getOperationSize(long id) {
        QFilter filter = new QFilter("jobid", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query("task_statechange", "id", filter.toArray());
        return col.size();
    }

    /**
     * 获取任务暂挂前的状态值
     *
     * @param taskId 任务标识
     * @return 状态值
     */
    public static String getOldJobState(Long taskId) {
        QFilter jobIdFilter = new QFilter("jobid", "=", taskId);
        QFilter opFil = new QFilter("operation", "!=", "26");
        DynamicObjectCollection stateCollection = QueryServiceHelper.query("task_statechange", "id,oldjobstate,operationnum", new QFilter[]{jobIdFilter, opFil}, "operationnum desc");
        String oldjobstate = null;
        if (stateCollection.size() > 0) {
            oldjobstate = (String) stateCollection.get(0).get("oldjobstate");
            int operationnum = (Integer) stateCollection.get(0).get("operationnum");
            // When the top row has sequence 0, the ordering by number is not usable, so the query
            // is repeated ordered by changetime and the latest row is used instead.
            if (operationnum == 0) {
                DynamicObjectCollection statebyChangeTime = QueryServiceHelper.query("task_statechange", "id,oldjobstate,operationnum", new QFilter[]{jobIdFilter, opFil}, "changetime desc");
                oldjobstate = (String) statebyChangeTime.get(0).get("oldjobstate");
            }
        }
        // Null when the task has no history rows other than operation "26".
        return oldjobstate;
    }

    /**
     * 根据单据筛选条件获取任务
     *
     * @param billType 单据类型
     * @param billId   单据id
     * @return 任务
     */
    private static DynamicObject[] getTaskInfoByFilter(String billType, String billId) {
        QFilter billTypeFilter = new QFilter("billtype.bindbill.number", "=", billType);
        QFilter billNoFilter = new QFilter("billid", "=", billId);
        // Zero for the base-data link means no quality sample library is attached.
        QFilter notQuality = new QFilter("qualitysamplelibrary", "=", 0);
        QFilter poolTypeFilter = new QFilter("pooltype", "=", "1");

        // The selected fields cover what insertStateChangeRecord reads, such as tasktypeid and
        // billtype.id, but not pendingopinions.
        return BusinessDataServiceHelper.load("task_task",
                "id,tasktypeid,billtype.id,state,qualitysamplelibrary,apprevalmessage,pendingopinion",
                new QFilter[]{billTypeFilter, billNoFilter, notQuality, poolTypeFilter});
    }

    /**
     * 构建返回结果
     *
     * @param resultMap           返回集
     * @param result              是否成功
     * @param taskPauseResultEnum 结果枚举
     */
    private static void buildResult(Map<String, Object> resultMap, Boolean result,
                                    TaskPauseResultEnum taskPauseResultEnum) {
        resultMap.put("success", result);
        resultMap.put("code", taskPauseResultEnum.getValue());
        resultMap.put("message", taskPauseResultEnum.getName());
    }

}
