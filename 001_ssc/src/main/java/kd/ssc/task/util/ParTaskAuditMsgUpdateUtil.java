/*
 * Keeps task instance node rows (task_partaskinstnode) in step with task events and turns them
 * into approval record items. The update methods load the affected nodes, set handler, state,
 * message and deal date, and save them. A return also cancels the instance's other processing
 * nodes and completes the workflow message in one transaction. The read side first checks that
 * nodes exist for the bill and workflow and resolves the hide-user setting through the instance's
 * sscid. It then turns non-terminated nodes into AuditRecordDTOs, and those into a header item
 * plus one item per node, returned in a map with a success flag.
 */
package kd.ssc.task.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.task.dto.AuditRecordDTO;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;

public class ParTaskAuditMsgUpdateUtil {
    private static final Log log = LogFactory.getLog(ParTaskAuditMsgUpdateUtil.class);
    /**
     * Keys of the result map that iniResult creates and the private modifyWfAuditMsg fills: a
     * Boolean success flag and the list of approval record items.
     */
    private static final String CALL_SUCCEED = "callSucceed";
    private static final String CALL_RESULT = "callResult";
    /**
     * Avatar path given to a record item when the user's avatar path is blank.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    /**
     * Passes INPROCESS for the instance nodes of all given tasks and saves them in one batch
     * first, then refreshes each task's workflow message.
     */
    public static void updateNodeInfoAfterDist(DynamicObject[] distTask) {
        batchUpdateNodeInfo(distTask, AuditStateEnum.INPROCESS);
        Arrays.stream(distTask).forEach(s -> {
            TaskWorkFlowUtil.updateWfMsg(s, false);
        });
    }

    /**
     * Indexes tasks by primary key, loads every node whose taskid is among those keys with the
     * full field list, lets ParTaskNodeServiceImpl apply the matching task and state, and saves
     * all changed nodes together. Null entries are skipped, and a later task with the same key
     * replaces an earlier one.
     */
    private static void batchUpdateNodeInfo(DynamicObject[] distTask, AuditStateEnum state) {
        if (distTask == null || distTask.length == 0) {
            return;
        }
        int iniLength = distTask.length;
        Map<Long, DynamicObject> distTaskMap = new HashMap<>(iniLength);
        for (DynamicObject dyo : distTask) {
            if (dyo == null) {
                continue;
            }
            distTaskMap.put((Long) dyo.getPkValue(), dyo);
        }

        List<DynamicObject> nodeTaskList = new ArrayList<>(iniLength);
        Set<Long> idset = distTaskMap.keySet();
        QFilter qFilter = new QFilter("taskid", QCP.in, idset);
        DynamicObject[] nodeTasks = BusinessDataServiceHelper.load("task_partaskinstnode", getInstNodeSelectField(), new QFilter[]{qFilter});
        if (nodeTasks != null) {
            ParTaskNodeService service = new ParTaskNodeServiceImpl();
            for (DynamicObject node : nodeTasks) {
                Long taskId = node.getLong("taskid");
                DynamicObject task = distTaskMap.get(taskId);
                node = service.updateNodeInfo(node, task, state);
                nodeTaskList.add(node);
            }
        }
        // No save call is made when no node matched any task.
        if (nodeTaskList.size() > 0) {
            SaveServiceHelper.save(nodeTaskList.toArray(new DynamicObject[0]));
        }
    }

    public static void updateNodeInfoAfterDisTask(DynamicObject taskDynObj) {
        updateNodeInfoAfterDisTask(Collections.singletonList(taskDynObj));
    }

    /**
     * Builds the node changes through updateNodeInfoAfterDisTask_ and saves them only when at
     * least one node was changed.
     */
    public static void updateNodeInfoAfterDisTask(List<DynamicObject> taskDyos) {
        DynamicObject[] updateRecords = updateNodeInfoAfterDisTask_(taskDyos);
        if (updateRecords != null && updateRecords.length > 0) {
            SaveServiceHelper.save(updateRecords);
        }
    }

    /**
     * Returns the changed nodes unsaved, so a caller can save them together with other records;
     * the list overload above does the save itself.
     */
    public static DynamicObject[] updateNodeInfoAfterDisTask_(List<DynamicObject> taskDyos) {
        if (CollectionUtils.isEmpty(taskDyos)) {
            return new DynamicObject[0];
        }
        // 只处理建任务模式为"0"的单据；取不到该字段时也处理
        Map<Long, DynamicObject> taskDyos_ = taskDyos.stream().filter(p -> {
            try {
                return "0".equals(p.getString("billtype.createtaskmodel"));
            } catch (ORMDesignException e) {
                return true;
            }
        }).collect(Collectors.toMap(k -> (Long)k.getPkValue(), v -> v));
        if (taskDyos_.isEmpty()) {
            return new DynamicObject[0];
        }

        QFilter taskIdFil = new QFilter("taskid", QCP.in, taskDyos_.keySet());
        DynamicObject[] instNodes = BusinessDataServiceHelper.load("task_partaskinstnode", "taskid,personid,dealdate,taskstate", new QFilter[]{taskIdFil});
        // One timestamp is taken, so every node changed in this call gets the same dealdate.
        Date now = new Date();
        for (DynamicObject instNode : instNodes) {
            DynamicObject taskDyo = taskDyos_.get(instNode.getLong("taskid"));
            // The node takes the handler of its task; the nodes were loaded by these task ids, so
            // the lookup finds a task for each.
            instNode.set("personid", taskDyo.getLong("personid"));
            instNode.set("dealdate", now);
            instNode.set("taskstate", AuditStateEnum.INPROCESS.getState());
        }
        return instNodes;
    }

    /**
     * Writes the message, the given state and the current time onto every node of one task and
     * saves them; hisId is not read here.
     */
    public static void updateNodeInfoAfterApproval(Long taskid, Long hisId, String auditMsg, AuditStateEnum state) {
        DynamicObject[] nodeTasks = BusinessDataServiceHelper.load("task_partaskinstnode", "auditmsg,taskstate,dealdate", new QFilter[]{new QFilter("taskid", QCP.equals, taskid)});
        List<DynamicObject> updateNodes = new ArrayList<>(2);
        if (nodeTasks != null) {
            for (DynamicObject node : nodeTasks) {
                // The message is cut to its first 1020 characters, so a 1500-character message
                // keeps characters 0 to 1019 and a shorter one is kept whole.
                node.set("auditmsg", auditMsg.substring(0, auditMsg.length() > 1020 ? 1020 : auditMsg.length()));
                node.set("taskstate", state.getState());
                node.set("dealdate", new Date());
                updateNodes.add(node);
            }
        }
        if (updateNodes.size() > 0) {
            SaveServiceHelper.save(updateNodes.toArray(new DynamicObject[0]));
        }
    }

    @SdkDeprecated
    public static void updateNodeInfoAfterRtnBack(Long taskId, String auditMsg) {
        // Passes an empty map, so the attachment map given to the workflow message is null.
        updateNodeInfoAfterRtnBack(taskId, auditMsg, new HashMap<>(0));
    }

    /**
     * Does nothing for a null or non-positive task id. Otherwise it finds the task's instance and
     * loads that instance's nodes that are still in the processing state.
     */
    public static void updateNodeInfoAfterRtnBack(Long taskId, String auditMsg, Map<String, Object> paramMap) {
        if (taskId == null || taskId <= 0) {
            return;
        }
        ParTaskNodeService nodeService = new ParTaskNodeServiceImpl();
        long instId = nodeService.getInstIdByTaskId(taskId);

        QFilter instIdFilter = new QFilter("instantid", QCP.equals, instId);
        QFilter nodeStateFilter = new QFilter("state", QCP.equals, InstNodeEnum.PROCESSING.getValue());
        // 实例节点中，除了被退回的任务单，同一个实例中的其他任务单状态改为取消
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_partaskinstnode", "taskid,dealdate,taskstate,auditmsg", new QFilter[]{instIdFilter, nodeStateFilter});

        // Node saving and workflow message completion share one transaction. Any exception is
        // logged and marks the transaction for rollback instead of being rethrown, so callers see
        // no failure.
        try (TXHandle h = TX.required(ParTaskAuditMsgUpdateUtil.class + "updateNodeInfoAfterRtnBack")) {
            try {
                for (DynamicObject task : tasks) {
                    // Only the returned task's node gets the RETURN state and the message, cut to
                    // 1020 characters. Every other processing node of the instance is cancelled,
                    // and all of them get the current time.
                    if (taskId.equals(task.getLong("taskid"))) {
                        task.set("taskstate", AuditStateEnum.RETURN.getState());
                        task.set("auditmsg", auditMsg.substring(0, auditMsg.length() > 1020 ? 1020 : auditMsg.length()));
                    } else {
                        task.set("taskstate", AuditStateEnum.CANCEL.getState());
                    }
                    task.set("dealdate", new Date());
                }
                SaveServiceHelper.save(tasks);

                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "assignid,personid.id,tasktypeid.name");
                Long assignId = task.getLong("assignid");
                Long userId = task.getLong("personid.id");
                String subactivityName = task.getString("tasktypeid.name");
                if (StringUtils.isEmpty(subactivityName)) {
                    // A task type with no name falls back to a localized default activity name.
                    subactivityName = ResManager.loadKDString("一级审批", "CreateTaskByWorkflow_1", "ssc-task-common");
                }
                // 获取附件
                Map<Long, ILocaleString> attMap = paramMap != null ? (Map<Long, ILocaleString>) paramMap.get("attachment") : new HashMap<>(0);
                // When paramMap has no "attachment" entry, the map passed here is null; it is an
                // empty map only when paramMap itself is null.
                TaskWorkFlowUtil.completeWfMsg(taskId, assignId, userId, AuditStateEnum.RETURN.getValue(), auditMsg, subactivityName, attMap);
            } catch (Exception e) {
                log.error("updateNodeInfoAfterRtnBack: 更改节点审批信息异常：", e);
                h.markRollback();
            }
        }
    }

    /**
     * Full field list for loading nodes that are changed and saved whole, as in
     * batchUpdateNodeInfo.
     */
    private static String getInstNodeSelectField() {
        StringJoiner fields = new StringJoiner(",");
        fields.add("id");
        fields.add("instantid");
        fields.add("nodedefid");
        fields.add("taskid");
        fields.add("type");
        fields.add("state");
        fields.add("billid");
        fields.add("workflowid");
        fields.add("personid");
        fields.add("createdate");
        fields.add("dealdate");
        fields.add("auditmsg");
        fields.add("taskstate");
        return fields.toString();
    }

    /**
     * Returns an empty list when either id is null or no row matches. Otherwise it gives one DTO
     * per node of the bill and workflow that is not in the termination state, in the order
     * getOrderBy sets.
     */
    public static List<AuditRecordDTO> constructAuditRecord(Long billId, Long workflowId) throws Exception {
        List<AuditRecordDTO> auditRecords = new ArrayList<>(4);
        if (billId == null || workflowId == null) {
            return auditRecords;
        }

        List<QFilter> filters = getFilter(billId, workflowId);
        DynamicObjectCollection qryResults = QueryServiceHelper.query("task_partaskinstnode", getSelectField(), filters.toArray(new QFilter[0]), getOrderBy());
        if (qryResults == null || qryResults.isEmpty()) {
            return auditRecords;
        }

        for (DynamicObject dyo : qryResults) {
            AuditRecordDTO dto = getAuditRecord(dyo);
            auditRecords.add(dto);
        }
        return auditRecords;
    }

    /**
     * Copies node fields into the DTO, turns the type id into a task type name and maps the state
     * code to its display value through AuditStateEnum; each call runs one task type query.
     */
    private static AuditRecordDTO getAuditRecord(DynamicObject dyo) throws Exception {
        AuditRecordDTO auditRecord = new AuditRecordDTO();
        auditRecord.setBillId(dyo.getLong("billid"));
        auditRecord.setTaskId(dyo.getLong("taskid"));
        auditRecord.setWorkflowId(dyo.getLong("workflowid"));
        auditRecord.setAuditMsg(dyo.getString("auditmsg"));
        auditRecord.setDealDate(dyo.getDate("dealdate"));
        auditRecord.setPerson(dyo.getLong("personid"));

        Long taskTypeId = (Long) dyo.get("type");
        String taskType = getTaskType(taskTypeId);
        auditRecord.setTaskType(taskType);

        String taskStateId = dyo.getString("taskstate");
        String taskState = getTaskState(taskStateId);
        auditRecord.setTaskState(taskState);

        return auditRecord;
    }

    private static String getTaskType(Long taskTypeId) {
        String tasktype = "";
        // Only positive ids are looked up. Zero, or an id with no task_tasktype row, leaves an
        // empty name, which singleTrans rejects.
        if (taskTypeId > 0) {
            QFilter idFilter = new QFilter("id", QCP.equals, taskTypeId);
            DynamicObject dyo = QueryServiceHelper.queryOne("task_tasktype", "id, number, name", idFilter.toArray());
            if (dyo != null) {
                tasktype = dyo.getString("name");
            }
        }
        return tasktype;
    }

    private static String getTaskState(String taskState) {
        return AuditStateEnum.getValueByState(taskState);
    }


    private static List<QFilter> getFilter(Long billId, Long workflowId) {
        List<QFilter> qFilterList = new ArrayList<>(3);
        QFilter billFilter = new QFilter("billid", QCP.equals, billId);
        QFilter wfFilter = new QFilter("workflowid", QCP.equals, workflowId);
        QFilter stateFilter = new QFilter("state", QCP.not_equals, InstNodeEnum.TERMINATION.getValue());
        qFilterList.add(billFilter);
        qFilterList.add(wfFilter);
        qFilterList.add(stateFilter);
        return qFilterList;
    }

    /**
     * Appends to items a header item for the shared approval activity, then one item per record in
     * list order. The header time comes from the last record's deal date, so auditRecords must not
     * be empty; the private modifyWfAuditMsg checks this before calling.
     */
    public static void trans2ApprovalRecordItem(List<AuditRecordDTO> auditRecords,
                                                boolean hideUser,
                                                String activityId,
                                                List<IApprovalRecordItem> items) throws Exception {
        IApprovalRecordItem item = new ApprovalRecordItem();
        item.setActivityId(activityId);
        item.setActivityName(ResManager.loadKDString("共享审批", "ParTaskAuditMsgUpdateUtil_1", "ssc-task-common"));
        item.setTime(formatDate(auditRecords.get(auditRecords.size() - 1).getDealDate()));
        item.setNodeType("SSCApprove");
        item.setResult("");
        items.add(item);

        for (AuditRecordDTO record : auditRecords) {
            IApprovalRecordItem sitem = singleTrans(record, hideUser, activityId);
            items.add(sitem);
        }
    }

    /**
     * Builds one record item whose task id is the workflow id. A blank task type, a blank task
     * state or a missing deal date throws KDException, so one bad node row fails the whole
     * conversion.
     */
    private static IApprovalRecordItem singleTrans(AuditRecordDTO record,
                                                   boolean hideUser,
                                                   String activityId) {
        final String nodeType = "SSCApprove";
        IApprovalRecordItem item = new ApprovalRecordItem();
        item.setTaskId(String.valueOf(record.getWorkflowId()));
        item.setActivityId(activityId);
        item.setNodeType(nodeType);
        String taskType = record.getTaskType();
        if (StringUtils.isBlank(taskType)) {
            throw new KDException("taskType can not empty");
        }
        item.setActivityName(taskType + " ");

        Long userId = record.getPerson();
        // Name, position and avatar are filled only when users are not hidden and a positive user
        // id is stored; otherwise the item has no assignee.
        if (!hideUser && userId > 0) {
            item.setCurrentUserId(String.valueOf(userId));
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id, number, name");
            String name = user.getString("name");
            String position = getPosition(userId);
            // Name and position are joined by a vertical bar and followed by a space, so a user
            // with no position gives "name| ".
            item.setAssignee(name + "|" + position + " ");

            Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
            String imgURL = userAvatarPathMap.get(userId);
            log.info("工作流审批记录头像url：" + imgURL);
            if (StringUtils.isBlank(imgURL)) {
                item.setAvatar(COMMON_URL);
            } else {
                item.setAvatar(imgURL);
            }
        }

        String auditMsg = record.getAuditMsg();
        item.setMessage(auditMsg);
        String taskState = record.getTaskState();
        if (StringUtils.isBlank(taskState)) {
            throw new KDException("Task state can not empty");
        }
        item.setResult(taskState);
        Date dealDate = record.getDealDate();
        if (dealDate == null) {
            throw new KDException("Dealing date can not empty");
        }
        String date = formatDate(dealDate);
        item.setTime(date);
        return item;
    }

    private static String getPosition(Long useId) {
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(useId);
        // Takes the first position entry of the first user result. A user with no position entry
        // gets an empty string.
        List<?> users = UserServiceHelper.getPosition(userIds);
        if (users == null || users.isEmpty() || users.get(0) == null) {
            return "";
        }
        List<Map<String, Object>> entries = (List<Map<String, Object>>) ((Map) users.get(0)).get("entryentity");
        if (entries == null || entries.isEmpty() || entries.get(0) == null || entries.get(0).get("position") == null) {
            return "";
        }
        return ((OrmLocaleValue) entries.get(0).get("position")).getLocaleValue();
    }

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so a new one is made per call;
     * the pattern keeps minutes and drops seconds.
     */
    private static String formatDate(Date dealDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(dealDate);
    }

    /**
     * Fields read by constructAuditRecord: the save list without nodedefid, state and createdate.
     */
    private static String getSelectField() {
        StringJoiner fields = new StringJoiner(",");
        fields.add("id");
        fields.add("instantid");
        fields.add("taskid");
        fields.add("type");
        fields.add("billid");
        fields.add("workflowid");
        fields.add("personid");
        fields.add("dealdate");
        fields.add("auditmsg");
        fields.add("taskstate");
        return fields.toString();
    }

    /**
     * Rows are ordered by the node's createdate field, and trans2ApprovalRecordItem takes the
     * header time from the last row.
     */
    private static String getOrderBy() {
        return "createdate";
    }

    /**
     * 是否正确修改了审批记录
     */
    public static boolean modifyWfAuditMsg(Long billId, Long workflowId, String activityId, List<IApprovalRecordItem> items) throws Exception {
        Map<String, Object> result = modifyWfAuditMsgNew(billId, workflowId, activityId);
        // A missing flag counts as failure; items is extended only on success and when the caller
        // passed a list.
        boolean succeed = (Boolean) result.getOrDefault(CALL_SUCCEED, Boolean.FALSE);
        if (succeed && items != null) {
            items.addAll((List<IApprovalRecordItem>) result.get(CALL_RESULT));
        }
        return succeed;
    }

    /**
     * Logs and throws KDBizException for a non-positive bill or workflow id or a blank activity
     * id. Returns the fresh map with the flag false when no node exists for the bill and workflow.
     * Otherwise it resolves the hide-user setting and fills the map through the private
     * modifyWfAuditMsg.
     */
    public static Map<String, Object> modifyWfAuditMsgNew(Long billId, Long workflowId, String activityId) throws Exception {
        if (billId <= 0 || workflowId <= 0 || StringUtils.isBlank(activityId)) {
            log.error(String.format("多级任务更新审批记录出错，参数异常=>billId:%d,workflowId:%d,activityId:%s", billId, workflowId, activityId));
            throw new KDBizException(ResManager.loadKDString("多级任务更新审批记录出错，参数异常。", "ParTaskAuditMsgUpdateUtil_0", "ssc-task-common"));
        }

        Map<String, Object> result = iniResult();
        // 是否多级任务单
        boolean isParTask = isParTask(billId, workflowId);
        if (!isParTask) {
            result.put(CALL_SUCCEED, Boolean.FALSE);
            return result;
        }

        // 判断共享流程中是否要隐藏用户信息
        boolean hideUser = getSystemShareParamter(billId, workflowId);

        modifyWfAuditMsg(billId, workflowId, hideUser, activityId, result);
        return result;
    }

    private static Map<String, Object> iniResult() {
        Map<String, Object> result = new HashMap<>(2);
        result.put(CALL_SUCCEED, Boolean.FALSE);
        result.put(CALL_RESULT, new LinkedList<IApprovalRecordItem>());
        return result;
    }

    /**
     * True when any node matches the bill and workflow, whatever its state. constructAuditRecord
     * drops terminated nodes, so this can be true while no records are built.
     */
    public static boolean isParTask(Long billId, Long workflowId) {
        QFilter[] qFilters = getGeneralFilters(billId, workflowId);
        return QueryServiceHelper.exists("task_partaskinstnode", qFilters);
    }

    private static QFilter[] getGeneralFilters(Long billId, Long workflowId) {
        return new QFilter[]{
                new QFilter("billid", QCP.equals, billId),
                new QFilter("workflowid", QCP.equals, workflowId)
        };
    }

    private static void modifyWfAuditMsg(Long billId,
                                         Long workflowId,
                                         boolean hideUser,
                                         String activityId,
                                         Map<String, Object> result) throws Exception {
        List<AuditRecordDTO> auditRecords = constructAuditRecord(billId, workflowId);
        if (auditRecords.isEmpty()) {
            result.put(CALL_SUCCEED, Boolean.FALSE);
            return;
        }

        // This is the LinkedList that iniResult put in the map; records are appended to it in
        // place, and the same list is stored back with the success flag.
        List<IApprovalRecordItem> items = (List<IApprovalRecordItem>) result.getOrDefault(CALL_RESULT, new LinkedList<IApprovalRecordItem>());
        trans2ApprovalRecordItem(auditRecords, hideUser, activityId, items);

        result.put(CALL_SUCCEED, Boolean.TRUE);
        result.put(CALL_RESULT, items);
    }

    private static boolean getSystemShareParamter(Long billId, Long workflowId) throws Exception {
        Long sscid = getSscId(billId, workflowId);
        return isHideUser(sscid);
    }

    /**
     * Reads the cached "hideuser" app parameter for the given sscid. A null or non-positive sscid,
     * a missing value or a non-Boolean value all give false.
     */
    public static boolean isHideUser(Long sscid) {
        if (sscid == null || sscid <= 0) {
            return false;
        }
        AppParam param = new AppParam("83bfebc8000020ac", "12", sscid, 0L);
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(param, "hideuser");
        if (paramValue instanceof Boolean) {
            return (Boolean) paramValue;
        }
        return false;
    }

    /**
     * Resolves sscid in two steps: the instantid of one node for the bill and workflow, then the
     * sscid of that task_partaskinst row. If either is missing it throws KDException.
     */
    private static Long getSscId(Long billId, Long workflowId) throws Exception {
        QFilter[] qFilters = getGeneralFilters(billId, workflowId);
        DynamicObject node = QueryServiceHelper.queryOne("task_partaskinstnode", "instantid", qFilters);
        if (node == null || node.get("instantid") == null) {
            throw new KDException("do not exist instance");
        }

        QFilter[] instFilters = {new QFilter("id", QCP.equals, node.get("instantid"))};
        DynamicObject inst = QueryServiceHelper.queryOne("task_partaskinst", "sscid", instFilters);
        if (inst == null || inst.get("sscid") == null) {
            throw new KDException("do not exist sscid");
        }

        return (Long) inst.get("sscid");
    }

}
