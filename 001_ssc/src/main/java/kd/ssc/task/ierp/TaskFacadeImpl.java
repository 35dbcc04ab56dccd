/*
 * Handles approval requests for shared-service tasks stored as task_task records. Each approve
 * overload loads the task, then routes on its source and on the external ERP number of its bill
 * type. It either runs a configured bill operation, pushes a standard workflow task, or advances a
 * parallel-task instance, and then writes back the approval record. Every workflow push goes
 * through buildWfTaskParamMap, which builds a parameter map that callers may adjust (notably
 * isPushWf) before processWorkflow reads it. Rejections of workflow tasks complete and delete
 * sibling workflow tasks of the same bill. Rejections of parallel tasks in the later overloads
 * also delete tasks of terminated nodes.
 */
package kd.ssc.task.ierp;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.enums.Source;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.bill.TaskBillHandler;
import kd.ssc.task.bill.TaskBillHandlerFactory;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskFlowInstServiceImpl;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * 第三方系统-工作中心对接
 */
public class TaskFacadeImpl implements TaskFacade {

    /**
     * Shared logger; approve logs the bill number and processWorkflow logs its whole parameter map
     * before acting.
     */
    private static final Log log = LogFactory.getLog(TaskFacadeImpl.class);

    /**
     * 获取内嵌单据界面路径
     *
     * @param billID 单据ID
     * @param taskID 任务ID
     * @param isHis  是否已办任务，true-是，false-待办任务
     * @return String
     */
    @Override
    public String getEmbedViewUrl(String billID, String taskID, boolean isHis) {
        // Returns null, so this implementation supplies no embedded bill page URL.
        return null;
    }

    /**
     * 获取内嵌页面-审批流
     *
     * @param taskID     列表任务ID
     * @param isHis      是否已办任务，true-是，false-待办任务
     * @return String
     */
    @Override
    public String getEmbedWFUrl(Long taskID, boolean isHis) {
        // Also returns null; no embedded workflow page URL is supplied.
        return null;
    }

    /**
     * 审批单据
     *
     * @param jobID             待办列表中单据所对应的ID
     * @param handlerID         组织ID
     * @param isPass            审批结果，通过或退回
     * @param messages          审批意见
     * @param bizData           业务数据
     * @param decision          审批决策值
     * @param decisionValue     审批决策值别名
     * @param isTaskAdministor  是否任务管理员
     * @param subView           内嵌单据视图
     * @return boolean
     */
    @Override
    public boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor, IFormView subView) throws Exception {
        // Only the listed fields are loaded: billtype.entryentity.tasktype and childpkid feed
        // getBillTypeOpeNum, while source, assignid and billid drive the workflow branches below.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task", "id,billtype.id,billtype.externalerp.number,billtype.entryentity.tasktype,billtype.entryentity.childpkid,tasktypeid.id,tasktypeid.name,source,assignid,personid,billid,billnumber,sscid");
        log.info(this.getClass().getName() + ".approve() billnumber: " + task.getString("billnumber"));
        DynamicObject billType = task.getDynamicObject("billtype");
        long taskTypeId = task.getLong("tasktypeid.id");
        String extendNum = task.getString("billtype.externalerp.number");
        String source = task.getString("source");
        String workflowIdStr = task.getString("assignid");
        // assignid holds the workflow task id as text; an empty value maps to 0, which
        // processWorkflow and handleParTask treat as no workflow to push, and a non-numeric value
        // makes parseLong throw NumberFormatException.
        Long workFlowId = StringUtils.isEmpty(workflowIdStr) ? 0L : Long.parseLong(workflowIdStr);
        String billId = task.getString("billid");

        // A pass always sends "Consent"; a rejection sends decisionValue, or "Reject" when it is
        // null or empty, e.g. isPass=false with decisionValue "" gives "Reject".
        String decOptionNumber = isPass ? "Consent" : (StringUtils.isNotEmpty(decisionValue) ? decisionValue : "Reject");

        Map<String, Object> wfParams;
        // This overload passes no itemId, a fixed rejectBackToNode of false and no extra params,
        // so a rejection never targets a chosen node and no attachment is forwarded.
        wfParams = buildWfTaskParamMap(task, isPass, workFlowId, decOptionNumber, messages, null, false, null);
        // The bill-operation branch is taken when the task came from a bill operation or the
        // external ERP number is anything but "KDCC" (case-insensitive); source must be non-null
        // or equals throws.
        if (source.equals(Integer.toString(Source.BillOperation.getValue())) || !"KDCC".equalsIgnoreCase(extendNum)) {
            //非KDCC节点或者操作节点操作单据（提交审核、下一步、审批）
            if (isPass) {//普通节点（除工作流外）同意审核单据
                // A missing operation configuration throws in getBillTypeOpeNum and a failed
                // operation throws in excuteBillTypeOper, so this return only ever yields true.
                String executeOprtNumber = getBillTypeOpeNum(billType, taskTypeId);
                return excuteBillTypeOper(bizData, subView, billType, executeOprtNumber);
            } else {
                //审核退回，走这里 单据操作节点不支持退回
            }
        } else {//kdcc审批节点
            // Workflow-sourced KDCC task: a pass advances the workflow only when no other workflow
            // task of the same bill shares this assignid.
            if (source.equals(Integer.toString(Source.WorkFlow.getValue())) && "KDCC".equalsIgnoreCase(extendNum)) {//工作流节点
                if (isPass) {//同意审核
                    // With one other workflow-sourced task for the same bill and assignid,
                    // lastWork returns false, so the workflow is not advanced but the approval
                    // record is still written back.
                    boolean isLastWork = lastWork(jobID, billId, workflowIdStr);
                    if (isLastWork) {
                        processWorkflow(wfParams);
                    } else {
                        // isPushWf false makes processWorkflow skip pushWfTask and only call
                        // completeWfMsg.
                        wfParams.put("isPushWf", Boolean.FALSE);
                        processWorkflow(wfParams);
                    }
                } else {//审核退回
                    // The reject decision is pushed first and the siblings are cleaned up
                    // afterwards; if processWorkflow throws, the sibling tasks stay in place.
                    processWorkflow(wfParams);
                    // 工作流节点审核退回或拒绝，删除该节点相关联的子任务和回写工作流记录
                    deleteOtherTaskAndNoticeWF(jobID, billId, (String) wfParams.get("subactivityName"));
                }
            } else if (source.equals(Integer.toString(Source.ParTask.getValue())) && "KDCC".equalsIgnoreCase(extendNum)) {//KDCC并行网关节点
                // Unlike the other two overloads, no terminated-node cleanup follows here; the
                // node's approval note is written next.
                handleParTask(jobID, workFlowId, decision, wfParams);
                // 更新任务表审批意见备注
                handleParTaskNodeInfo(jobID, decision, messages);
            } else {//KDCC审批节点
                // Remaining KDCC sources go straight to processWorkflow, which does nothing when
                // assignid was empty.
                processWorkflow(wfParams);
            }
        }

        // Also reached for rejections in the bill-operation branch, which do nothing and still
        // report true.
        return true;
    }
    /**
     * Routes like the overload above, except decisionValue is sent to the workflow as given, with
     * no "Consent"/"Reject" defaulting. The rejection target comes from paramMap's "itemId", which
     * must be a String, and paramMap itself must be non-null since get is called on it directly.
     */
    @Override
    public boolean approve(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor, IFormView subView,Map<String, Object> paramMap) throws Exception {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task", "id,billtype.id,billtype.externalerp.number,billtype.entryentity.tasktype,billtype.entryentity.childpkid,tasktypeid.id,tasktypeid.name,source,assignid,personid,billid,billnumber,sscid");
        log.info(this.getClass().getName() + ".approve() billnumber: " + task.getString("billnumber"));
        DynamicObject billType = task.getDynamicObject("billtype");
        long taskTypeId = task.getLong("tasktypeid.id");
        String extendNum = task.getString("billtype.externalerp.number");
        String source = task.getString("source");
        String workflowIdStr = task.getString("assignid");
        Long workFlowId = StringUtils.isEmpty(workflowIdStr) ? 0L : Long.parseLong(workflowIdStr);
        String billId = task.getString("billid");
        String itemId=(String)paramMap.get("itemId");
        Map<String, Object> wfParams;

        // On a rejection itemId is stored for pushWfTask; rejectBackToNode stays fixed to false in
        // this overload.
        wfParams = buildWfTaskParamMap(task, isPass, workFlowId, decisionValue, messages, itemId, false, null);
        if (source.equals(Integer.toString(Source.BillOperation.getValue())) || !"KDCC".equalsIgnoreCase(extendNum)) {
            //非KDCC节点或者操作节点操作单据（提交审核、下一步、审批）
            if (isPass) {//普通节点（除工作流外）同意审核单据
                String executeOprtNumber = getBillTypeOpeNum(billType, taskTypeId);
                return excuteBillTypeOper(bizData, subView, billType, executeOprtNumber);
            } else {
                //审核退回，走这里 单据操作节点不支持退回
            }
        } else {//kdcc审批节点
            if (source.equals(Integer.toString(Source.WorkFlow.getValue())) && "KDCC".equalsIgnoreCase(extendNum)) {//工作流节点
                if (isPass) {//同意审核
                    boolean isLastWork = lastWork(jobID, billId, workflowIdStr);
                    if (isLastWork) {
                        processWorkflow(wfParams);
                    } else {
                        wfParams.put("isPushWf", Boolean.FALSE);
                        processWorkflow(wfParams);
                    }
                } else {//审核退回
                    processWorkflow(wfParams);
                    // 工作流节点审核退回或拒绝，删除该节点相关联的子任务和回写工作流记录
                    deleteOtherTaskAndNoticeWF(jobID, billId, (String) wfParams.get("subactivityName"));
                }
            } else if (source.equals(Integer.toString(Source.ParTask.getValue())) && "KDCC".equalsIgnoreCase(extendNum)) {//KDCC并行网关节点
                // handleParTask returns true whenever it does not throw, so termination cleanup
                // runs for every decision other than 1, before the node note is written.
                boolean res = handleParTask(jobID, workFlowId, decision, wfParams);
                if (res && decision != 1) {
                    // 如果处理并行任务时，审批决策为：拒绝、驳回、驳回至上一节点，都需要对任务表中的任务终止
                    handleTerminationTask(jobID);
                }

                // 更新任务表审批意见备注
                handleParTaskNodeInfo(jobID, decision, messages);
            } else {//KDCC审批节点
                processWorkflow(wfParams);
            }
        }

        return true;
    }

    /**
     * 审批单据
     *
     * @param jobID           待办列表中单据所对应的ID
     * @param isPass          审批结果，通过或退回
     * @param messages        审批意见
     * @param decision        审批决策值
     * @param decisionValue   审批决策值
     * @param paramMap        其他参数
     * @return boolean
     */
    @Override
    public boolean approve(long jobID, boolean isPass, String messages, int decision, String decisionValue,Map<String, Object> paramMap) throws Exception {
        // This overload has no bill-operation branch: every source other than workflow or parallel
        // task, including bill-operation tasks and non-KDCC bill types, ends in processWorkflow.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(jobID, "task_task", "id,billtype.id,billtype.externalerp.number,billtype.entryentity.tasktype,billtype.entryentity.childpkid,tasktypeid.id,tasktypeid.name,source,assignid,personid,billid,billnumber,sscid");
        log.info(this.getClass().getName() + ".approve() billnumber: " + task.getString("billnumber"));
        DynamicObject billType = task.getDynamicObject("billtype");
        long taskTypeId = task.getLong("tasktypeid.id");
        String extendNum = task.getString("billtype.externalerp.number");
        String source = task.getString("source");
        String workflowIdStr = task.getString("assignid");
        Long workFlowId = StringUtils.isEmpty(workflowIdStr) ? 0L : Long.parseLong(workflowIdStr);
        String billId = task.getString("billid");
        String itemId=(String)paramMap.get("itemId");
        Map<String, Object> wfParams;
        //驳回是否需要回到指定节点
        boolean rejectBackToNode = false;
        // Read as a Boolean; an absent key leaves rejectBackToNode false, while a value of another
        // type fails the cast with ClassCastException.
        Boolean rejectParamValue  =(Boolean)paramMap.get("rejectBackToNode");
        if(rejectParamValue!=null){
            rejectBackToNode = rejectParamValue;
        }
        // paramMap is passed through so that an "attachment" entry reaches completeWfMsg.
        wfParams = buildWfTaskParamMap(task, isPass, workFlowId, decisionValue, messages, itemId, rejectBackToNode, paramMap);
        if (source.equals(Integer.toString(Source.WorkFlow.getValue())) && "KDCC".equalsIgnoreCase(extendNum)) {//工作流节点
            if (isPass) {//同意审核
                boolean isLastWork = lastWork(jobID, billId, workflowIdStr);
                if (isLastWork) {
                    processWorkflow(wfParams);
                } else {
                    wfParams.put("isPushWf", Boolean.FALSE);
                    processWorkflow(wfParams);
                }
            } else {//审核退回
                processWorkflow(wfParams);
                // 工作流节点审核退回或拒绝，删除该节点相关联的子任务和回写工作流记录
                deleteOtherTaskAndNoticeWF(jobID, billId, (String) wfParams.get("subactivityName"));
            }
        } else if (source.equals(Integer.toString(Source.ParTask.getValue())) && "KDCC".equalsIgnoreCase(extendNum)) {//KDCC并行网关节点
            boolean res = handleParTask(jobID, workFlowId, decision, wfParams);
            if (res && decision != 1) {
                // 如果处理并行任务时，审批决策为：拒绝、驳回、驳回至上一节点，都需要对任务表中的任务终止
                handleTerminationTask(jobID);
            }
            // 更新任务表审批意见备注
            handleParTaskNodeInfo(jobID, decision, messages);
        } else {//KDCC审批节点
            processWorkflow(wfParams);
        }

        return true;
    }

    /**
     * 工作流节点审核退回或拒绝，删除该单据相关联的其他工作流任务并回写工作流记录
     *
     * @param taskId
     * @param billId
     * @param thisTaskTypeName
     */
    private void deleteOtherTaskAndNoticeWF(long taskId, String billId, String thisTaskTypeName) {
        // Selects every other workflow-sourced task of the same bill regardless of assignid, so
        // tasks under other workflow tasks of that bill are removed too.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "!=", taskId),
                new QFilter("billid", "=", billId),
                new QFilter("source", "=", String.valueOf(Source.WorkFlow.getValue()))};
        String selectFields = "id,assignid,tasktypeid.name taskTypeName";     // taskTypeName 为 tasktypeid.name 的别名
        DynamicObjectCollection otherTasks = QueryServiceHelper.query("task_task", selectFields, qFilters);
        // No siblings means there is nothing to write back or delete.
        if (otherTasks == null || otherTasks.size() < 1) {
            return;
        }
        HashSet<Long> oTaskIds = new HashSet<>(4);
        // The template takes the rejecting task's node name, which callers pass from wfParams'
        // subactivityName.
        String auditMsg = String.format(ResManager.loadKDString("并行任务（%s）驳回", "", "", new Object[0]), thisTaskTypeName);
        String resultName = AuditStateEnum.SYSTEM_REJECT.getValue();
        for (DynamicObject oTask : otherTasks) {
            long oTaskId = oTask.getLong("id");
            long workflowId = oTask.getLong("assignid");
            String subActivityName = oTask.getString("taskTypeName");
            oTaskIds.add(oTaskId);
            try {
                // Each sibling gets a system-reject record with user id 0 and its own node name; a
                // write-back failure is only logged, so that sibling is still deleted below.
                TaskWorkFlowUtil.completeWfMsg(oTaskId, workflowId, 0L, resultName, auditMsg, subActivityName);
            } catch (Exception ex) {
                log.error(String.format("%s回写工作流第三方审批记录失败", auditMsg), ex);
            }
        }
        // All collected ids are deleted in one call through the task_task entity metadata.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("task_task"), oTaskIds.toArray());
    }

    /**
     * 是否是最后一个节点
     */
    private boolean lastWork(long jobID, String billId, String workFlowTaskId) {
        String selecField = "id,source";
        // 查询同一单据、同一工作流任务下的其他任务
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "!=", jobID), new QFilter("billid", "=", billId), new QFilter("assignid", "=", workFlowTaskId)};
        DynamicObjectCollection qryResults = QueryServiceHelper.query("task_task", selecField, qFilters);
        if (qryResults == null || qryResults.isEmpty()) {
            // No other task under this workflow task means the current one is the last holder and
            // should advance the workflow.
            return true;
        }
        for (DynamicObject dyo : qryResults) {
            String source = dyo.getString("source");
            if (String.valueOf(Source.WorkFlow.getValue()).equals(source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 执行单据操作
     *
     * @param bizData
     * @param subView
     * @param billtype
     * @param executeoprtnumber
     * @return
     */
    private boolean excuteBillTypeOper(DynamicObject bizData, IFormView subView, DynamicObject billtype, String executeoprtnumber) {
        OperationResult result;
        // An open embedded view runs the operation on its own form data; otherwise the operation
        // runs on bizData, using the bill type's bound bill number as the entity.
        if (subView != null) {
            result = subView.invokeOperation(executeoprtnumber);
        } else {
            result = OperationServiceHelper.executeOperate(executeoprtnumber, billtype.getString("bindbill.number"), new DynamicObject[]{bizData});
        }
        // All error and validation messages are joined, each followed by a space, and thrown as
        // one exception, so a failed operation never returns false.
        if (!result.isSuccess()) {
            List<IOperateInfo> list = result.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo iOperateInfo : list) {
                sb.append(iOperateInfo.getMessage());
                sb.append(' ');
            }
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.OperEecuteError", sb.toString(), new Object());
        }
        return result.isSuccess();
    }

    /**
     * 获取单据类型操作执行编码
     *
     * @param billtype
     * @param tasktypeid
     * @return
     */
    private String getBillTypeOpeNum(DynamicObject billtype, long tasktypeid) {
        DynamicObjectCollection billtypeEntry = billtype.getDynamicObjectCollection("entryentity");
        String executeoprtnumber = null;
        // Uses the first entry whose task type id matches, then loads that entry's child
        // configuration record to read the operation number.
        for (DynamicObject entry : billtypeEntry) {
            long entryTaskTypeID = entry.getLong("tasktype.id");
            if (tasktypeid == entryTaskTypeID) {
                long childpkid = entry.getLong("childpkid");
                DynamicObject task_taskbill_child = BusinessDataServiceHelper.loadSingle(childpkid, "task_taskbill_child");
                executeoprtnumber = task_taskbill_child.getString("executeoprtnumber");
                break;
            }
        }
        // Thrown both when no entry matches the task type and when the matched entry has an empty
        // operation number.
        if (StringUtils.isEmpty(executeoprtnumber)) {
            throw TaskKDExcetptionUtil.createKDException("fi.ssc.billTypeOperNumNotConfig", ResManager.loadKDString("业务单据未配置执行操作。", "TaskFacadeImpl_0", "ssc-task-common", new Object[0]), new Object());
        }
        return executeoprtnumber;
    }

    /**
     * 执行工作流
     *
     * @param wfParams
     */
    private void processWorkflow(Map<String, Object> wfParams) {
        log.info("kd.ssc.task.ierp.TaskFacadeImpl.pushWorkflow(Map<String, Object>) params: " + wfParams);
        Long workflowId = (Long) wfParams.get("workflowId");
        // A zero workflow id, from an empty assignid, skips both the push and the approval
        // write-back.
        if (workflowId == 0L) {
            log.info("workflowId is 0, processWorkflow() end! ");
            return;
        }
        Long taskId = (Long) wfParams.get("taskId");
        Long userId = (Long) wfParams.get("userId");
        String itemId= (String)wfParams.get("itemId");
        String decOptionNumber = (String) wfParams.get("decOptionNumber");
        String auditOpName = (String) wfParams.get("auditOpName");
        String auditMesssage = (String) wfParams.get("auditMesssage");
        String subactivityName = (String) wfParams.get("subactivityName");
        // itemId and rejectBackToNode are only in the map on rejections; on a pass both reach
        // pushWfTask as null.
        Boolean rejectBackToNode = (Boolean) wfParams.get("rejectBackToNode");
        // Present only when the caller's paramMap carried "attachment"; otherwise completeWfMsg
        // receives null.
        Map<Long, ILocaleString> attMap = (Map) wfParams.get("attachment");
        try {
            // buildWfTaskParamMap always sets isPushWf to true and callers may switch it off;
            // false skips pushWfTask but not the write-back.
            if ((Boolean) wfParams.get("isPushWf")) {
                TaskWorkFlowUtil.pushWfTask(workflowId, userId, decOptionNumber, auditMesssage,itemId,rejectBackToNode);
            }
        } catch (KDException kde) {
            ErrorCode errCode = kde.getErrorCode();
            // Only the taskCompleted error code is tolerated; any other KDException, or one with
            // no error code, propagates and the write-back below is skipped.
            if (errCode == null || !"bos.wf.task.taskCompleted".equalsIgnoreCase(errCode.getCode())) {
                log.info(String.format("errCode is null or not equal to 'bos.wf.task.taskCompleted'. taskId = %s, workflowId = %s ", taskId, workflowId));
                throw kde;
            }
            // 工作流任务已完成时视为调用成功
            log.info(String.format("工作流接口已调用成功。 taskId = %s, workflowId = %s ", taskId, workflowId));
        }
        // Records the result for this task using the PASS/NOPASS state name, the message, the node
        // name and any attachments; this runs even when the push was skipped.
        TaskWorkFlowUtil.completeWfMsg(taskId, workflowId, userId, auditOpName, auditMesssage, subactivityName,attMap);
    }

    /**
     * Builds the map that processWorkflow reads; taskId, workflowId, isPushWf, userId,
     * decOptionNumber, auditOpName, auditMesssage and subactivityName are always set.
     */
    private Map<String, Object> buildWfTaskParamMap(DynamicObject task, boolean isPass, Long workflowId, String decOptionNumber, String auditMesssage,String itemId,boolean rejectBackToNode,Map<String,Object> paramMap) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("taskId", task.getLong("id"));
        params.put("workflowId", workflowId);
        // These entries exist only on rejections; on a pass they are absent from the map.
        if(!isPass){
            params.put("itemId",itemId);
            params.put("rejectBackToNode",rejectBackToNode);
        }


        // 默认推进工作流
        params.put("isPushWf", Boolean.TRUE);

        // 用户
        boolean hideUser = ParTaskAuditMsgUpdateUtil.isHideUser(task.getLong("sscid.id"));
        // A task without a person falls back to the current request user, e.g. personid.id 0 with
        // current user 123 gives 123; when hideUser is true, -2 is stored instead either way.
        long personId = task.getLong("personid.id");
        if (personId == 0L) {
            personId = RequestContext.get().getCurrUserId();
        }
        params.put("userId", hideUser ? -2L : personId);

        // 决策等
        params.put("decOptionNumber", decOptionNumber);
        // The state name depends only on isPass, not on the decision option sent to the workflow.
        params.put("auditOpName", isPass ? AuditStateEnum.PASS.getValue() : AuditStateEnum.NOPASS.getValue());
        params.put("auditMesssage", auditMesssage);
        String subactivityName = task.getString("tasktypeid.name");
        // An empty node name falls back to a localized default, used both in the write-back and in
        // sibling rejection messages.
        if (StringUtils.isEmpty(subactivityName)) {
            subactivityName = ResManager.loadKDString("一级审批", "CreateTaskByWorkflow_1", "ssc-task-common");
        }
        params.put("subactivityName", subactivityName);
        // Only the "attachment" entry is copied from paramMap; other keys there are ignored.
        if(paramMap!=null&&paramMap.containsKey("attachment")){
            params.put("attachment",paramMap.get("attachment"));
        }

        return params;
    }

    /**
     * 撤回任务
     *
     * @param action     撤回动作
     * @param jobID      待办列表中单据所对应的ID
     * @param handlerID  组织ID
     * @return boolean
     */
    @Override
    public boolean workDone(String action, BigInteger jobID, String handlerID) {
        // Returns false; no withdrawal is performed.
        return false;
    }

    /**
     * 回退单据
     *
     * @param jobID           待办列表中单据所对应的ID
     * @param handlerID       组织ID
     * @param messages        审批意见
     * @param jobPriorityID
     * @param flowBackStgID
     * @return boolean
     */
    @Override
    public boolean flowBack(BigInteger jobID, String handlerID, String messages, int jobPriorityID, int flowBackStgID) {
        // Returns false; nothing is sent back.
        return false;
    }

    /**
     * 废弃单据
     *
     * @param jobID          待办列表中单据所对应的ID
     * @param handlerID      组织ID
     * @param messages       作废意见
     * @return boolean
     */
    @Override
    public boolean discard(BigInteger jobID, String handlerID, String messages) {
        // Returns false; the bill is not discarded.
        return false;
    }

    /**
     * 暂停单据
     *
     * @param jobID          待办列表中单据所对应的ID
     * @param handlerID      组织ID
     * @param msgTitle       消息标题
     * @param messages       审批意见
     * @return boolean
     */
    @Override
    public boolean pause(BigInteger jobID, String handlerID, String msgTitle, String messages) {
        // Returns false; the bill is not paused.
        return false;
    }

    /**
     * 获取审批意见信息
     *
     * @param billid            单据ID
     * @param procinstId        流程实例ID
     * @param taskid            任务ID
     * @return String
     */
    @Override
    public String getApprovalOpinion(String billid, String procinstId, long taskid) throws Exception {
        // Returns null; no approval opinion is looked up.
        return null;
    }

    /**
     * 同步附件到外部系统
     *
     * @param action           操作
     * @param attachmentID     附件ID
     * @param externalBillID   外部单据ID
     * @param syscParam        同步参数
     */
    @Override
    public void synAttachmentToExternal(String action, long attachmentID, String externalBillID, Map<String, Object> syscParam) {

    }

    /**
     * 查询单据附件
     *
     * @param paramMap         查询参数
     * @return Map
     */
    @Override
    public Map getAttachment(Map<String, Object> paramMap) {
        // Returns null rather than an empty map, so callers must handle null.
        return null;
    }

    /**
     * Has no body, so the performer is never changed here.
     */
    @Override
    public void updateAssignmentPerformer(Long jobid, String assignId, long userID) throws Exception {

    }

    /**
     * 外部嵌入审批
     *
     * @param jobID             待办列表中单据所对应的ID
     * @param handlerID         组织ID
     * @param isPass            审批结果，通过或退回
     * @param messages          审批意见
     * @param bizData           业务数据
     * @param decision          审批决策值
     * @param decisionValue     审批决策值别名
     * @param isTaskAdministor  是否任务管理员
     * @param subView           内嵌单据视图
     * @return boolean
     */
    @Override
    public boolean embedApprove(long jobID, String handlerID, boolean isPass, String messages, DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor, IFormView subView) throws RemoteException {
        // Returns true without approving anything.
        return true;
    }

    /**
     * Returns null here; getBillReturnJson passes this value as the ERP number to the handler
     * factory.
     */
    protected String getErpNumber() {
        return null;
    }

    protected String getBillReturnJson(DynamicObject billData, String extID, boolean isPass) {
        String erpNumber = getErpNumber();
        // The handler is chosen by ERP number and by the bill's entity type name; with no handler
        // the JSON holds only the id.
        TaskBillHandler pack = TaskBillHandlerFactory.getBillHandlerFactory(erpNumber, billData.getDynamicObjectType().getName());
        Map<String, Object> bizData = null;
        if (pack == null) {
            bizData = new HashMap<>();
        } else {
            // validate runs before pack, so it can throw before any data is built.
            pack.validate(billData, isPass);
            bizData = pack.pack(billData, isPass);
            if (bizData == null) {
                bizData = new HashMap<>();
            }
        }
        // "id" is set last and replaces any id the handler packed, e.g. extID "A1" with no handler
        // gives {"id":"A1"}.
        bizData.put("id", extID);

        return SerializationUtils.toJsonString(bizData);
    }

    /**
     * 处理并行任务
     * @param taskId 任务Id
     * @param workFlowId 工作流任务Id
     * @param decision 审批决策值
     * @param wfParams 工作流参数
     * @return 处理是否成功
     */
    private boolean handleParTask(Long taskId, Long workFlowId, int decision,
                               Map<String, Object> wfParams) throws Exception {
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        ParTaskFlowInstService parTaskFlowInstService = new ParTaskFlowInstServiceImpl();
        long instId = 0L;
        long flowDefId = 0L;
        boolean isInstField = false;
        // Any failure while resolving the instance, its flow definition or its status is wrapped
        // in a KDException with code approve_partask_inst_lost, asking the user to re-enter
        // through the workflow.
        try {
            instId = parTaskNodeService.getInstIdByTaskId(taskId);
            flowDefId = parTaskFlowInstService.getFlowIdWithInsId(instId);

            // 检查流程实例是否已失效
            isInstField = parTaskFlowInstService.isParTaskInsFiled(instId);
        } catch (Exception e) {
            // 处理出现异常时，提示用户
            String errorMsg = ResManager.loadKDString("当前任务存在数据问题，请通过工作流重新跳转进入共享中心。", "TaskFacadeImpl_1", "ssc-task-common");
            ErrorCode code = new ErrorCode("approve_partask_inst_lost", errorMsg);
            throw new KDException(e, code);
        }
        // A flagged instance stops approval with code approve_partask_inst_failed; the message
        // tells the user to delete the task in task management.
        if (isInstField) {
            String errorMsg = ResManager.loadKDString("当前任务存在并行任务已被删除，无法审核，需在“任务管理”中对当前任务执行删除。", "TaskFacadeImpl_2", "ssc-task-common");
            ErrorCode code = new ErrorCode("approve_partask_inst_failed", errorMsg);
            throw new KDException(code);
        }

        // Decision 1 is a pass and 2, 3 and 4 are reject or send-back; any other value changes
        // nothing and still returns true.
        if (decision == 1) {
            // 判断是不是最后节点，如果是最后节点则传给工作流，不是则继续审批
            boolean isLastNode = false;

            try {
                // A failure while checking for the last node is logged and rethrown unwrapped.
                isLastNode = parTaskNodeService.isLastNode(flowDefId, instId);
            } catch (Exception e) {
                log.error("TaskFacadeImpl.handleParTask error: " + e.getMessage(), e);
                throw e;
            }

            // With a workflow, only the last node pushes it, because isPushWf is false for earlier
            // nodes, but every node writes its approval record; with workflow id 0 nothing is
            // sent.
            if (workFlowId != 0L) {
                wfParams.put("isPushWf", isLastNode);
                processWorkflow(wfParams);
            }
            if (isLastNode) {
                // 更新流程实例 表单的状态
                parTaskFlowInstService.updateInstStatus(instId, FlowInstEnum.SUCCESS);
            }
            // 更新任务表
            parTaskNodeService.updateTableAfterNodeTaskComplete(taskId);
        } else if (decision == 2 || decision == 3 || decision == 4) {
            // 拒绝、驳回：推进工作流并结束流程实例
            if (workFlowId != 0L) {
                processWorkflow(wfParams);
            }

            // Rejections finish the instance through flowInstFinish whether or not a workflow was
            // pushed.
            parTaskNodeService.flowInstFinish(taskId, FlowInstEnum.SUCCESS);
        }

        return true;
    }

    /**
     * 并行任务在点击驳回时， 当流程任务有终止状态时，需要终止相关的任务
     */
    private static void handleTerminationTask(long taskid) {
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        // Resolves the same instance as handleParTask, then looks up its nodes in TERMINATION
        // state.
        long instId = parTaskNodeService.getInstIdByTaskId(taskid);
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.TERMINATION.getValue());
        DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, nodeStateFilter});
        // No terminated nodes means nothing is deleted.
        if (!taskList.isEmpty()) {
            List<Long> taskIds = new ArrayList<>(taskList.size());
            for (DynamicObject task : taskList) {
                Object taskIdTmp = task.get("taskid");
                // Only Long task ids are collected; values of any other type are skipped.
                if (taskIdTmp instanceof Long) {
                    taskIds.add((Long) taskIdTmp);
                }
            }
            // 删除已终止节点对应的任务
            DeleteServiceHelper.delete("task_task", new QFilter[]{new QFilter("id", "in", taskIds)});
        }
    }

    /**
     * 审批意见信息更新
     * @param taskId  当前审批的任务
     * @param decision 审批决策值
     * @param auditMessages 审批意见
     */
    private void handleParTaskNodeInfo(Long taskId, int decision, String auditMessages) {
        try {
            // 审批决策值为1时为通过，否则为不通过
            AuditStateEnum state = AuditStateEnum.PASS;
            // Decision 1 maps to PASS and every other value to NOPASS, including values
            // handleParTask leaves unhandled.
            if (decision == 1) {
                state = AuditStateEnum.PASS;
            } else {
                state = AuditStateEnum.NOPASS;
            }
            // The second argument is passed as 0L.
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterApproval(taskId, 0L, auditMessages, state);
        } catch (Exception e) {
            // The failure is logged with context and then rethrown, so the approve call fails
            // after the workflow steps have already run.
            log.error(getClass().getSimpleName() + ".handleParTaskNodeInfo(): 审批 -> 更改节点审批信息异常", e);
            throw e;
        }
    }
}
