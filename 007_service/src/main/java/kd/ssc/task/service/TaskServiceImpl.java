/*
 * Implements the task micro-service, mostly by forwarding each call to a helper or engine class,
 * for some calls after turning the parameter map into typed arguments. Apart from the logger it
 * keeps no state. Every approval call builds a new CoreTaskApprove chain, and every batch call
 * builds a new TaskApproveBatchService. Several members throw UnsupportedOperationException naming
 * the interface method, so callers of those get an exception instead of a result. Results and
 * exceptions pass through unchanged except in createTask, which returns 0 when no rule is
 * configured, and uploadImage, which turns any exception into false.
 */
package kd.ssc.task.service;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.ssc.task.approveRebuild.TaskApproveBatchService;
import kd.ssc.task.approveRebuild.core.CoreTaskApprove;
import kd.ssc.task.approveRebuild.core.CoreTaskApproveCheckWrapper;
import kd.ssc.task.approveRebuild.core.CoreTaskApproveSyncWrapper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.business.boardv2.facade.BoardDataHelper;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.task.TaskServiceHelper;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.create.CreateTaskByWorkflow;
import kd.ssc.task.create.CreateTaskWrapper;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.image.TaskUploadImage;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;
import kd.ssc.task.withdraw.helper.TaskWithdrawHelper;

/**
 * description: 任务微服务实现，每个方法转交给做这件事的类
 */
public class TaskServiceImpl implements ITaskService {

    private static final Log log = LogFactory.getLog(TaskServiceImpl.class);

    /**
     * 审核核心处理：校验包装在同步包装之外
     */
    private static CoreTaskApprove getCoreTaskApprove() {
        // A fresh chain is built for each call, so nothing passes between requests through this
        // object.
        return new CoreTaskApproveCheckWrapper(new CoreTaskApproveSyncWrapper());
    }

    @Override
    public void imageReady(String msg) {
        throw new UnsupportedOperationException("ITaskService.imageReady");
    }

    @Override
    public long createTask(Map params) {
        // The casts to Long are unboxed into long, so a missing billTypeId or taskTypeId throws
        // NullPointerException, and a value of another type, such as an Integer, throws
        // ClassCastException.
        long billTypeId = (Long) params.get("billTypeId");
        long taskTypeId = (Long) params.get("taskTypeId");
        // 按业务单据中该任务类型的生成规则创建
        DynamicObject taskBillChild = new TaskBillChildUtil().queryOne(billTypeId, taskTypeId,
                "executeoprtnumber,reverseoprtnumber,tasksubjectid");
        // With no rule for this pair the method logs and returns 0 without creating a task, so
        // callers must read 0 as nothing created.
        if (taskBillChild == null) {
            log.info("TaskServiceImpl.createTask: 业务单据未配置任务类型, billTypeId = {}, taskTypeId = {}", billTypeId, taskTypeId);
            return 0L;
        }
        // The execute and reverse operation numbers and the task subject id come from the three
        // fields queried above; billId, sscId and assignId are taken from the map as given.
        return new CreateTaskByWorkflow().createTask(taskTypeId, billTypeId, (String) params.get("billId"),
                (Long) params.get("sscId"), taskBillChild.getString("executeoprtnumber"),
                taskBillChild.getString("reverseoprtnumber"), taskBillChild.getLong("tasksubjectid"),
                (String) params.get("assignId"));
    }

    @Override
    public long createTaskByWf(long billObjId, long billTypeId, String wfKey, long wfState, String userIds,
                               String wfName, long nodeId, String wfVersion) {
        throw new UnsupportedOperationException("ITaskService.createTaskByWf");
    }

    @Override
    public void execute(String key, String operate, DynamicObject[] bills, List billHits) {
        throw new UnsupportedOperationException("ITaskService.execute");
    }

    @Override
    public String getAuditMessage(Map bis) {
        throw new UnsupportedOperationException("ITaskService.getAuditMessage");
    }

    @Override
    @Deprecated
    public void addWFCommon(DynamicObject[] bills, String wfName, String wfKey, Long userId) {
        // Only bills and wfName are used; wfKey and userId are ignored.
        TaskWorkFlowUtil.updateMsgCreateTask(bills, wfName);
    }

    @Override
    public void updateWFNameAndPerson(DynamicObject[] bills, String wfKey) {
        // This method and updateWFNameAndPersonNocheckPerson differ only in the flag they pass:
        // true here, false there.
        TaskWorkFlowUtil.updatePersonAndMsgWithCheck(bills, wfKey, true);
    }

    @Override
    public void updateWFNameAndPersonNocheckPerson(DynamicObject[] bills, String wfKey) {
        TaskWorkFlowUtil.updatePersonAndMsgWithCheck(bills, wfKey, false);
    }

    @Override
    public byte[] reqBoardData(Map<Object, Object> params) {
        // Produces the same JSON as getExpenseBoardShowData, encoded as UTF-8 bytes.
        return getExpenseBoardShowData(params).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getCreditLevelByUserId(Map<String, Object> params) {
        return TaskCreditHelper.getCreditLevelByUserId(params);
    }

    @Override
    public String getExpenseBoardShowData(Map<Object, Object> params) {
        // org may arrive as any type because its string form is parsed, so 88 and "88" both give
        // 88 and turn the second argument true. A missing org gives 0 and false, and a non-numeric
        // value throws NumberFormatException.
        long org = params.get("org") == null ? 0L : Long.parseLong(String.valueOf(params.get("org")));
        BoardDataHelper helper = new BoardDataHelper((String) params.get("appId"));
        return SerializationUtils.toJsonString(helper.getDefaultBoard(org, org != 0L, (String) params.get("board")));
    }

    @Override
    public String getExpenseBoardOrgData(Map<Object, Object> params) {
        BoardDataHelper helper = new BoardDataHelper((String) params.get("appId"));
        // Always asks for the board with org 0 and false, then serializes only its org part.
        return SerializationUtils.toJsonString(helper.getDefaultBoard(0L, false, (String) params.get("board")).getOrg());
    }

    @Override
    public String getIncomeReceiptBoardData(Map<Object, Object> params) {
        throw new UnsupportedOperationException("ITaskService.getIncomeReceiptBoardData");
    }

    @Override
    public String getCreditInfoByUserId(Map<String, Object> params) {
        return TaskCreditHelper.getCreditInfoByUserId(params);
    }

    @Override
    public boolean createParTaskByWf(String flowNumber, Long processInstId, Long[] taskId, long nodeId) {
        return new CreateParTaskByWorkFlow().publishInialMessage(flowNumber, processInstId, taskId, nodeId);
    }

    @Override
    public boolean canWithdraw(String billNo, String entityId, long subBillNo) throws Exception {
        // 存在待处理的共享任务时不允许撤回
        List<Object> taskBillTypeIds = TaskWithdrawHelper.getTaskBillTypeNumbers(entityId);
        // A pending task ends the check with false before any exception record is read. Only when
        // no task is pending are the records read and updated, and the result of that update
        // becomes the answer.
        if (TaskWithdrawHelper.isExistsPendingTask(billNo, taskBillTypeIds)) {
            return false;
        }
        List<DynamicObject> taskExcRecords = TaskWithdrawHelper.getTaskExceptionRecords(billNo, entityId);
        return TaskWithdrawHelper.updateTaskExcRecAndAddHisRec(billNo, taskExcRecords);
    }

    @Override
    public boolean modifyWfAuditMsg(Long orgId, Long processInstId, String wfKey, List<IApprovalRecordItem> auditList) throws Exception {
        return ParTaskAuditMsgUpdateUtil.modifyWfAuditMsg(orgId, processInstId, wfKey, auditList);
    }

    @Override
    public Map<String, Object> modifyWfAuditMsgNew(Long orgId, Long processInstId, String wfKey) throws Exception {
        return ParTaskAuditMsgUpdateUtil.modifyWfAuditMsgNew(orgId, processInstId, wfKey);
    }

    @Override
    public boolean uploadImage(Map<String, ImageInfo> bizBillIdAndImageInfo) {
        try {
            // Returns true only when updateTaskInfo finishes without throwing.
            new TaskUploadImage().updateTaskInfo(bizBillIdAndImageInfo);
            return true;
        } catch (Exception e) {
            // Any exception is logged and reported as false; the caller gets no detail, so this
            // log entry is the only trace.
            log.error("TaskServiceImpl.uploadImage fail", e);
            return false;
        }
    }

    @Override
    public Map<String, Object> updateTaskSuspendedState(Map<String, Object> parameter) {
        // The four values are cast from the map to String, so a value of another type throws
        // ClassCastException, while a missing one is passed on as null.
        return TaskServiceHelper.updateTaskSuspendedStateByBill((String) parameter.get("billType"),
                (String) parameter.get("billId"), (String) parameter.get("operate"), (String) parameter.get("reason"));
    }

    @Override
    public List<Map<String, Object>> updateTaskPriority(List<Map<String, Object>> taskIdList, Integer priority) {
        throw new UnsupportedOperationException("ITaskService.updateTaskPriority");
    }

    @Override
    @Deprecated
    public Long[] deleteTaskAfterProcessAbandon(List<Long> ids) {
        throw new UnsupportedOperationException("ITaskService.deleteTaskAfterProcessAbandon");
    }

    @Override
    public Long[] deleteTaskAfterProcessAbandon(Long wfKey, List<Long> ids) {
        throw new UnsupportedOperationException("ITaskService.deleteTaskAfterProcessAbandon");
    }

    @Override
    public boolean taskWithdrawFromSSC(String billNo, String entityId) {
        throw new UnsupportedOperationException("ITaskService.taskWithdrawFromSSC");
    }

    @Override
    public boolean createTaskAfterWithdraw(Long orgId, Long processId) throws Exception {
        throw new UnsupportedOperationException("ITaskService.createTaskAfterWithdraw");
    }

    @Override
    public Map<String, Object> createTask4HRActivity(Map<String, Object> reqByteData) {
        return new CreateTaskWrapper().createTask4HRActivity(reqByteData);
    }

    @Override
    public Map<String, Object> createTask4HRNotActivity(Map<String, Object> reqByteData) {
        return new CreateTaskWrapper().createTask4HRNotActivity(reqByteData);
    }

    @Override
    public Map<String, Object> exactCreateTask4HRVerify(Map<String, Object> reqByteData) {
        throw new UnsupportedOperationException("ITaskService.exactCreateTask4HRVerify");
    }

    @Override
    public Map<String, Object> taskApproveSubmit(Map<String, Object> reqByteData) {
        // Each approval call obtains its own chain through getCoreTaskApprove.
        return getCoreTaskApprove().taskApproveSubmit(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveSubmitByPass(Map<String, Object> reqByteData) {
        return getCoreTaskApprove().taskApproveSubmitByPass(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveSubmitByNoPass(Map<String, Object> reqByteData) {
        return getCoreTaskApprove().taskApproveSubmitByNoPass(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveByPend(Map<String, Object> reqByteData) {
        return getCoreTaskApprove().taskApproveByPend(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveByCancelPend(Map<String, Object> reqByteData) {
        return getCoreTaskApprove().taskApproveByCancelPend(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveBySave(Map<String, Object> reqByteData) {
        return getCoreTaskApprove().taskApproveBySave(reqByteData);
    }

    @Override
    public Map<String, Object> saveArtiCheckPointInfo(Map<String, Object> reqByteData) {
        return getCoreTaskApprove().saveArtiCheckPointInfo(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveByComplete(Map<String, Object> reqByteData) {
        // Completion, termination, query, delete and priority changes each use a new
        // TaskApproveBatchService.
        return new TaskApproveBatchService().doTaskApproveByComplete(reqByteData);
    }

    @Override
    public Map<String, Object> taskApproveByTerminate(Map<String, Object> reqByteData) {
        return new TaskApproveBatchService().doTaskApproveByTerminate(reqByteData);
    }

    @Override
    public Map<String, Object> taskQueryByBillId(Map<String, Object> reqByteData) {
        return new TaskApproveBatchService().doTaskQueryByBillId(reqByteData);
    }

    @Override
    public Map<String, Object> taskDeleteByTaskId(Map<String, Object> reqByteData) {
        return new TaskApproveBatchService().doTaskDeleteByTaskId(reqByteData);
    }

    @Override
    public Map<String, Object> taskPreDistribute(Map<String, Object> reqByteData) {
        Long sscId = (Long) reqByteData.get("sscId");
        // The cast is unchecked: the map value must be a List of Long, and elements of another
        // type fail only where they are read.
        List<Long> taskIdList = (List<Long>) reqByteData.get("taskIdList");
        // Initial capacity 2 fits the single entry; this map becomes the data part of the success
        // result.
        Map<String, Object> data = new HashMap<>(2);
        // successTaskIds holds whatever preDisTask returns for the given tasks and centre.
        data.put("successTaskIds", Distribution.preDisTask(taskIdList, sscId));
        return TaskApproveSuccessHelper.getSuccessResult(data);
    }

    @Override
    public Map<String, Object> taskModifyPriority(Map<String, Object> reqByteData) {
        return new TaskApproveBatchService().doTaskModifyPriority(reqByteData);
    }
}
