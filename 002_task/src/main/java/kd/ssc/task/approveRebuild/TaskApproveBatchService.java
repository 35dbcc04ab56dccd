/*
 * Runs task-approval actions (complete, terminate, query by bill, delete, change priority) over a
 * batch by handing each item map to a CoreTaskApproveCheckWrapper that wraps a
 * CoreTaskApproveSyncWrapper, and folds the per-item result maps into one batch result. Each
 * list-based method reads the items from the "list" key and catches exceptions one item at a time,
 * so one bad item does not stop the rest. Any item whose "success" is the string "false" turns the
 * whole batch into an SSC_2001 warning, which still carries the ids that did succeed. Complete,
 * terminate and delete then hand the ids they collected, grouped by sscId, to a
 * TaskApproveSuccessHelper sync call after the result map is built.
 */
package kd.ssc.task.approveRebuild;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.approveRebuild.CallSourceEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.task.approveRebuild.core.CoreTaskApprove;
import kd.ssc.task.approveRebuild.core.CoreTaskApproveCheckWrapper;
import kd.ssc.task.approveRebuild.core.CoreTaskApproveSyncWrapper;
import kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;

/**
 * <p>描述 任务审批操作-批量处理</p>
 */
public class TaskApproveBatchService {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(TaskApproveBatchService.class);


    /**
     * 完成任务-批量处理
     * 任务完成返回历史任务Id
     */
    public Map<String, Object> doTaskApproveByComplete(Map<String, Object> paramMap) {
        // A new wrapper chain is built on every call, so no approval state is kept between
        // batches.
        CoreTaskApprove coreTaskApprove = new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());

        // The unchecked cast expects "list" to hold maps. A null or empty list returns SSC_1001 at
        // once, before any item is touched or any sync runs.
        List<Map<String, Object>> list = (List<Map<String, Object>>) paramMap.get("list");
        if (CollectionUtils.isEmpty(list)) {
            return TaskApproveFailureHelper.getFailureResult("SSC_1001", ResManager.loadKDString("请求参数list为空", "TaskApproveBatchService_1", "ssc-task-mservice"));
        }

        // isSuccess only turns false on an explicit "false" result. An item whose "success" is
        // null or any other string adds no id and no message, and leaves the batch counted as
        // successful.
        boolean isSuccess = true;
        List<Long> hisTaskIdList = new ArrayList<>();
        List<Map<String, Object>> msgMapList = new ArrayList<>();
        // These map each sscId to the task ids and history task ids of the items that succeeded.
        // They feed the to-history sync after the loop.
        Map<Long, List<Long>> taskIdMap = new HashMap<>(8);
        Map<Long, List<Long>> hisTaskIdMap = new HashMap<>(8);
        for (Map<String, Object> itemParamMap : list) {
            // The cast assumes taskId is stored as a Long. Another numeric type in the map would
            // throw ClassCastException here, outside the try block, and abort the whole batch.
            Long taskId = (Long) itemParamMap.get("taskId");
            // 处理调用来源参数
            if (!paramMap.containsKey("callSource")) {
                // The check is made on the outer paramMap but the write goes into the item map. So
                // whenever the outer map lacks "callSource", each item's own callSource value is
                // overwritten with SSC_INDEPENDENT.
                itemParamMap.put("callSource", CallSourceEnum.SSC_INDEPENDENT.getValue());
            }

            Map<String, Object> itemResultMap;
            // Any exception from the core call is turned into an SSC_1002 failure map, so the item
            // is reported as "false" and the loop goes on to the next item.
            try {
                itemResultMap = coreTaskApprove.taskApproveByComplete(itemParamMap);
            } catch (Exception e) {
                // 记录异常日志
                String errorInfo = String.format(ResManager.loadKDString("任务完成失败，taskId：%1$s。", "TaskApproveBatchService_2", "ssc-task-mservice"), taskId);
                log.error(errorInfo, e);
                // 封装返回信息
                itemResultMap = TaskApproveFailureHelper.getFailureResult("SSC_1002", ResManager.loadKDString("任务完成失败", "TaskApproveBatchService_3", "ssc-task-mservice"));
            }

            String itemSuccess = (String) itemResultMap.get("success");
            if ("true".equals(itemSuccess)) {
                Map<String, Object> data = (Map<String, Object>) itemResultMap.get("data");
                // A success with empty or missing data adds nothing to hisTaskIdList or to the
                // sync maps.
                if (!CollectionUtils.isEmpty(data)) {
                    Long hisTaskId = (Long) data.get("hisTaskId");
                    hisTaskIdList.add(hisTaskId);
                    //记录任务id以便 后面接口做数据同步
                    Long sscId = (Long) itemParamMap.get("sscId");
                    // The same sscId is used as the key in both maps, keeping each task id and its
                    // history id under one service centre for the sync.
                    TaskApproveSuccessHelper.updateTaskIdMap(taskIdMap, sscId, taskId);
                    TaskApproveSuccessHelper.updateTaskIdMap(hisTaskIdMap, sscId, hisTaskId);
                }
            } else if ("false".equals(itemSuccess)) {
                // Example: items taskId 1 and 2 succeed with hisTaskId 101 and 102, and taskId 3
                // returns "false". The result is SSC_2001 with hisTaskIdList [101, 102] and a
                // message JSON holding one entry, for taskId 3.
                isSuccess = false;
                Map<String, Object> msgMap = new HashMap<>();
                msgMap.put("taskId", taskId);
                msgMap.put("errCode", itemResultMap.get("errCode"));
                msgMap.put("msg", itemResultMap.get("msg"));
                msgMap.put("msgType", itemResultMap.get("msgType"));
                msgMapList.add(msgMap);
            }
        }

        // 处理返回结果
        Map<String, Object> resultMap;
        // Both branches return hisTaskIdList, so on a partial failure the caller still learns
        // which tasks moved to history.
        if (isSuccess) {
            Map<String, Object> data = new HashMap<>();
            data.put("hisTaskIdList", hisTaskIdList);
            resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("hisTaskIdList", hisTaskIdList);
            // The per-item messages are serialised with fastjson into one JSON string, which
            // becomes the msg of the batch failure.
            String msgJson = JSONObject.toJSONString(msgMapList);
            resultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", msgJson, MsgTypeEnum.WARN, data);
        }

        // 同步转历史的任务数据
        TaskApproveSuccessHelper.taskSyncDataByToHistory(taskIdMap, hisTaskIdMap);

        // The to-history sync has already run by now, using only the items that succeeded,
        // whatever the value of isSuccess.
        return resultMap;
    }

    /**
     * 终止任务-批量处理
     * 任务终止返回历史任务Id
     */
    public Map<String, Object> doTaskApproveByTerminate(Map<String, Object> paramMap) {
        // Follows the same flow as doTaskApproveByComplete, but calls taskApproveByTerminate and
        // logs with the terminate message keys.
        CoreTaskApprove coreTaskApprove = new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());

        List<Map<String, Object>> list = (List<Map<String, Object>>) paramMap.get("list");
        if (CollectionUtils.isEmpty(list)) {
            return TaskApproveFailureHelper.getFailureResult("SSC_1001", ResManager.loadKDString("请求参数list为空", "TaskApproveBatchService_1", "ssc-task-mservice"));
        }

        boolean isSuccess = true;
        List<Long> hisTaskIdList = new ArrayList<>();
        List<Map<String, Object>> msgMapList = new ArrayList<>();
        Map<Long, List<Long>> taskIdMap = new HashMap<>(8);
        Map<Long, List<Long>> hisTaskIdMap = new HashMap<>(8);
        for (Map<String, Object> itemParamMap : list) {
            Long taskId = (Long) itemParamMap.get("taskId");
            // 处理调用来源参数
            if (!paramMap.containsKey("callSource")) {
                itemParamMap.put("callSource", CallSourceEnum.SSC_INDEPENDENT.getValue());
            }

            Map<String, Object> itemResultMap;
            try {
                // Failures are caught per item as in the complete flow, so one terminated task
                // throwing does not roll back or skip the others.
                itemResultMap = coreTaskApprove.taskApproveByTerminate(itemParamMap);
            } catch (Exception e) {
                // 记录异常日志
                String errorInfo = String.format(ResManager.loadKDString("任务终止失败，taskId：%1$s。", "TaskApproveBatchService_8", "ssc-task-mservice"), taskId);
                log.error(errorInfo, e);
                // 封装返回信息
                itemResultMap = TaskApproveFailureHelper.getFailureResult("SSC_1002", ResManager.loadKDString("任务终止失败", "TaskApproveBatchService_9", "ssc-task-mservice"));
            }

            // Only items with non-empty data are collected for the batch result and for the
            // to-history sync.
            String itemSuccess = (String) itemResultMap.get("success");
            if ("true".equals(itemSuccess)) {
                Map<String, Object> data = (Map<String, Object>) itemResultMap.get("data");
                if (!CollectionUtils.isEmpty(data)) {
                    Long hisTaskId = (Long) data.get("hisTaskId");
                    hisTaskIdList.add(hisTaskId);
                    //记录任务id以便 后面接口做数据同步
                    Long sscId = (Long) itemParamMap.get("sscId");
                    TaskApproveSuccessHelper.updateTaskIdMap(taskIdMap, sscId, taskId);
                    TaskApproveSuccessHelper.updateTaskIdMap(hisTaskIdMap, sscId, hisTaskId);
                }
            } else if ("false".equals(itemSuccess)) {
                isSuccess = false;
                Map<String, Object> msgMap = new HashMap<>();
                msgMap.put("taskId", taskId);
                msgMap.put("errCode", itemResultMap.get("errCode"));
                msgMap.put("msg", itemResultMap.get("msg"));
                msgMap.put("msgType", itemResultMap.get("msgType"));
                msgMapList.add(msgMap);
            }
        }

        // 处理返回结果
        Map<String, Object> resultMap;
        // A partial failure still returns SSC_2001 with the history ids of the tasks that were
        // terminated.
        if (isSuccess) {
            Map<String, Object> data = new HashMap<>();
            data.put("hisTaskIdList", hisTaskIdList);
            resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("hisTaskIdList", hisTaskIdList);
            String msgJson = JSONObject.toJSONString(msgMapList);
            resultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", msgJson, MsgTypeEnum.WARN, data);
        }

        // 同步转历史的任务数据
        TaskApproveSuccessHelper.taskSyncDataByToHistory(taskIdMap, hisTaskIdMap);

        return resultMap;
    }

    /**
     * 根据单据id查询任务-批量处理
     */
    public Map<String, Object> doTaskQueryByBillId(Map<String, Object> paramMap) {
        // Querying needs no callSource default and runs no sync afterwards. Items are keyed by
        // billId instead of taskId.
        CoreTaskApprove coreTaskApprove = new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());

        List<Map<String, Object>> list = (List<Map<String, Object>>) paramMap.get("list");
        if (CollectionUtils.isEmpty(list)) {
            return TaskApproveFailureHelper.getFailureResult("SSC_1001", ResManager.loadKDString("请求参数list为空", "TaskApproveBatchService_1", "ssc-task-mservice"));
        }

        boolean isSuccess = true;
        List<Map<String, Object>> billTaskMapList = new ArrayList<>();
        List<Map<String, Object>> msgMapList = new ArrayList<>();
        for (Map<String, Object> itemParamMap : list) {
            // The cast expects billId to be a Long. It is read before the try block, so the wrong
            // type aborts the batch.
            Long billId = (Long) itemParamMap.get("billId");

            Map<String, Object> itemResultMap;
            try {
                itemResultMap = coreTaskApprove.taskQueryByBillId(itemParamMap);
            } catch (Exception e) {
                // 记录异常日志
                String errorInfo = String.format(ResManager.loadKDString("任务查询失败，billId：%1$s。", "TaskApproveBatchService_4", "ssc-task-mservice"), billId);
                log.error(errorInfo, e);
                // 封装返回信息
                itemResultMap = TaskApproveFailureHelper.getFailureResult("SSC_1002", ResManager.loadKDString("任务查询失败", "TaskApproveBatchService_5", "ssc-task-mservice"));
            }

            String itemSuccess = (String) itemResultMap.get("success");
            if ("true".equals(itemSuccess)) {
                Map<String, Object> data = (Map<String, Object>) itemResultMap.get("data");
                // Each bill with non-empty data gets one entry that pairs its billId with the
                // taskList returned for it, even if that taskList is null.
                if (!CollectionUtils.isEmpty(data)) {
                    List<Map<String, Object>> taskList = (List<Map<String, Object>>) data.get("taskList");
                    Map<String, Object> billTaskMap = new HashMap<>();
                    billTaskMap.put("billId", billId);
                    billTaskMap.put("taskList", taskList);
                    billTaskMapList.add(billTaskMap);
                }
            } else if ("false".equals(itemSuccess)) {
                isSuccess = false;
                Map<String, Object> msgMap = new HashMap<>();
                msgMap.put("billId", billId);
                msgMap.put("errCode", itemResultMap.get("errCode"));
                msgMap.put("msg", itemResultMap.get("msg"));
                msgMap.put("msgType", itemResultMap.get("msgType"));
                msgMapList.add(msgMap);
            }
        }

        // 处理返回结果
        Map<String, Object> resultMap;
        // Output order follows the input order of the successful bills. A bill whose query failed
        // appears only in the message JSON.
        if (isSuccess) {
            Map<String, Object> data = new HashMap<>();
            data.put("billTaskMapList", billTaskMapList);
            resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("billTaskMapList", billTaskMapList);
            String msgJson = JSONObject.toJSONString(msgMapList);
            resultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", msgJson, MsgTypeEnum.WARN, data);
        }

        // No sync step follows, since a query changes no task data.
        return resultMap;
    }

    /**
     * 根据任务id删除任务-批量处理
     */
    public Map<String, Object> doTaskDeleteByTaskId(Map<String, Object> paramMap) {
        // Builds the same wrapper chain as the other batch methods. The delete path adds a
        // pre-query and a notification around the core call.
        CoreTaskApprove coreTaskApprove = new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());

        List<Map<String, Object>> list = (List<Map<String, Object>>) paramMap.get("list");
        if (CollectionUtils.isEmpty(list)) {
            return TaskApproveFailureHelper.getFailureResult("SSC_1001", ResManager.loadKDString("请求参数list为空", "TaskApproveBatchService_1", "ssc-task-mservice"));
        }

        boolean isSuccess = true;
        // Holds the ids of the tasks that were deleted. Unlike the complete flow, a delete counts
        // as success without needing any data map.
        List<Long> taskIdList = new ArrayList<>();
        List<Map<String, Object>> msgMapList = new ArrayList<>();
        Map<Long, List<Long>> taskIdMap = new HashMap<>(8);
        for (Map<String, Object> itemParamMap : list) {
            Long taskId = (Long) itemParamMap.get("taskId");
            // 处理调用来源参数
            if (!paramMap.containsKey("callSource")) {
                itemParamMap.put("callSource", CallSourceEnum.SSC_INDEPENDENT.getValue());
            }

            Map<String, Object> itemResultMap;
            try {

                // 删除前先查询任务信息，供发送任务删除消息使用
                QFilter idFilter = new QFilter("id", "=", taskId);
                // The task row has to be read before the delete, because afterwards it no longer
                // exists to supply the fields for the person-change notification.
                String selectFields = "id, sscid, billlongid, billtype.bindbill.number, personid.id, pooltype, state, source, sourcetype, tasktypeid.qualityjudge";
                // If the pre-query throws, the delete is never attempted and the item is reported
                // as SSC_1002.
                DynamicObject taskInfoDo = QueryServiceHelper.queryOne("task_task", selectFields, new QFilter[]{idFilter});

                // 先删除任务，再发送消息
                itemResultMap = coreTaskApprove.taskDeleteByTaskId(itemParamMap);

                // 发送任务删除消息
                if ("true".equals(itemResultMap.get("success"))) {
                    // The notification has its own try block. Without it, a notify failure would
                    // reach the outer catch and replace a successful delete result with SSC_1002,
                    // even though the task was already removed.
                    try {
                        // The pre-queried row is sent with DELETE only when the core delete
                        // returned the string "true".
                        SscEventDistributor.personChangeNotify(taskInfoDo, PersonChangeTypeEnum.DELETE);
                    } catch (Exception notifyEx) {
                        log.error("personChangeNotify error, taskId: " + taskId, notifyEx);
                    }
                }
            } catch (Exception e) {
                // 记录异常日志
                String errorInfo = String.format(ResManager.loadKDString("任务删除失败，taskId：%1$s。", "TaskApproveBatchService_6", "ssc-task-mservice"), taskId);
                log.error(errorInfo, e);
                // 封装返回信息
                itemResultMap = TaskApproveFailureHelper.getFailureResult("SSC_1002", ResManager.loadKDString("任务删除失败", "TaskApproveBatchService_7", "ssc-task-mservice"));
            }

            String itemSuccess = (String) itemResultMap.get("success");
            // A task still counts as deleted here even if its notification failed, since that
            // error was only logged.
            if ("true".equals(itemSuccess)) {
                taskIdList.add(taskId);
                //记录任务id以便 后面接口做数据同步
                Long sscId = (Long) itemParamMap.get("sscId");
                TaskApproveSuccessHelper.updateTaskIdMap(taskIdMap, sscId, taskId);
            } else if ("false".equals(itemSuccess)) {
                isSuccess = false;
                Map<String, Object> msgMap = new HashMap<>();
                msgMap.put("taskId", taskId);
                msgMap.put("errCode", itemResultMap.get("errCode"));
                msgMap.put("msg", itemResultMap.get("msg"));
                msgMap.put("msgType", itemResultMap.get("msgType"));
                msgMapList.add(msgMap);
            }
        }

        // 处理返回结果
        Map<String, Object> resultMap;
        // The result is built before the delete sync runs, so an exception thrown by the sync
        // propagates after the deletes are done.
        if (isSuccess) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskIdList", taskIdList);
            resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("taskIdList", taskIdList);
            String msgJson = JSONObject.toJSONString(msgMapList);
            resultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", msgJson, MsgTypeEnum.WARN, data);
        }

        // 同步已删除的任务数据
        TaskApproveSuccessHelper.taskSyncDataByDelete(taskIdMap);

        // The delete sync has run with only the task ids that succeeded, grouped by sscId.
        return resultMap;
    }

    /**
     * 批量修改任务优先级
     */
    public Map<String, Object> doTaskModifyPriority(Map<String, Object> paramMap) {
        // Unlike the other methods, this one passes the whole paramMap to one batch call, with no
        // "list" check and no per-item loop.
        CoreTaskApprove coreTaskApprove = new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());

        Map<String, Object> resultMap;

        try {
            // The core batch call builds the result itself. Per-item outcomes are not added up
            // here.
            resultMap = coreTaskApprove.taskModifyPriorityByBatch(paramMap);
        } catch (Exception e) {
            // 记录异常日志
            String errorInfo = String.format(ResManager.loadKDString("任务修改优先级失败", "TaskApproveBatchService_10", "ssc-task-mservice"));
            // String.format is given no arguments here, so errorInfo is the localized text itself,
            // which is also reused as the failure message.
            log.error(errorInfo, e);
            // 封装返回信息
            resultMap = TaskApproveFailureHelper.getFailureResult("SSC_1002", errorInfo);
        }

        // Any exception becomes one SSC_1002 failure for the whole batch. No partial results are
        // returned.
        return resultMap;
    }


}
