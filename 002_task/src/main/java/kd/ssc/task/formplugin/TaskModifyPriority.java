/*
 * Changes the priority level of shared-service tasks and reports the outcome on a form view. The
 * public entry points check the chosen tasks against a target level, then hand the accepted ids to
 * a shared routine. That routine writes the new level to each task, recalculates remaining time
 * for tasks whose bill configuration defines a timeliness for that level, and publishes an update
 * event per shared-service center. Tasks without such a timeliness keep the new level but are
 * reported as failures. Accepted tasks then get one state-change record each, and
 * taskModifyPriorityAction turns a precomputed result map into a tip, error, dialog or success
 * notice.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.common.workcalendar.CalRemainingTime;

/**
 * 任务修改优先级工具类
 */
public class TaskModifyPriority {



    /**
     * @param taskListInfo  任务信息列表
     * @param targetLevelId 目标优先级
     * @param view          当前页面
     * @param downAdjust    允许降低优先级的调整标识
     */
    @Deprecated
    public void modifyPriorityNew(List<Map<String, Object>> taskListInfo, Long targetLevelId, IFormView view, String downAdjust) {

        // Rejection messages collected here are later joined into one summary dialog by
        // taskModifyPriority; stateChangeList holds the rows for updateStateChange.
        List<String> resultList = new ArrayList<>(10);
        List<Map<String, Object>> stateChangeList = new ArrayList<>(10);
        List<Long> successTask = new ArrayList<>(10);
        // Keyed by task id, so several input rows for one task merge into one entry; every field
        // except the candidate set takes its value from the last such row.
        Map<Long, Map<String, Object>> finalData = new HashMap<>(10);
        Map<Long, Object> downAdjustMap = new HashMap<>(8);

        for (Map<String, Object> map : taskListInfo) {
            Long taskId = Long.valueOf(String.valueOf(map.get("taskId")));
            Map<String, Object> detailMap = finalData.get(taskId);
            if (detailMap == null) {
                detailMap = new HashMap<>(4);
            }
            //构建数据
            detailMap.put("billTypeId", Long.valueOf(String.valueOf(map.get("billTypeId"))));
            detailMap.put("taskTypeId", Long.valueOf(String.valueOf(map.get("taskTypeId"))));
            detailMap.put("level", Integer.parseInt(String.valueOf(map.get("level"))));
            detailMap.put("subject", String.valueOf(map.get("subject")));
            detailMap.put("taskId", Long.valueOf(String.valueOf(map.get("taskId"))));

            @SuppressWarnings("unchecked")
            Set<Long> canSelectList = (Set<Long>) detailMap.get("canSelectPriority");
            if (canSelectList == null) {
                canSelectList = new HashSet<>();
            }
            canSelectList.add(Long.valueOf(String.valueOf(map.get("priority"))));
            detailMap.put("canSelectPriority", canSelectList);
            finalData.put(taskId, detailMap);

            // Only the last row's flag per task is kept.
            downAdjustMap.put(taskId, map.get("downAdjust"));
        }

        // Resolves the target level's numeric priority; the checks below treat a smaller number as
        // a higher priority.
        DynamicObject taskLevel = QueryServiceHelper.queryOne("task_tasklevel", "priority", new QFilter[]{
                new QFilter("id", QCP.equals, targetLevelId)});
        // With no level found nothing is saved and no state change is recorded.
        if (taskLevel == null) {
            view.showTipNotification(ResManager.loadKDString("任务优先级未找到。",
                    "TaskModifyPriority_6", "ssc-task-formplugin"));
            return;
        }
        for (Entry<Long, Map<String, Object>> task : finalData.entrySet()) {
            Map<String, Object> detail = task.getValue();
            Set<Long> canSelectPriority = (Set<Long>) detail.get("canSelectPriority");
            // The target id must be one of the candidate priority ids gathered for this task.
            if (!canSelectPriority.contains(targetLevelId)) {
                resultList.add(String.format(ResManager.loadKDString("%s：任务没有配置目标优先级。",
                        "TaskModifyPriority_7", "ssc-task-formplugin"), detail.get("subject")));
                continue;
            }
            int currLevel = (int) detail.get("level");
            int targetLevel = taskLevel.getInt("priority");

            //判断有没有降低调整的权限
            Object downAdjustStr = downAdjustMap.get(task.getKey());

            // A larger target number lowers the priority, e.g. current 1 and target 3, which is
            // only allowed when this task's flag text contains the downAdjust marker; current 3
            // and target 1 raises it and passes.
            if (currLevel < targetLevel && (Objects.isNull(downAdjustStr) || !downAdjustStr.toString().contains(downAdjust))) {
                resultList.add(String.format(ResManager.loadKDString("%s：任务优先级高于目标优先级，不允许修改为低优先级。",
                        "TaskModifyPriority_5", "ssc-task-formplugin"), detail.get("subject")));
                continue;
            }

            if (currLevel == targetLevel) {
                resultList.add(String.format(ResManager.loadKDString("%s：任务已是目标优先级。",
                        "TaskModifyPriority_8", "ssc-task-formplugin"), detail.get("subject")));
                continue;
            }
            Map<String, Object> paraMap = new HashMap<>(4);
            paraMap.put("selectedRowId", task.getKey());
            paraMap.put("billTypeId", detail.get("billTypeId"));
            paraMap.put("taskTypeId", detail.get("taskTypeId"));
            // Only tasks that pass every check are saved and get a state-change row.
            successTask.add(task.getKey());
            stateChangeList.add(paraMap);
        }
        // The number of distinct tasks is passed as the total, so the summary's success count is
        // that number minus all rejection and timeliness messages.
        taskModifyPriority(successTask, targetLevelId, view, resultList, finalData.size());

        // A null operator means the logged-in user is recorded.
        updateStateChange(stateChangeList, null);
    }

    /**
     * 修改优先级
     *
     * @param selectedRowIds 任务id
     * @param taskLevelId    任务优先级
     */
    @Deprecated
    public void modifyPriority(List<Long> selectedRowIds, Long taskLevelId, IFormView view) {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Long> workedIds = new ArrayList<Long>();
        Map<String, Object> paraMap = null;
        for (Long selectedRowId : selectedRowIds) {
            paraMap = new HashMap<String, Object>();
            // The target level is queried again on every pass, though its priority number is the
            // same for the whole loop.
            DynamicObject selectedRowInfo = getTaskLevelInfoById(taskLevelId);
            Integer selectedPriority = (Integer) selectedRowInfo.get("priority");
            DynamicObject selectedRowData = getDataTasklist(selectedRowId);
            // Ids with no task row are skipped without a message, yet they still count in the
            // total passed below.
            if (selectedRowData == null) {
                continue;
            }
            Long oldTaskLevelId = Long.valueOf(selectedRowData.get("tasklevelid") + "");

            Long billTypeId = Long.valueOf(selectedRowData.get("billtype") + "");

            DynamicObject taskLevelInfo = getTaskLevelInfoById(oldTaskLevelId);
            Integer oldTaskPriority = (Integer) taskLevelInfo.get("priority");
            paraMap.put("selectedRowId", selectedRowId);
            paraMap.put("billTypeId", billTypeId);
            // The task type id goes into the taskTypeId slot, which updateStateChange writes
            // to the "tasktype" field.
            paraMap.put("taskTypeId", Long.valueOf(selectedRowData.get("tasktypeid") + ""));
            // Only raising is accepted: target 1 against old 3 passes, while target 3 against old
            // 1, or equal levels, fail.
            if (selectedPriority < oldTaskPriority) {
                workedIds.add(selectedRowId);
                list.add(paraMap);
            } else {
                view.showTipNotification(ResManager.loadKDString("只能提高任务的优先级。",
                        "TaskModifyPriority_0", "ssc-task-formplugin"));
                // One task that would not be raised ends the whole call, so tasks accepted in
                // earlier passes are not saved either.
                return;
            }

        }
        if (workedIds.isEmpty()) {
            return;
        }
        // No rejection messages are carried in, so the summary dialog appears only when a
        // timeliness check fails.
        taskModifyPriority(workedIds, taskLevelId, view, new ArrayList<>(), selectedRowIds.size());
        updateStateChange(list, null);
    }

    //更新到任务状态变更表
    public void updateStateChange(List<Map<String, Object>> list, Long currentPersonId) {
        // All records written by one call share this timestamp and one operator.
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        Long operatorid = RequestContext.get().getCurrUserId();
        // A null or zero person id falls back to the logged-in user.
        if (currentPersonId != null && currentPersonId != 0L)
            operatorid = currentPersonId;
        for (Map<String, Object> customParams : list) {
            DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
            Long id = Long.valueOf(customParams.get("selectedRowId") + "");
            Long billTypeId = Long.valueOf(customParams.get("billTypeId") + "");
            Long taskTypeId = Long.valueOf(customParams.get("taskTypeId") + "");
            stateChangeInfo.set("operatorid", operatorid);
            // Every row is tagged with operation code "22"; jobid holds the task id.
            stateChangeInfo.set("operation", "22");
            stateChangeInfo.set("changetime", changetime);
            stateChangeInfo.set("jobid", id);
            stateChangeInfo.set("tasktype", taskTypeId);
            stateChangeInfo.set("billtype", billTypeId);
            // Each record is saved in its own call, so a failure partway leaves the earlier
            // records stored.
            SaveServiceHelper.save(new DynamicObject[]{stateChangeInfo});
        }
    }

    private DynamicObject getTaskLevelInfoById(Long taskLevelId) {
        QFilter idFilter = new QFilter("id", QCP.equals, taskLevelId);
        DynamicObjectCollection coll = QueryServiceHelper.query(this.getClass().getName(),
                "task_tasklevel", "*", idFilter.toArray(), null);
        // The caller expects the level id to exist; an empty result makes get(0) throw.
        return coll.get(0);
    }

    /**
     * Loads the tasks, stores the new level, recalculates remaining time and syncs, then reports.
     * It shows a summary dialog when validateFailedMsg already holds messages or timeliness fails,
     * and a two-second success notice otherwise; validateFailedMsg is appended to in place.
     */
    private void taskModifyPriority(List<Long> workedIds, Long taskLevelId, IFormView view, List<String> validateFailedMsg, int totalCount) {
        List<Long> jobIds = new ArrayList<>();
        QFilter idFilter = new QFilter("id", QCP.in, workedIds);
        // The extra fields are read later: tasktypeid.id by recordAndCal, sscid.id and
        // qualityjudge by taskSyncDataByPriority.
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
                "id, sscid.id, tasktypeid.qualityjudge, tasktypeid.id, tasklevelid", idFilter.toArray());
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                task.set("tasklevelid", taskLevelId);
            }
            // The level is saved before the timeliness check, so tasks whose new level has no
            // timeliness keep that level and are only reported.
            SaveServiceHelper.save(taskDos);
            recordAndCal(taskDos, taskLevelId, jobIds);

            //同步任务数据变更
            taskSyncDataByPriority(Arrays.asList(taskDos));
        }

        boolean successFlag = true;
        // recordAndCal fills jobIds with the tasks whose new level has no timeliness; their
        // subjects are queried to build the messages.
        if (jobIds.size() > 0) {
            successFlag = false;
            QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, jobIds)};
            DynamicObjectCollection col = QueryServiceHelper.query(this.getClass().getName() + "taskModifyPriority",
                    "task_task", "id,subject", filters, null);
            for (DynamicObject obj : col) {
                validateFailedMsg.add(String.format(ResManager.loadKDString("%s：计算剩余时间失败，请检查业务单据优先级配置",
                        "TaskModifyPriority_3", "ssc-task-formplugin"), obj.getString("subject")));
            }
        }

        if (validateFailedMsg.size() > 0) {
            //存在失败的, 只弹出汇总提示, 不再提示成功.
            successFlag = false;
            int failedCount = validateFailedMsg.size();
            // Example: totalCount 5 with one rejection message and one timeliness message gives
            // failedCount 2 and successCount 3.
            int successCount = totalCount - failedCount;
            String messageTitle = String.format(ResManager.loadKDString("%1$s条任务修改成功，%2$s条任务修改优先级或计算剩余时间失败。",
                    "TaskModifyPriority_1", "ssc-task-formplugin"), successCount, failedCount);

            String messageContent = StringUtils.join(validateFailedMsg.toArray(), "\r\n");
            view.showMessage(messageTitle, messageContent, MessageTypes.Default);
        }

        if (successFlag) {
            view.showSuccessNotification(
                    ResManager.loadKDString("任务优先级修改成功。",
                            "TaskModifyPriority_4", "ssc-task-formplugin"), 2000);
        }
    }

    /**
     * Splits tasks by whether the new level has a timeliness configured; failing ids are appended
     * to the caller's list, and only passing ids go to CalRemainingTime.
     */
    private void recordAndCal(DynamicObject[] taskDos, long taskLevelId, List<Long> failJobIdList) {
        // 有的任务优先级没有配置时效
        List<Long> passJobIdList = new ArrayList<>(8);
        for (DynamicObject task : taskDos) {
            Long jobId = task.getLong("id");
            Long taskTypeId = task.getLong("tasktypeid.id");
            //判断优先级定义有没有时效
            boolean checkTimeliness = checkTimeliness(jobId, taskLevelId, taskTypeId);
            if (checkTimeliness) {
                passJobIdList.add(jobId);
            } else {
                failJobIdList.add(jobId);
            }
        }

        CalRemainingTime cal = new CalRemainingTime();
        if (CollectionUtils.isNotEmpty(passJobIdList)) {
            cal.calRemainingTime(passJobIdList, "2");
        }
    }

    /**
     * Runs two queries: the first finds the bill-type child configuration id linked to the task
     * for its task type, the second looks in that child's level entries for the priority equal to
     * taskLevelId. The result is true only when such an entry carries a non-null timeliness.
     */
    private boolean checkTimeliness(Long jobId, Long taskLevelId, Long taskTypeId) {
        QFilter fjobId = new QFilter("id", QCP.equals, jobId);
        QFilter taskTypeFilter = new QFilter("billtype.entryentity.tasktype", QCP.equals, taskTypeId);
        QFilter[] filter = {fjobId, taskTypeFilter};
        BigDecimal taskduration = null;
        DataSet dataSet2 = null;
        DataSet dataSet1 = null;
        try {
            String selectField = "id,tasklevelid.id,resttime,billtype.entryentity.childpkid";
            dataSet2 = QueryServiceHelper.queryDataSet("ssc.getCalculateJob", "task_task", selectField, filter, null);
            // Stays -1 when the first query returns no row; with several rows the last one wins.
            long childpkid = -1;
            for (Row row : dataSet2) {
                childpkid = row.getLong("billtype.entryentity.childpkid");
            }
            QFilter fchildid = new QFilter("id", QCP.equals, childpkid);
            QFilter ftaskLevelId = new QFilter("entryentitylevel.priority", QCP.equals, taskLevelId);
            String selectField1 = "id,entryentitylevel.priority,entryentitylevel.timeliness";
            dataSet1 = QueryServiceHelper.queryDataSet("ssc.getCreateRule", "task_taskbill_child", selectField1, new QFilter[]{fchildid, ftaskLevelId}, null);

            // With several matching entries the last row's timeliness decides.
            for (Row row : dataSet1) {
                taskduration = row.getBigDecimal("entryentitylevel.timeliness");
            }

            if (null != taskduration) {
                return true;
            } else {
                return false;
            }
        } finally {

            // Both data sets are closed in finally, even when a query throws.
            if (dataSet1 != null)
                dataSet1.close();
            if (dataSet2 != null)
                dataSet2.close();

        }
    }

    /**
     * Returns null when no task has that id; modifyPriority uses this to skip such ids.
     */
    private DynamicObject getDataTasklist(Long pkid) {
        return QueryServiceHelper.queryOne("task_task",
                "tasklevelid,billtype,tasktypeid",
                new QFilter("id", QCP.equals, pkid).toArray());
    }

    /**
     * 调整优先级后，按共享中心同步任务数据（质检任务除外）
     */
    private void taskSyncDataByPriority(List<DynamicObject> taskList) {
        if (CollectionUtils.isEmpty(taskList)) {
            return;
        }
        Map<Long, List<Long>> taskIdMap = new HashMap<>(8);

        for (DynamicObject disTask : taskList) {
            String taskProperty = disTask.getString("tasktypeid.qualityjudge");
            // Quality-check tasks are left out of the sync.
            if (TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskProperty)) {
                continue;
            }

            Long sscId = disTask.getLong("sscid.id");
            Long taskId = disTask.getLong("id");
            // Groups task ids by shared-service center so that one event goes out per center.
            if (taskIdMap.containsKey(sscId)) {
                List<Long> taskIdList = taskIdMap.get(sscId);
                taskIdList.add(taskId);
                continue;
            }
            List<Long> taskIdList = new ArrayList<>();
            taskIdList.add(taskId);
            taskIdMap.put(sscId, taskIdList);
        }

        if (taskIdMap.size() != 0) {
            Iterator<Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, List<Long>> entry = iterator.next();
                Long sscId = entry.getKey();
                List<Long> taskIdList = entry.getValue();
                // Publishes one UPDATE event for task_task per center, carrying all of that
                // center's task ids.
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE, sscId, taskIdList);
            }
        }
    }

    /**
     * 根据选中的任务id列表匹配的优先级修改任务优先级
     */
    public void taskModifyPriority(List<Long> successIdList, Long taskLevelId) {
        // Performs the same save, recalculation and sync as the private overload but without a
        // view. Timeliness failures are collected and then dropped, so the caller gets no feedback
        // and those tasks keep the new level.
        QFilter idFilter = new QFilter("id", QCP.in, successIdList);
        DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
                "id, sscid.id, tasktypeid.qualityjudge, tasktypeid.id, tasklevelid", idFilter.toArray());
        if (taskDos != null && taskDos.length > 0) {
            for (DynamicObject task : taskDos) {
                task.set("tasklevelid", taskLevelId);
            }
            SaveServiceHelper.save(taskDos);
            //根据优先级任务设置计算剩余时间, 并将任务id放到剩余时间计算时效失败的id列表中
            List<Long> failJobIdList = new ArrayList<>();
            recordAndCal(taskDos, taskLevelId, failJobIdList);

            //同步任务数据变更
            taskSyncDataByPriority(Arrays.asList(taskDos));
        }
    }

    /**
     * 根据修改优先级的结果给出提示
     */
    public static void taskModifyPriorityAction(IFormView formView, Map<String, Object> resultMap, int totalTaskCount) {
        //为空时，不弹窗
        if (resultMap == null || resultMap.size() == 0) {
            return;
        }
        // Any success value other than "false", including a missing one, ends in the success
        // notice at the bottom.
        String success = (String) resultMap.get("success");
        List<Long> successIdList = (List<Long>) resultMap.get("successIdList");
        if ("false".equals(success)) {
            String msg = (String) resultMap.get("msg");
            String msgType = (String) resultMap.get("msgType");
            // A missing msgType is shown like a warning; a msgType other than WARN, ERROR or POP
            // shows nothing.
            if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                formView.showTipNotification(msg);
            } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                formView.showErrorNotification(msg);
            } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                //弹窗处理
                int totalSuccessCount = 0;
                if (CollectionUtils.isNotEmpty(successIdList)) {
                    totalSuccessCount = successIdList.size();
                }

                // In POP mode msg is parsed by the helper into the dialog's detail text.
                StringBuilder errorMsg = TaskApproveFailureHelper.getErrorMsgByJson(msg);
                String digest = ResManager.loadKDString("共%1$s条任务，优先级修改成功%2$s条，失败%3$s条。",
                        "TaskModifyPriority_9", "ssc-task-formplugin");
                // Example: 10 tasks with 7 ids in successIdList gives 10 total, 7 succeeded and 3
                // failed.
                digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);

                Map<Integer, String> btnNameMaps = new HashMap<>(8);
                btnNameMaps.put(MessageBoxResult.OK.getValue(), ResManager.loadKDString("我知道了",
                        "TaskModifyPriority_10", "ssc-task-formplugin"));
                //弹窗提示
                formView.showConfirm(digest, errorMsg.toString(), MessageBoxOptions.OK,
                        ConfirmTypes.Default, null, btnNameMaps);
            }
            // Returns so that a failed result never also shows the success notice.
            return;
        }

        formView.showSuccessNotification(ResManager.loadKDString("任务优先级修改成功。",
                "TaskModifyPriority_4", "ssc-task-formplugin"), 2000);
    }

}
