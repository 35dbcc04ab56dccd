/*
 * Feeds the outcome of a shared-service audit task into credit scoring. It gets deduction rule ids
 * from a workflow variable map, either directly as a JSON list under "subscorerule" or through
 * withdrawal ids under "withdrawalids". With those ids it either calls the fi/fircm ICreditService
 * to deduct points or log a zero-point change, or it rebuilds the per-node credit summary stored
 * as a workflow variable on the process instance. updateWfVariableByTaskId merges the current
 * task's result with earlier history tasks that share its assignid, found by raw SQL on the ssc
 * route, and then replaces that node's entry. The class also reads task, history-task and
 * credit-file rows, and returns a user's score, rank and level as JSON.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fircm.dto.ApproveTaskResult;
import kd.bos.ext.fircm.dto.WorkFlowNodeCreditRecordDto;
import kd.bos.ext.fircm.enums.WorkFlowAuditTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.CreditModifySourceEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.workflow.dto.CreditPointDTO;

import org.apache.commons.lang3.StringUtils;

public class TaskCreditHelper {

    private static final Log log = LogFactory.getLog(TaskCreditHelper.class);

    /**
     * The two key values updateWfVariableByTaskId acts on; with any other key it returns without
     * touching the workflow.
     */
    private static final String BAR_PASS = "bar_pass";

    private static final String BAR_NOT_PASS = "bd_nopass";

    /**
     * History tasks in state '3' under one assignid, joined to the break-rule records that
     * saveBreakRuleRecord writes; a task with two saved rules yields two rows.
     */
    private static final String QUERY_SQL_PASS = "SELECT a.fid,a.fsubject,b.fsubscorerule FROM t_tk_taskhistory a,t_tk_crebreakrulerecord b WHERE a.fstate='3' AND a.fid=b.fhistaskid AND a.fassignid=?";

    /**
     * History tasks in state '4' under one assignid, linked by source task id through the unpass
     * table to the withdrawal that carries the deduction rule; each matching withdrawal gives one
     * row.
     */
    private static final String QUERY_SQL_NOT_PASS = "SELECT a.fid,a.fsubject,c.fsubscorerule FROM t_tk_taskhistory a,t_tk_withdrawal_unpass b,t_tk_withdrawal c WHERE a.fstate='4' AND a.fsourcetaskid=b.ftask AND b.fwithdrawal = c.fid AND a.fassignid=?";

    /**
     * Rebuilds the credit summary variable for the workflow node behind taskInfo's assignment.
     * taskInfo must carry subject, assignid and id, as getTaskInfo selects, and assignid must
     * parse as a long. The result list holds the current task's entry first, if it has rules, then
     * pass history rows, then not-pass history rows.
     */
    public static void updateWfVariableByTaskId(String key, Map<String, String> map,
                                                 DynamicObject taskInfo) {

        boolean supportBar = StringUtils.equals(BAR_PASS, key) || StringUtils.equals(BAR_NOT_PASS, key);
        if (!supportBar) {
            return;
        }

        String currentTaskSubject = taskInfo.getString("subject");
        String assignId = taskInfo.getString("assignid");
        long sscTaskId = taskInfo.getLong("id");
        List<ApproveTaskResult> approveTaskResultList = new ArrayList<>();
        // Adds nothing when the map yields no rule ids, so the current task contributes zero or
        // one entry.
        addCurrentTaskApproveResult(key, map, approveTaskResultList, currentTaskSubject, sscTaskId);
        // 同一任务多条历史任务 也要插入多条记录;
        loadApproveResultFromHisTask(assignId, approveTaskResultList, key);
        // The workflow history task supplies the process instance id that holds the variable, plus
        // the node key and name that identify this node's entry in it.
        DynamicObject wfHiTaskInst = WorkFlowCreditHelper.getWfHiTaskInst(Long.parseLong(assignId));
        Long hisInstId = wfHiTaskInst.getLong("processinstanceid");
        String flowCSSInfoStr = WorkFlowCreditHelper.getWfVariable(hisInstId);
        List<WorkFlowNodeCreditRecordDto> flowCSSInfoList = buildWfNodeCreditRecordDtoList(approveTaskResultList,
                wfHiTaskInst.getString("taskdefinitionkey"), wfHiTaskInst.getString("name"), flowCSSInfoStr);

        // A non-empty merged list is written back as JSON. An empty list clears an existing
        // variable to "" so no stale entry for this node survives. If both the list and the stored
        // value are empty, nothing is written.
        if (CollectionUtils.isNotEmpty(flowCSSInfoList)) {
            WorkFlowCreditHelper.updateWfVariable(hisInstId, SerializationUtils.toJsonString(flowCSSInfoList));
        } else if (StringUtils.isNotEmpty(flowCSSInfoStr)) {
            WorkFlowCreditHelper.updateWfVariable(hisInstId, "");
        }
    }

    /**
     * Builds at most one ApproveTaskResult for the current task. bar_pass gives APPROVE with rules
     * from the subscorerule JSON, and bd_nopass gives REJECT with rules found through withdrawals;
     * an empty rule list returns before the add.
     */
    private static void addCurrentTaskApproveResult(String key, Map<String, String> map,
                                             List<ApproveTaskResult> approveTaskResultList,
                                             String currentTaskSubject, long sscTaskId) {
        switch (key){
            case BAR_PASS:
                List<Long> subScoreRuleIdList = getFlawedSubScoreRule(map);
                if (CollectionUtils.isEmpty(subScoreRuleIdList)) {
                    return;
                }

                String passDescription = String.format(ResManager.loadKDString("审批通过但有违规，任务主题为：%s",
                        "TaskCreditHelper_0", "ssc-task-business"), currentTaskSubject);
                approveTaskResultList.add(new ApproveTaskResult(subScoreRuleIdList,
                        WorkFlowAuditTypeEnum.APPROVE.getCode(), passDescription, sscTaskId));
                break;
            case BAR_NOT_PASS:
                List<Long> subScoreRuleByWithdrawal = getSubScoreRuleByWithdrawal(map);
                if (CollectionUtils.isEmpty(subScoreRuleByWithdrawal)) {
                    return;
                }

                String notPassDescription = String.format(ResManager.loadKDString("审批不通过，任务主题为：%s。",
                        "TaskCreditHelper_1", "ssc-task-business"), currentTaskSubject);
                approveTaskResultList.add(new ApproveTaskResult(subScoreRuleByWithdrawal,
                        WorkFlowAuditTypeEnum.REJECT.getCode(), notPassDescription,
                        sscTaskId));
                break;
            default:
                break;
        }
    }

    /**
     * Starts from the stored JSON list, or a new list when none is stored, drops every entry whose
     * node id equals flowNodeId, then appends the fresh entry. Example: stored [A, B] with current
     * node B and results gives [A, B'], and with no results gives [A]. Entries of other nodes pass
     * through unchanged.
     */
    private static List<WorkFlowNodeCreditRecordDto> buildWfNodeCreditRecordDtoList
            (List<ApproveTaskResult> approveTaskResultList, String flowNodeId, String flowNodeName,
                    String flowCSSInfoStr) {
        WorkFlowNodeCreditRecordDto nowNodeCSSInfoDto = null;
        if (CollectionUtils.isNotEmpty(approveTaskResultList)) {
            nowNodeCSSInfoDto = new WorkFlowNodeCreditRecordDto(flowNodeId, //任务定义key
                    flowNodeName, approveTaskResultList);
        }

        List<WorkFlowNodeCreditRecordDto> flowCSSInfoList = StringUtils.isEmpty(flowCSSInfoStr) ?
                new ArrayList<>(1) :
                SerializationUtils.fromJsonStringToList(flowCSSInfoStr, WorkFlowNodeCreditRecordDto.class);

        // 移除当前节点原有的积分汇总值
        flowCSSInfoList.removeIf(item -> item.getFlowNodeId().equals(flowNodeId));
        if (nowNodeCSSInfoDto != null) {
            flowCSSInfoList.add(nowNodeCSSInfoDto);
        }
        return flowCSSInfoList;
    }

    /**
     * Pass rows are added before not-pass rows, so the list follows query order, not task time.
     */
    private static void loadApproveResultFromHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList,
                                                     String key) {
        queryPassHisTask(assignId, approveTaskResultList, key);
        queryNotPassHisTask(assignId, approveTaskResultList, key);
    }

    /**
     * 审批通过但有违规
     * 查询规则, 有规则则扣分, 没有规则直接返回
     */
    public static void passedButFlawed(Map<String, String> map, long historyTaskId) {
        List<Long> subScoreRuleIdList = getFlawedSubScoreRule(map);
        if (CollectionUtils.isEmpty(subScoreRuleIdList)) {
            return;
        }

        String description = ResManager.loadKDString("审批通过但有违规", "TaskCreditHelper_2", "ssc-task-business");
        // Deducts against the history task under the default SSCAUDIT source; unlike
        // approvalFailed, having no rules means no call to fircm at all.
        dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIdList);
    }

    /**
     * A missing or empty "subscorerule" entry gives a new empty list, which every caller treats as
     * nothing to deduct or record.
     */
    private static List<Long> getFlawedSubScoreRule(Map<String, String> map) {
        String subScoreRuleIdsJson = map.get("subscorerule");
        if (StringUtils.isEmpty(subScoreRuleIdsJson)) {
            return new ArrayList<>(); // 没有扣分则直接返回,不调用扣分接口
        }
        return SerializationUtils.fromJsonStringToList(subScoreRuleIdsJson, Long.class);
    }

    /**
     * 审批不通过
     * 1. 通过撤回单据
     * 2. 撤回单据查找关联的积分规则
     * 3. 根据积分规则扣除积分
     * 4. 没有关联的积分规则: 插入一条得分为0的日志记录
     */
    public static void approvalFailed(Map<String, String> map, long historyTaskId) {
        List<Long> subScoreRuleIds = getSubScoreRuleByWithdrawal(map);
        if (CollectionUtils.isEmpty(subScoreRuleIds)) {
            // With no rules the user still gets a zero-point log entry for the rejection.
            dispatch2FircmInsert0Log(historyTaskId);
            return;
        }

        String description = ResManager.loadKDString("审批不通过", "TaskCreditHelper_3", "ssc-task-business");
        dispatch2FircmDeductPoint(description, historyTaskId, subScoreRuleIds);
    }

    /**
     * Two-step lookup: "withdrawalids" is parsed as a JSON array of longs, and the enabled
     * withdrawals among them supply their rule ids. A missing entry, an empty array or withdrawals
     * without a rule all end as an empty list.
     */
    private static List<Long> getSubScoreRuleByWithdrawal(Map<String, String> map) {
        String withdrawalIdsJson = map.get("withdrawalids");

        if (StringUtils.isEmpty(withdrawalIdsJson)) {
            return new ArrayList<>();
        }

        List<Long> withdrawalIds = SerializationUtils.fromJsonStringToList(withdrawalIdsJson, Long.class);
        if (CollectionUtils.isEmpty(withdrawalIds)) {
            return new ArrayList<>();
        }
        return getSubScoreRuleIdsByWithdrawalIds(withdrawalIds);
    }

    public static void dispatch2FircmDeductPoint(String description, long historyTaskId, List<Long> subScoreRuleIds) {
        dispatch2FircmDeductPoint(description, historyTaskId,
                subScoreRuleIds, CreditModifySourceEnum.SSCAUDIT.getValue());
    }

    /**
     * Builds the DTO from the history task, asks fircm which user the credit applies to, and sends
     * the rule ids with the DTO as JSON for deduction. The DTO user starts as the task creator and
     * is replaced only when the service returns a non-null id. A user id of -1 is logged and stops
     * before any deduction. Exceptions from the service calls and serialization are logged and
     * saved through ExceptionPlatformUtil instead of thrown, but the history task lookup runs
     * before the try, so its failures still reach the caller.
     */
    public static void dispatch2FircmDeductPoint(String description, long historyTaskId,
                                                 List<Long> subScoreRuleIds, String modifySource) {

        DynamicObject hisTaskDyn = getHisTaskDyn(historyTaskId);
        CreditPointDTO dto = buildCreditPointDTO(hisTaskDyn);

        try {

            Long userId = (Long) DispatchServiceHelper.invokeBizService("fi", "fircm",
                    "ICreditService", "getCreditArgAppObj",
                    new Object[]{dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userId).ifPresent(id -> dto.setUserId(id));

            if (dto.getUserId() == -1) {
                log.error(String.format("dispatch2FircmDeductPoint error, billType:{%s}, billNo:{%s}",
                        dto.getBillNumber(), dto.getBillNo()));
                return;
            }

            String creditPointDTOStr = SerializationUtils.toJsonString(dto);
            log.info(String.format("dispatch2FircmDeductPoint, creditPointDTO:%s, subScoreRuleIds:%s, description:%s",
                    dto, subScoreRuleIds, description));

            DispatchServiceHelper.invokeBizService("fi", "fircm",
                    "ICreditService", "deductCreditPoints",
                    new Object[]{subScoreRuleIds, modifySource, creditPointDTOStr, description});
        } catch (Exception e) {
            log.error(String.format("deductCreditPoints error, msg:%s", ExceptionUtil.getStackTrace(e)));
            ExceptionPlatformUtil.saveErrorInfo(TaskCreditHelper.class.getName(),
                    "dispatch2FircmDeductPoint", dto.toString(), e);
        }

    }

    /**
     * Resolves the user the same way as dispatch2FircmDeductPoint, then asks fircm to insert a
     * zero-point credit change log under the SSCAUDIT source, with a description built from the
     * task subject. Service failures are logged and saved, not thrown.
     */
    private static void dispatch2FircmInsert0Log(long historyTaskId) {
        DynamicObject hisTaskDyn = getHisTaskDyn(historyTaskId);
        CreditPointDTO dto = buildCreditPointDTO(hisTaskDyn);
        try {
            Long userId = (Long) DispatchServiceHelper.invokeBizService("fi", "fircm",
                    "ICreditService", "getCreditArgAppObj",
                    new Object[]{dto.getBillNumber(), dto.getBillId()});
            Optional.ofNullable(userId).ifPresent(id -> dto.setUserId(id));

            if (dto.getUserId() == -1) {
                log.error(String.format("dispatch2FircmInsert0Log error, billType:{%s}, billNo:{%s}",
                        dto.getBillNumber(), dto.getBillNo()));
                return;
            }

            String description = String.format(ResManager.loadKDString("共享审核不通过，任务主题为：%1$s。", "TaskCreditHelper_4", "ssc-task-business"),
                    hisTaskDyn.getString("subject"));
            log.info(String.format("dispatch2FircmInsert0Log, creditPointDTO:%s, description:%s", dto, description));

            String creditPointDTOStr = SerializationUtils.toJsonString(dto);

            DispatchServiceHelper.invokeBizService("fi", "fircm",
                    "ICreditService", "insertCreditModLogOfZero",
                    new Object[]{creditPointDTOStr, CreditModifySourceEnum.SSCAUDIT.getValue(), description});

        } catch (Exception e) {
            log.error(String.format("insertCreditModLogOfZero error, msg:%s", ExceptionUtil.getStackTrace(e)));
            ExceptionPlatformUtil.saveErrorInfo(TaskCreditHelper.class.getName(),
                    "insertCreditModLogOfZero", e);
        }
    }

    /**
     * Saves one task_crebreakrulerecord per rule id in "subscorerule", each tying the history task
     * to a rule; QUERY_SQL_PASS reads these records back when updateWfVariableByTaskId rebuilds
     * the workflow variable. Repeated ids in the JSON produce repeated records, and an empty list
     * saves nothing.
     */
    public static void saveBreakRuleRecord(Long historyTaskId, Map<String, String> map) {
        List<Long> flawedSubScoreRule = getFlawedSubScoreRule(map);

        if (CollectionUtils.isEmpty(flawedSubScoreRule)) {
            return;
        }

        List<DynamicObject> breakRecords = new ArrayList<>(10);
        for (Long subScoreRuleId : flawedSubScoreRule) {
            DynamicObject breakRule = BusinessDataServiceHelper.newDynamicObject("task_crebreakrulerecord");
            breakRule.set("histaskid", historyTaskId);
            breakRule.set("subscorerule", subScoreRuleId);
            breakRecords.add(breakRule);
        }

        if (breakRecords.size() > 0) {
            SaveServiceHelper.save(breakRecords.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Reads the rule id of each enabled withdrawal in ids. A rule id of 0 is skipped, and a rule
     * shared by several withdrawals is kept once per withdrawal.
     */
    private static List<Long> getSubScoreRuleIdsByWithdrawalIds(List<Long> ids) {
        List<Long> subScoreRuleIds = new ArrayList<>();
        String algoKey = "kd.ssc.task.common.TaskApprevalUtil#getSubScoreRuleIdsByWithdrawalIds";
        QFilter idFil = new QFilter("id", "in", ids);
        QFilter enableFil = new QFilter("enable", "=", '1');
        try (DataSet resultDS = QueryServiceHelper.queryDataSet(algoKey, "task_withdrawal", "subscorerule.id",
                new QFilter[]{idFil, enableFil}, null)) {
            for (Row row : resultDS) {
                Long id = row.getLong("subscorerule.id");
                if (id == 0L) {
                    continue;
                }
                subScoreRuleIds.add(id);
            }
        }
        return subScoreRuleIds;
    }

    /**
     * Copies fields from a row selected by getHisTaskDyn. The creator becomes the default user id,
     * which the dispatch methods may overwrite with the id fircm returns.
     */
    private static CreditPointDTO buildCreditPointDTO(DynamicObject historyTask) {
        CreditPointDTO dto = new CreditPointDTO();
        dto.setBillId(historyTask.getString("billid"));
        dto.setBillNo(historyTask.getString("billnumber"));
        dto.setBillNumber(historyTask.getString("billtype.bindbill.number"));
        dto.setUserId(historyTask.getLong("creator.id"));
        dto.setHisTaskId(historyTask.getLong("id"));
        return dto;
    }

    /**
     * 获取积分管理需要的历史任务数据
     * @param historyTaskId 历史任务id
     */
    public static DynamicObject getHisTaskDyn(Long historyTaskId) {
        String entityName = "task_taskhistory";
        String selectFields = "id, sourcetaskid, tasktypeid.id, creator.id, billtype.id, billid, " +
                "billtype.bindbill.number, billnumber, subject,assignid";
        QFilter idFilter = new QFilter("id", "=", historyTaskId);

        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
    }

    /**
     * 获取积分管理需要的共享任务数据
     */
    public static DynamicObject getTaskInfo(long taskId) {
        QFilter idFilter = new QFilter("id", "=", taskId);
        return QueryServiceHelper.queryOne("task_task", "id,assignid,subject", new QFilter[]{idFilter});
    }

    /**
     * 获取用户的信用分、排名（按信用分从高到低）和信用等级，json；用户无信用档案时为null
     *
     * @param params userid 用户id
     */
    public static String getCreditLevelByUserId(Map<String, Object> params) {
        DynamicObject creditFile = getCreditFile(params);
        if (creditFile == null) {
            return null;
        }
        java.math.BigDecimal creditValue = creditFile.getBigDecimal("creditvalue");
        // 排名为信用分高于该用户的档案数加一
        QFilter[] rankFilters = new QFilter[]{new QFilter("status", "!=", "D"), new QFilter("creditvalue", ">", creditValue)};
        // Ties share a rank. Example: scores 90, 85, 85 and 70 give both 85s rank 2 and the 70
        // rank 4. Files with status D are not counted.
        int rank = QueryServiceHelper.query("task_creditfiles", "id", rankFilters).size() + 1;
        Map<String, Object> result = new java.util.LinkedHashMap<>(4);
        result.put("creditValue", creditValue);
        result.put("rank", rank);
        result.put("creditLevel", creditFile.getString("creditlevel.number"));
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 获取渲染信用等级看板的用户数据：信用分、信用等级及其分值区间，json；用户无信用档案时为null
     *
     * @param params userid 用户id
     */
    public static String getCreditInfoByUserId(Map<String, Object> params) {
        DynamicObject creditFile = getCreditFile(params);
        if (creditFile == null) {
            return null;
        }
        Map<String, Object> result = new java.util.LinkedHashMap<>(4);
        result.put("creditValue", creditFile.getBigDecimal("creditvalue"));
        result.put("creditLevel", creditFile.getString("creditlevel.name"));
        result.put("minValue", creditFile.getBigDecimal("creditlevel.minvalue"));
        result.put("maxValue", creditFile.getBigDecimal("creditlevel.maxvalue"));
        return SerializationUtils.toJsonString(result);
    }

    /**
     * params must hold userid as a value whose string form parses as a long, or
     * NumberFormatException is thrown. Files with status D are excluded.
     */
    private static DynamicObject getCreditFile(Map<String, Object> params) {
        long userId = Long.parseLong(String.valueOf(params.get("userid")));
        QFilter[] filters = new QFilter[]{new QFilter("user", "=", userId), new QFilter("status", "!=", "D")};
        return QueryServiceHelper.queryOne("task_creditfiles",
                "creditvalue,creditlevel.number,creditlevel.name,creditlevel.minvalue,creditlevel.maxvalue", filters);
    }

    /**
     * 查询审批不通过的历史任务
     */
    private static void queryNotPassHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        String algoKey = TaskCreditHelper.class + ".queryNotPassHisTask()";
        String querySql = QUERY_SQL_NOT_PASS;

        // assignId is the only bind parameter of the SQL; an empty result adds nothing.
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), querySql, new Object[]{assignId})) {
            if (dataSet.isEmpty()) {
                return;
            }
            for (Row row : dataSet) {
                String subject = row.getString("fsubject");
                Long subScoreRuleId = row.getLong("fsubscorerule");
                long taskId = row.getLong("fid");
                String description = String.format(StringUtils.equals(BAR_PASS, key) ?
                                ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "ssc-task-business")
                                : ResManager.loadKDString("审批不通过，任务主题为：%s。", "TaskCreditHelper_1", "ssc-task-business")
                        , subject);
                ApproveTaskResult approveTaskResult = new ApproveTaskResult(Collections.singletonList(subScoreRuleId),
                        WorkFlowAuditTypeEnum.REJECT.getCode(),
                        description, taskId);
                approveTaskResultList.add(approveTaskResult);
            }
        }
    }

    /**
     * Mirrors queryNotPassHisTask over break-rule records, but gives each row an APPROVE result.
     */
    private static void queryPassHisTask(String assignId, List<ApproveTaskResult> approveTaskResultList, String key) {
        String algoKey = TaskCreditHelper.class + ".queryNotPassHisTask()";
        String querySql = QUERY_SQL_PASS;

        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), querySql, new Object[]{assignId})) {
            if (dataSet.isEmpty()) {
                return;
            }
            for (Row row : dataSet) {
                String subject = row.getString("fsubject");
                Long subScoreRuleId = row.getLong("fsubscorerule");
                long taskId = row.getLong("fid");
                String description = String.format(StringUtils.equals(BAR_PASS, key) ?
                                ResManager.loadKDString("审批通过但有违规，任务主题为：%s", "TaskCreditHelper_0", "ssc-task-business")
                                : ResManager.loadKDString("审批不通过，任务主题为：%s。", "TaskCreditHelper_1", "ssc-task-business")
                        , subject);
                ApproveTaskResult approveTaskResult = new ApproveTaskResult(Collections.singletonList(subScoreRuleId),
                        WorkFlowAuditTypeEnum.APPROVE.getCode(),
                        description, taskId);
                approveTaskResultList.add(approveTaskResult);
            }
        }
    }

}
