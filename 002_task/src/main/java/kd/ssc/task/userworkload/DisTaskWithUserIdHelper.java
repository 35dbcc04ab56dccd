/*
 * Manually assigns a batch of tasks to one user and user group. disTaskNew loads the tasks and
 * rejects those that no longer load, those under approval during a redistribution, and those
 * already held by the same user in the same group, adding one line per rejection to errorMsg. The
 * remaining tasks go either to Distribution.manualDisTaskDeal4Batch or, unless the task parameter
 * enableDisRebuild is "true", to disTaskOld. disTaskOld rewrites each task's handler, group, pool
 * type, state and times and records a task_statechange row for each. It then saves and runs the
 * follow-up updates and messages, returning the ids it assigned, or an empty list if its save
 * block throws.
 */
package kd.ssc.task.userworkload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.helper.MessageHelper;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

public class DisTaskWithUserIdHelper {
    private static final Log log = LogFactory.getLog(DisTaskWithUserIdHelper.class);

    /**
     * 手工分配任务
     *
     * @param userId 人员ID
     * @param taskIds 任务ID
     * @param errorMsg 错误信息
     * @param userGroup 组ID
     * @param isRedistribute 是否为重分配
     * @return 手工分配,成功分配的任务id
     */
    public static List<Long> disTaskNew(Long userId, List<Long> taskIds, StringBuilder errorMsg, Long userGroup, boolean isRedistribute, Map<Long, Integer> task2Index) {
        // Tasks that pass every check collect here in the caller's order; the map below lets each
        // requested id be looked up, and ids that failed to load are simply absent.
        List<DynamicObject> disTaskDynaList = new ArrayList<>();
        Map<Long, DynamicObject> disTaskMap = Arrays.stream(BusinessDataServiceHelper.load(taskIds.toArray(),
                EntityMetadataCache.getDataEntityType("task_task"))).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (Long taskId : taskIds) {
            DynamicObject disTask = disTaskMap.get(taskId);
            if (disTask != null) {
                long personId = disTask.getLong("personid.id");
                long userGroupId = disTask.getLong("usergroup.id");
                String billNumber = disTask.getString("billnumber");
                // The approval check only applies when redistributing; a first distribution skips
                // it.
                if (isRedistribute && MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    errorMsg.append(String.format(ResManager.loadKDString("%1$s：正在审批中，无法重分配。", "TaskAdministrateListPlugin_104", "ssc-task-formplugin", new Object[0]), billNumber));
                    errorMsg.append("\n");
                } else if (userId.equals(personId) && userGroup.equals(userGroupId)) {
                    errorMsg.append(String.format(ResManager.loadKDString("%s：分配失败，重分配人员与现处理人相同。", "UserWorkLoadFormPlugin_15", "ssc-task-formplugin", new Object[0]), billNumber));
                    errorMsg.append("\n");
                } else {
                    disTaskDynaList.add(disTask);
                }
            } else {
                // task2Index holds a zero-based position, so adding one shows the row as the user
                // sees it, e.g. index 0 is reported as row 1.
                errorMsg.append(String.format(ResManager.loadKDString("第%s行任务可能已被处理，请刷新任务列表。", "UserWorkLoadFormPlugin_14", "ssc-task-formplugin", new Object[0]), task2Index.get(taskId) + 1));
                errorMsg.append("\n");
            }

        }

        List<Long> successIds = new ArrayList<>();
        // When no task passes the checks, neither path is called and an empty list is returned.
        if (CollectionUtils.isNotEmpty(disTaskDynaList)) {
            // Only the exact string "true" selects the new engine; any other value, including
            // null, falls back to disTaskOld.
            if("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
                successIds = Distribution.manualDisTaskDeal4Batch(userGroup, userId, disTaskDynaList, errorMsg);
            } else {
                DynamicObject[] disTasks = disTaskDynaList.toArray(new DynamicObject[disTaskDynaList.size()]);
                successIds = disTaskOld(userId, disTasks, userGroup);
            }
            log.info("手工分配，成功分配的任务id：" + Arrays.toString(successIds.toArray(new Long[0])));
        }
        return successIds;
    }

    /**
    * 老逻辑的手工分配
    */
    private static List<Long> disTaskOld(Long userId, DynamicObject[] disTaskDynaList, Long userGroup) {
        List<Long> taskIds = new ArrayList<>();
        //是否是机器人
        boolean robotGroup = UserGroupUtil.isRobotGroup(userGroup);
        // Library ids of assigned quality sample tasks, gathered so their status can be changed in
        // one call after the save.
        Set<Long> successSampleLibIds = new HashSet<>(8);
        List<DynamicObject> stateChangeDynObjs = new ArrayList<>(16);
        //当前时间
        Date now = new Date();

        // The task objects are changed in place. Tasks whose pool type is neither
        // to-be-distributed nor processing are logged, left out of the returned ids, and not saved.
        for (DynamicObject disTask : disTaskDynaList) {
            // The pool type and first receive time are read before any field of the task is
            // overwritten below.
            String curPoolType = disTask.getString("pooltype");
            //质量方案抽取任务ID
            Long sampleLib = disTask.getLong("qualitysamplelibrary.id");
            Date firstreceivetime = disTask.getDate("firstreceivetime");
            disTask.set("personid", userId);
            //质量抽取任务存储原始处理人
            if (sampleLib > 0L) {
                disTask.set("orignalperson", userId);
            }

            disTask.set("usergroup", userGroup);

            // 待分配任务记为分配，处理中任务记为重分配
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)) {
                setState4DisTask(disTask, now, stateChangeDynObjs, successSampleLibIds, userId);
            } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(curPoolType)) {
                setState4RedisTask(disTask, now, stateChangeDynObjs, userId);
            } else {
                log.error("pooltype error, taskid = " + disTask.getLong("id") + ", pooltype = " + curPoolType);
                continue;
            }

            // Both branches end with the task in the processing pool. receivetime is reset on
            // every assignment, while firstreceivetime is set only once and never for quality
            // sample tasks.
            disTask.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            disTask.set("receivetime", now);
            //质检;抽取任务不更新首次接收时间
            boolean isQuality = (sampleLib > 0);
            if (!isQuality && firstreceivetime == null) {
                disTask.set("firstreceivetime", now);
            }
            disTask.set("autoprocess", robotGroup);
            taskIds.add(disTask.getLong("id"));
        }
        // Keeps only the tasks whose ids were collected, so tasks skipped by the pool type check
        // are neither saved nor passed to the follow-up steps.
        disTaskDynaList = Arrays.stream(disTaskDynaList).filter(t -> taskIds.contains(t.getLong("id"))).toArray(DynamicObject[]::new);
        // Any exception in this block makes the method return an empty list, so the caller treats
        // no task as assigned. A failed node-info update is caught on its own and only logged.
        try {
            SaveServiceHelper.save(disTaskDynaList);
            // The state-change records are saved after the tasks themselves.
            SaveServiceHelper.save(stateChangeDynObjs.toArray((new DynamicObject[stateChangeDynObjs.size()])));
            // Clears the priority-change records of every task assigned in this call.
            deletePriorityLog(taskIds);
            if (!successSampleLibIds.isEmpty()) {
                //质检;抽取任务库分配一个改变状态为分配
                QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(successSampleLibIds);
            }
            //外系统待办任务:更新节点状态
            OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(disTaskDynaList, null);
            addTaskCommon(disTaskDynaList);
            try {
                //更新节点审批信息
                ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDist(disTaskDynaList);
            } catch (Exception e) {
                //记录下日志
                log.error("UserWorkLoadFormPlugin.disTaskWithUserId: 手动分配 -> 更改节点审批信息异常", e);
            }
            // 分配消息
            MessageHelper.sendMessage(disTaskDynaList);
        } catch (Exception e) {
            log.error("重分配失败:", e);
            return new ArrayList<>();  // 保存失败, 一个taskid也别通过验证
        }

        return taskIds;
    }

    /**
     * Quality sample tasks move to CHECKING and register their library id; others move to
     * TO_BE_AUDIT. The old state is read before the change and the new one after it, and the
     * record gets operation code "6".
     */
    private static void setState4DisTask(DynamicObject disTask, Date now, List<DynamicObject> stateChangeDynObjs, Set<Long> successSampleLibIds, Long userId) {
        Long sampleLib = disTask.getLong("qualitysamplelibrary.id");
        String curState = disTask.getString("state");

        if (sampleLib > 0L) {
            disTask.set("state", TaskStateEnum.CHECKING.getValue());
            successSampleLibIds.add(sampleLib);
        } else {
            disTask.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        DynamicObject stateChangeObj = createTaskStateChangeDynObj(disTask.getLong("id"),
                disTask.getString("state"), curState,
                now, "6", disTask.getLong("tasktypeid.id"),
                disTask.getLong("billtype.id"), userId);
        stateChangeDynObjs.add(stateChangeObj);
    }

    /**
     * Redistribution keeps the state unchanged, so the record's old and new state are equal, with
     * operation code "7".
     */
    private static void setState4RedisTask(DynamicObject disTask, Date now, List<DynamicObject> stateChangeDynObjs, Long userId) {
        String curState = disTask.getString("state");
        DynamicObject stateChangeObj = createTaskStateChangeDynObj(disTask.getLong("id"),
                curState, curState,
                now, "7", disTask.getLong("tasktypeid.id"),
                disTask.getLong("billtype.id"), userId);
        stateChangeDynObjs.add(stateChangeObj);
    }

    /**
     * The operator is the user of the current request, while allocatedpersonid is the assignee, so
     * each record keeps both who assigned the task and who received it.
     */
    private static DynamicObject createTaskStateChangeDynObj(Long taskId, String newJobState, String oldJobState, Date changeTime, String operation, Long tasktype_id, Long billtype_id, Long userId) {
        DynamicObject stateChangeDynObj = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChangeDynObj.set("jobid", taskId);
        stateChangeDynObj.set("newjobstate", newJobState);
        stateChangeDynObj.set("oldjobstate", oldJobState);
        stateChangeDynObj.set("changetime", changeTime);
        stateChangeDynObj.set("operatorid_id", RequestContext.get().getCurrUserId());
        stateChangeDynObj.set("allocatedpersonid_id", userId);
        stateChangeDynObj.set("operation", operation);

        stateChangeDynObj.set("tasktype_id", tasktype_id);
        stateChangeDynObj.set("billtype_id", billtype_id);
        return stateChangeDynObj;
    }

    /**
     * 删除任务的加急关联记录
     *
     * @param jobId 任务ID
     */
    private static void deletePriorityLog(List<Long> jobId) {
        // Reads the ids of priority-change records whose job is one of the given tasks and deletes
        // them by primary key; nothing is deleted when the query returns no rows.
        QFilter fjobId = new QFilter("job","in",jobId);
        DynamicObjectCollection col = QueryServiceHelper.query("ssc.deletePriorityLog",
                "task_prioritychangerecord", "id,job", fjobId.toArray(), null);
        if(col!=null && col.size()>0){
            Object[] pks = new Object[col.size()];
            int i = 0;
            for(DynamicObject obj:col){
                pks[i++] = obj.getLong("id");
            }
            BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("task_prioritychangerecord"), pks);
        }
    }

    /**
     * 分配任务
     *
     * @param disTaskDynaList 分配的任务
     */
    private static void addTaskCommon(DynamicObject[] disTaskDynaList) {
        // Hands all assigned tasks to TaskWorkFlowUtil together with a localized label loaded from
        // the resource key UserWorkLoadFormPlugin_5.
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(disTaskDynaList,
                ResManager.loadKDString("一级审批", "UserWorkLoadFormPlugin_5", "ssc-task-formplugin", new Object[0]));
    }
}
