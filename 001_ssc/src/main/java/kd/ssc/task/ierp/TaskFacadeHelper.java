/*
 * Builds an approval-history summary for one business bill. getApprovalRecord finds the most
 * recently completed history task of the bill, loads every history task sharing its bill and
 * assignment id, and serialises them as a JSON list of ApprovalRecordDTO. It wraps that list with
 * the bill id, the bound bill type, a completion flag and the source bill's type and id.
 * Completion is judged through the parallel-task route or the workflow-task route, chosen per
 * assignment. Missing history or an empty record list yields an empty map rather than an error.
 */
package kd.ssc.task.ierp;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.constant.DecisionItemEnum;
import kd.ssc.enums.Source;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.dto.ApprovalRecordDTO;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

/**
 * 审批记录查询
 */
public class TaskFacadeHelper {
    private static final Log log = LogFactory.getLog(TaskFacadeHelper.class);

    /**
     * Returns keys isCompleted, billId, billType, jsonString and, when the bill is found,
     * sourcebilltype and sourcebillid. A non-numeric billId throws NumberFormatException from the
     * completion check.
     */
    public static Map<String, Object> getApprovalRecord(String billId) {
        log.info("TaskFacadeHelper.billId=" + billId);
        //1.获取本单据的最新任务记录
        DynamicObject newestHistoryTask = getNewestHistoryTaskByBillId(billId);

        if (newestHistoryTask == null) {
            log.error("TaskFacadeHelper.newestHistoryTask is null");
            return new HashMap<>();
        }

        //2.查询所有历史任务记录
        DynamicObject[] allHistoryParTask = queryAllHistoryTask(newestHistoryTask);

        // A null array from queryAllHistoryTask (empty assignid) also ends here as an empty
        // string.
        String jsonString = buildApprovalJsonStr(allHistoryParTask);
        if (StringUtils.isEmpty(jsonString)) {
            log.error("TaskFacadeHelper.jsonString is empty");
            return new HashMap<>();
        }

        //3.构造map
        return buildApprovalMap(jsonString, newestHistoryTask, billId);
    }

    private static Map<String, Object> buildApprovalMap(String jsonString, DynamicObject newestHistoryTask, String billId) {
        Map<String, Object> approvalRecordMap = new HashMap<>();
        String sourceTaskId = newestHistoryTask.getString("sourceTaskId");
        DynamicObject billTypeDyn = newestHistoryTask.getDynamicObject("billtype");
        // The bill type record points at the bound bill entity, whose number names the entity
        // loaded in querySourceBillParam.
        String billType = billTypeDyn.getString("bindbill.number");
        String assignId = newestHistoryTask.getString("assignid");
        approvalRecordMap.put("isCompleted", isCompletedTask(billId, assignId, sourceTaskId));
        approvalRecordMap.put("billId", billId);
        approvalRecordMap.put("billType", billType);
        approvalRecordMap.put("jsonString", jsonString);
        Map<String, Object> sourceBillParam = querySourceBillParam(billId, billType);
        // Source bill fields are merged last and only when the bill exists, so callers must treat
        // those two keys as optional.
        approvalRecordMap.putAll(sourceBillParam);
        log.info("TaskFacadeHelper.approvalRecordMap=" + approvalRecordMap);
        return approvalRecordMap;
    }

    /**
     * 获取源单信息
     *
     * @param billId
     * @param billType
     * @return
     */
    private static Map<String, Object> querySourceBillParam(String billId, String billType) {
        Map<String, Object> paramMap = new HashMap<>(8);
        try {
            String selectProperties = "sourcebilltype,sourcebillid";
            // Any failure here, including a billId that is not a number, is logged and returns an
            // empty map, since both puts follow the load.
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(billType, selectProperties, new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))});
            if (dynObj == null) {
                return paramMap;
            }
            paramMap.put("sourcebilltype", dynObj.getString("sourcebilltype"));
            paramMap.put("sourcebillid", dynObj.getString("sourcebillid"));
        } catch (Exception e) {
            log.error("查询源单数据失败,billId:" + billId + ",billType:" + billType, e.getMessage(), e);
        }
        return paramMap;
    }

    /**
     * ParTaskAuditMsgUpdateUtil.isParTask picks the route from bill id and assignment id.
     * sourceTaskId and assignId must be numeric, because parse errors are not caught here.
     */
    private static boolean isCompletedTask(String billId, String assignId, String sourceTaskId) {
        boolean isParTask = ParTaskAuditMsgUpdateUtil.isParTask(Long.parseLong(billId), Long.parseLong(assignId));
        if (isParTask) {
            return isLastTaskFromParTask(Long.parseLong(sourceTaskId));
        }
        return isLastTaskFromMultiWf(Long.parseLong(sourceTaskId), billId);
    }


    /**
     * Rows become DTOs in the given order, which is newest completion first from getHistoryTasks.
     * A state or decision item that matches no enum leaves approvalResult or operationType unset
     * rather than failing.
     */
    private static String buildApprovalJsonStr(DynamicObject[] allHistoryTask) {
        if (allHistoryTask == null || allHistoryTask.length == 0) {
            return "";
        }

        List<ApprovalRecordDTO> approvalRecordDTOList = new ArrayList<>(8);

        for (DynamicObject historyTask : allHistoryTask) {
            ApprovalRecordDTO dto = new ApprovalRecordDTO();
            String personId = historyTask.getString("personid.id");
            dto.setPersonId(personId);
            String personName = historyTask.getString("personid.name");
            dto.setPersonName(personName);
            String personNumber = historyTask.getString("personid.number");
            dto.setPersonNumber(personNumber);
            String userName = historyTask.getString("personid.username");
            dto.setUserName(userName);

            String state = historyTask.getString("state");
            TaskStateEnum taskStateEnum = TaskStateEnum.getTaskState(state);
            // 审批结果：取任务状态名称
            Optional.ofNullable(taskStateEnum).ifPresent(taskState -> dto.setApprovalResult(taskState.getName()));
            String taskType = historyTask.getString("tasktypeid.name");
            dto.setTaskType(taskType);

            Date approvalDate = historyTask.getDate("completetime");
            dto.setApprovalDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(approvalDate));

            String approvalMessage = historyTask.getString("apprevalmessage");
            dto.setApprovalMessage(approvalMessage);

            String decisionValue = historyTask.getString("decisionvalue");
            dto.setDecisionValue(decisionValue);

            String unpassreasondesc = historyTask.getString("unpassreasondesc");
            dto.setFailedReason(unpassreasondesc);

            String decisionitem = historyTask.getString("decisionitem");
            DecisionItemEnum decisionItemEnum = DecisionItemEnum.getDecisionItem(decisionitem);

            // 操作类型：取决策项名称
            Optional.ofNullable(decisionItemEnum).ifPresent(itemEnum -> dto.setOperationType(itemEnum.getName()));

            String historyTaskId = historyTask.getString("id");
            dto.setHistoryTaskId(historyTaskId);

            approvalRecordDTOList.add(dto);
        }
        return JSON.toJSONString(approvalRecordDTOList);
    }

    /**
     * Returns null when the newest task has no assignid, which buildApprovalJsonStr turns into an
     * empty string.
     */
    private static DynamicObject[] queryAllHistoryTask(DynamicObject newestHistoryTask) {
        String assignId = newestHistoryTask.getString("assignid");

        if (StringUtils.isEmpty(assignId)) {
            log.error("TaskFacadeHelper.assignId is empty");
            return null;
        }

        String billId = newestHistoryTask.getString("billid");

        //查询某个分配下，所有历史任务记录
        return getHistoryTasks(assignId, billId);
    }

    private static DynamicObject[] getHistoryTasks(String assignId, String billId) {
        // Only rows whose qualitysamplelibrary is 0 are kept, both here and in
        // getNewestHistoryTaskByBillId, so the two queries see the same set.
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", "=", 0);
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter assignIdFilter = new QFilter("assignId", "=", assignId);
        String selectFields = "id,personid.id,personid.name,personid.number,personid.username,state,tasktypeid.name,"
                + "completetime,apprevalmessage,decisionvalue,unpassreasondesc,decisionitem";
        // Newest completion first, which is the order the JSON list keeps.
        String orderBy = "completetime desc";
        return BusinessDataServiceHelper.load("task_taskhistory", selectFields,
                new QFilter[]{billIdFilter, assignIdFilter, filterQualityCheckTask}, orderBy);
    }

    public static DynamicObject getNewestHistoryTaskByBillId(String billId) {
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", "=", 0);
        QFilter qFilter = new QFilter("billid", "=", billId + "");
        //assignid 用于判断是不是并行任务
        String selectProps = "id,sourcetaskid,assignid,billtype,billid";
        String orderBy = "completetime desc";
        // Loads at most one row; with the descending sort it is the most recently completed
        // history task of the bill, or null when none exists.
        DynamicObject[] historyTasks = BusinessDataServiceHelper.load("task_taskhistory", selectProps,
                new QFilter[]{qFilter, filterQualityCheckTask}, orderBy, 1);

        if (historyTasks == null || historyTasks.length == 0) {
            return null;
        }
        return historyTasks[0];
    }

    /**
     * True when no other task_task row exists for the bill, or when none of them came from
     * workflow; one other workflow-sourced task gives false. Example: the bill has task 10 (the
     * given one) and task 11 from workflow, so the result is false.
     */
    public static boolean isLastTaskFromMultiWf(long taskId, String billId) {
        String selecField = "id,source";
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "!=", taskId);
        qFilters[1] = new QFilter("billid", "=", billId);
        DynamicObjectCollection qryResults = QueryServiceHelper.query("task_task", selecField, qFilters);
        if (qryResults == null || qryResults.isEmpty()) {
            return true;
        } else {
            for (DynamicObject dyo : qryResults) {
                String source = dyo.getString("source");
                // source is read as a string, so the enum value is turned into a string before
                // comparing.
                if (String.valueOf(Source.WorkFlow.getValue()).equals(source)) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * Resolves the parallel-task instance of the task and its flow definition, then reads the
     * instance status. FAILED counts as finished and REPULSE as not finished; any other status is
     * finished only when all nodes of the instance are complete. Any exception, such as a missing
     * instance record, is logged and yields false.
     */
    public static boolean isLastTaskFromParTask(long taskId) {
        boolean isLastTask = false;
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        ParTaskFlowInstService parTaskFlowInstService = new ParTaskFlowInstServiceImpl();
        try {
            long instId = parTaskNodeService.getInstIdByTaskId(taskId);
            long flowDefId = parTaskFlowInstService.getFlowIdWithInsId(instId);
            DynamicObject taskInstDo = BusinessDataServiceHelper.loadSingle(Long.valueOf(instId), "task_partaskinst", "id,ptstatus");
            int status = taskInstDo.getInt("ptstatus");
            if (FlowInstEnum.FAILED.getValue() == status) {
                isLastTask = true;
            } else if (FlowInstEnum.REPULSE.getValue() == status) {
                isLastTask = false;
            } else {
                isLastTask = parTaskNodeService.isAllNodeComplete(flowDefId, instId);
            }
        } catch (Exception e) {
            log.error("TaskFacadeHelper.isLastTaskFromParTask error: " + e.getMessage(), e);
        }
        return isLastTask;
    }
}
