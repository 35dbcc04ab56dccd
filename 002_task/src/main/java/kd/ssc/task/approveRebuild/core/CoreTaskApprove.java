/*
 * Carries out the approval actions on shared-service tasks: pass, reject (three kinds), suspend,
 * rescan, save, cancel suspend, complete, terminate, query by bill, delete and batch priority
 * change. Each public entry takes a mutable parameter map, and most of them first run
 * initParamMap, which loads the task_task row and writes bill, type, workflow and center fields
 * back into the same map for later steps to read. The pass and reject paths end in auditHandle,
 * which flattens the map into strings and passes it to TaskApproveHelper.doApproveOperation with
 * an operation key. Every result is a map from TaskApproveSuccessHelper or
 * TaskApproveFailureHelper, with codes such as SSC_1001, SSC_2001 and SSC_1002.
 */
package kd.ssc.task.approveRebuild.core;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;
import kd.sdk.fi.ssc.extpoint.approve.ITaskCancelPendService;
import kd.ssc.enums.Source;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.approveRebuild.helper.ArtiCheckPointRecordHelper;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.approveRebuild.helper.TaskCompleteHelper;
import kd.ssc.task.approveRebuild.helper.TaskQueryHelper;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.business.task.TaskServiceHelper;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.delete.service.impl.DeleteTaskServiceImpl;
import kd.ssc.task.formplugin.TaskModifyPriority;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * The only state is the static logger, so each call depends only on its parameter map and the
 * database.
 */
public class CoreTaskApprove {

	private static final Log log = LogFactory.getLog(CoreTaskApprove.class);
	/**
	 * This is the one bound form whose pass path keeps the caller's decisionItem; nextBillAudit
	 * clears it for every other form.
	 */
	private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";

	/**
	 * 任务审核操作
	 *
	 * @param paramMap 参数
	 * @return result
	 */
	public Map<String, Object> taskApproveSubmit(Map<String, Object> paramMap) {
		// Stays an empty map when operation is not one of 1 to 4, so an unknown code returns an
		// empty result, not a failure map.
		Map<String, Object> resultMap = new HashMap<>(8);
		String operation = (String) paramMap.get("operation");
		// An empty operation is answered with SSC_1001 and the localized prompt before any task
		// data is loaded.
		if (StringUtils.isEmpty(operation)) {
			String msg = ResManager.loadKDString("请录入“审批操作”。",
					"CoreTaskApprove_10", "ssc-task-formplugin");
			if (StringUtils.isNotEmpty(msg)) {
				// 错误消息提示
				return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
			}
		}

		// Each branch loads the task itself through initParamMap, so this dispatcher needs only
		// taskId and operation in the map.
		switch (operation) {
			case "1":
				// 通过
				resultMap = taskApproveSubmitByPass(paramMap);
				break;
			case "2":
				// 不通过
				resultMap = taskApproveSubmitByNoPass(paramMap);
				break;
			case "3":
				// 挂起
				resultMap = taskApproveByPend(paramMap);
				break;
			case "4":
				// 退扫
				resultMap = taskApproveByRescan(paramMap);
				break;
			default:
				break;
		}
		return resultMap;
	}

	/**
	 * Fills the caller's map in place from the task row and overwrites any keys the caller already
	 * set. taskId must be a Long for an existing task, because the row is dereferenced directly.
	 * Later steps, and auditHandle in particular, read billId, billTypeId, taskTypeId, billNumber,
	 * erpNumber, assignId, personId, state, source and sscId from here.
	 */
	private void initParamMap(Map<String, Object> paramMap) {
		Long taskId = (Long) paramMap.get("taskId");
		DynamicObject taskDo = getTaskDo(taskId);
		paramMap.put("billId", taskDo.getString("billid"));
		paramMap.put("billNo", taskDo.getString("billnumber"));
		// 单据类型Id
		long billTypeId = taskDo.getLong("billtype.id");
		paramMap.put("billTypeId", billTypeId);
		// 任务类型Id
		paramMap.put("taskTypeId", taskDo.getLong("tasktypeid.id"));
		// billNumber holds the bound bill form number, while billNo holds the business bill's own
		// number. The two keys mean different things.
		paramMap.put("billNumber", taskDo.getString("billtype.bindbill.number"));
		paramMap.put("erpNumber", TaskApproveHelper.getErpNumber(billTypeId));
		paramMap.put("assignId", taskDo.getString("assignid"));
		paramMap.put("personId", taskDo.getString("personid.id"));
		paramMap.put("state", taskDo.getString("state"));
		paramMap.put("pooltype", taskDo.getString("pooltype"));
		paramMap.put("source", taskDo.getString("source"));
		Long sscId = taskDo.getLong("sscid");
		paramMap.put("sscId", sscId);
		// The center type is derived from the center id by DutyManageDataHelper and is not stored
		// on the task row.
		String sscType = DutyManageDataHelper.getSSCType(sscId);
		paramMap.put("sscType", sscType);
		// taskProperty is copied from the task type's qualityjudge field.
		String qualityJudge = taskDo.getString("tasktypeid.qualityjudge");
		paramMap.put("taskProperty", qualityJudge);
	}

	/**
	 * Reads one task_task row by id with a fixed field list. initParamMap and taskDeleteByTaskId
	 * rely on these field names, so removing one changes what they get. saveArtiCheckPointInfo
	 * treats a null result as a task that now lives only in history.
	 */
	protected DynamicObject getTaskDo(Long taskId) {
		String entityName = "task_task";
		String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, " +
				"tasktypeid.id, tasktypeid.qualityjudge, personid.id, imagenumber,billtype, billtype.id, " +
				"billtype.isembed, billtype.bindbill.number, billtype.bindform.number, billtype.isstoredindb," +
				"bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id," +
				"unpassreasondesc, pendingopinion, rescanopinion, approveop, unpassreasondata, assignid, source";
		QFilter idFilter = new QFilter("id", "=", taskId);
		return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
	}

	/**
	 * 任务审核通过
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveSubmitByPass(Map<String, Object> paramMap) {
		// Must run first, because the voucher check below needs the bill and type fields it loads.
		initParamMap(paramMap);
		String billNumber = (String) paramMap.get("billNumber");
		String billId = (String) paramMap.get("billId");
		Long billTypeId = (Long) paramMap.get("billTypeId");
		Long taskTypeId = (Long) paramMap.get("taskTypeId");
		String erpNumber = (String) paramMap.get("erpNumber");
		// KDCC 需先做凭证强校验
		boolean isKDCC = "KDCC".equalsIgnoreCase(erpNumber);
		// billId comes from the task's string column and is parsed here. A non-numeric value
		// throws NumberFormatException before any approval work.
		String voucherMsg = TaskApproveValidateHelper.voucherStrongVerifyBySubmit(billTypeId, taskTypeId, billNumber, Long.parseLong(billId));
		// 错误消息提示
		if (isKDCC && StringUtils.isNotEmpty(voucherMsg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", voucherMsg);
		}
		return auditPass0(paramMap);
	}

	/**
	 * 任务审核不通过
	 *
	 * @param paramMap 相应操作参数map
	 * @return Map k/v
	 */
	public Map<String, Object> taskApproveSubmitByNoPass(Map<String, Object> paramMap) {
		initParamMap(paramMap);
		String billNumber = (String) paramMap.get("billNumber");
		String billId = (String) paramMap.get("billId");
		// Supplied by the caller. It selects the kind of rejection (2 not-pass, 3 return to shared
		// review, 4 return with image) and must not be null, because equals and switch are called
		// on it.
		String decisionItem = (String) paramMap.get("decisionItem");
		String assignId = (String) paramMap.get("assignId");
		// Id of a task_decisionitem row. It is used only to pick the matching workflow decision
		// option.
		Long decisionId = (Long) paramMap.get("curDecisionItem");
		String nodeItemId = (String) paramMap.get("nodeItemId");
		Long billTypeId = (Long) paramMap.get("billTypeId");
		Long taskTypeId = (Long) paramMap.get("taskTypeId");
		// 非退回共享审核时，校验凭证
		if (!decisionItem.equals("3")) {
			boolean isDelVoucher = isDelVoucher(billTypeId, taskTypeId);
			// 需要删除凭证，或下一节点不是共享节点时，做凭证强校验
			if (isDelVoucher || !isNextSccNoteForReject(billId, assignId, decisionId, nodeItemId)) {
				String erpNumber = (String) paramMap.get("erpNumber");
				boolean isKDCC = "KDCC".equalsIgnoreCase(erpNumber);
				String voucherMsg = TaskApproveValidateHelper.voucherStrongVerifyByReturn(billNumber, Long.parseLong(billId));
				// 错误消息提示
				if (isKDCC && StringUtils.isNotEmpty(voucherMsg)) {
					return TaskApproveFailureHelper.getFailureResult("SSC_2001", voucherMsg);
				}
			}
		}
		// 审批操作，调用相应的api
		Map<String, Object> resultMap = new HashMap<>(8);
		// A decisionItem other than 2, 3 or 4 returns the empty map unchanged.
		switch (decisionItem) {
			case "2":
				resultMap = nopass(paramMap);
				break;
			case "3":
				resultMap = processRet(paramMap);
				break;
			case "4":
				resultMap = returnboth(paramMap);
				break;
			default:
				break;
		}
		return resultMap;
	}

	/**
	 * Walks the bill-type configuration to decide whether a rejection deletes vouchers. Each
	 * missing link returns true, which makes the caller run the voucher check: a null id,
	 * create-task model 0, vouchers not needed, no entry rows, no entry for this task type, or no
	 * child rule.
	 */
	private boolean isDelVoucher(Long billTypeId, Long taskTypeId) {
		if (ObjectUtils.isEmpty(billTypeId) || ObjectUtils.isEmpty(taskTypeId)) {
			return true;
		}
		DynamicObject dynamicTaskBill = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "task_taskbill");
		// The model id is compared as the string "0", so the check depends on how the id reads as
		// text.
		String createTaskModel = dynamicTaskBill.getString("createtaskmodel.id");
		boolean isNeedVoucher = dynamicTaskBill.getBoolean("isneedvoucher");
		if ("0".equals(createTaskModel) || !isNeedVoucher) {
			return true;
		}
		DynamicObjectCollection taskRuleBills = dynamicTaskBill.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(taskRuleBills)) {
			return true;
		}
		// Takes the first entry row whose task type equals taskTypeId. Later rows for the same
		// type are ignored.
		Long childPKid = taskRuleBills.stream().filter(data -> taskTypeId.equals(data.getLong("tasktype.id")))
				.map(data -> data.getLong("childpkid")).findFirst().orElse(null);
		if (ObjectUtils.isEmpty(childPKid)) {
			return true;
		}
		DynamicObject dynamicTaskCreateRule = BusinessDataServiceHelper.loadSingleFromCache(childPKid, "task_taskbill_child");
		if (ObjectUtils.isEmpty(dynamicTaskCreateRule)) {
			return true;
		}
		// 是否删除凭证
		return dynamicTaskCreateRule.getBoolean("isdelvoucher");
	}

	/**
	 * 校验是否共享节点
	 *
	 * @param billId     单据ID
	 * @param assignId   流程ID
	 * @param decisionId 决策项ID
	 * @param nodeItemId 当前节点扫描页ItemId
	 * @return boolean
	 */
	private boolean isNextSccNoteForReject(String billId, String assignId, Long decisionId, String nodeItemId) {
		// Logs the inputs, because the result depends on workflow configuration that is not
		// otherwise visible.
		log.info("是否共享节点入参：billId:{},workFlowId:{},decisionId:{},nodeItemId:{}", billId, assignId, decisionId, nodeItemId);
		// A task without a workflow assignment counts as not returning to a shared node, so the
		// caller runs the voucher check.
		if (StringUtils.isEmpty(assignId)) {
			return false;
		}
		// assignId is the workflow id and must be numeric here.
		Long workFlowId = Long.valueOf(assignId);
		WFDecisionOption wfDecisionOption = matchDecisionOption(workFlowId, decisionId);
		if (wfDecisionOption == null) {
			return false;
		}

		String auditType = wfDecisionOption.getAuditType();
		List<WFRejectNodesModel> rejectNodesModels = wfDecisionOption.getRejectOptions();
		boolean result;
		// An approve option counts as shared. Terminate or any other audit type does not. Reject
		// checks the node type it goes back to.
		switch (auditType) {
			case "approve":
				// 通过、共享流程
				result = true;
				break;
			case "reject":
				// 驳回至节点
				String nodeType = queryNextNoteTypeForReject(billId, rejectNodesModels, nodeItemId);
				// The node type is matched by substring, so any type that contains SSCApprove
				// counts. The empty string that the lookup returns when nothing is found gives
				// false.
				result = nodeType.contains("SSCApprove");
				log.info("是否共享节点，驳回至节点类型：{}", nodeType);
				break;
			case "terminate":
				// 终止
				result = false;
				break;
			default:
				result = false;
				break;
		}
		log.info("是否共享节点：{}", result);
		return result;
	}

	/**
	 * 匹配流程决策项
	 *
	 * @param workFlowId        流程ID
	 * @param decisionId        决策项ID
	 * @return 决策项
	 */
	private WFDecisionOption matchDecisionOption(Long workFlowId, Long decisionId) {
		String decisionValue = "Reject";

		if (decisionId != null && decisionId != 0) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(decisionId, "task_decisionitem");
			if (dynamicObject != null) {
				decisionValue = dynamicObject.getString("decisionvalue");
			}
		}

		// 初始化工作流服务接口
		WorkflowServiceImpl workflowService = (WorkflowServiceImpl) ServiceFactory.getService("WorkflowService");
		// 查询流程配置信息
		List<WFDecisionOption> approvalDecisionOptions = workflowService.getApprovalDecisionOptions(workFlowId);

		for (WFDecisionOption decisionOption : approvalDecisionOptions) {
			// The match is exact and case-sensitive, so a stored value of reject would not match
			// the default Reject.
			if (decisionOption.getNumber().equals(decisionValue)) {
				return decisionOption;
			}
		}

		return null;
	}

	/**
	 * 驳回时，确定下一个节点的类型
	 *
	 * @param billId             单据ID
	 * @param rejectNodesModels  驳回节点信息
	 * @param nodeItemId         当前节点附带itemId
	 * @return 节点类型
	 */
	private String queryNextNoteTypeForReject(String billId, List<WFRejectNodesModel> rejectNodesModels, String nodeItemId) {
		if (!CollectionUtils.isEmpty(rejectNodesModels)) {
			Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
			ApprovalRecordItem approvalRecordItem;
			// The current node's item is preferred when it has a record. Otherwise the first
			// configured reject target is used, and later targets are ignored.
			if (latestApprovalRecordMap.containsKey(nodeItemId)) {
				// 获取当前节点扫描页面
				approvalRecordItem = latestApprovalRecordMap.get(nodeItemId);
			} else {
				// 获取驳回至节点第一个节点
				approvalRecordItem = latestApprovalRecordMap.get(rejectNodesModels.get(0).getItemId());
			}
			// 获取节点类型
			return approvalRecordItem != null && approvalRecordItem.getNodeType() != null ? approvalRecordItem.getNodeType() : "";
		}

		// 全部审批记录
		List<IApprovalRecordGroup> approvalRecordGroupList = WorkflowServiceHelper.getAllApprovalRecord(billId);
		// 等待节点的路线集合
		Set<String> waitGroupActivityIds = null;
		// 是否开始找被等待节点
		boolean start = false;
		// Scans the groups newest first. Example: groups [0 submit, 1 approve on B, 2 reject on X,
		// 3 wait on B]. At index 3 the group before is a reject, so start is set and {B} is
		// remembered. Index 2 shares nothing with {B}. Index 1 shares B, and its predecessor is a
		// submit, so the node type of group 0's newest item is returned.
		for (int index = approvalRecordGroupList.size() - 1; index >= 0; index--) {
			// 获取节点组信息
			IApprovalRecordGroup curGroup = approvalRecordGroupList.get(index);
			// 获取节点组决策类型
			String decisionType = curGroup.getGroupDecisionType();
			// 节点集合
			List<IApprovalRecordItem> curGroupChildren = CollectionUtils.isEmpty(curGroup.getChildren()) ?
					Collections.emptyList() : curGroup.getChildren();
			Set<String> curGroupActivityIds = curGroupChildren.stream().map(IApprovalRecordItem::getActivityId).collect(Collectors.toSet());

			// A wait group right after an approve or submit takes its type from that earlier
			// group. After any other group the scan goes on to find the group being waited on.
			if ("wait".equals(decisionType) && index - 1 >= 0) {
				IApprovalRecordGroup lastGroup = approvalRecordGroupList.get(index - 1);
				if ("approve".equals(lastGroup.getGroupDecisionType()) || "submit".equals(lastGroup.getGroupDecisionType())) {
					// max by time picks the newest item of the preceding group. An empty group
					// falls back to a new ApprovalRecordItem, and a null or empty node type comes
					// back as an empty string.
					IApprovalRecordItem approvalRecordItem = lastGroup.getChildren().stream()
							.max(Comparator.comparing(IApprovalRecordItem::getTime)).orElseGet(ApprovalRecordItem::new);

					return StringUtils.isNotEmpty(approvalRecordItem.getNodeType()) ? approvalRecordItem.getNodeType() : "";
				} else {
					// 开始找被等待的节点
					start = true;
					waitGroupActivityIds = curGroupActivityIds;
				}
			} else if (start && !CollectionUtils.isEmpty(waitGroupActivityIds) &&
					CollectionUtils.containsAny(waitGroupActivityIds, curGroupActivityIds) && index - 1 >= 0) {
				IApprovalRecordGroup lastGroup = approvalRecordGroupList.get(index - 1);
				if ("approve".equals(lastGroup.getGroupDecisionType()) || "submit".equals(lastGroup.getGroupDecisionType())) {
					IApprovalRecordItem approvalRecordItem = lastGroup.getChildren().stream()
							.max(Comparator.comparing(IApprovalRecordItem::getTime)).orElseGet(ApprovalRecordItem::new);

					return StringUtils.isNotEmpty(approvalRecordItem.getNodeType()) ? approvalRecordItem.getNodeType() : "";
				}
			}
		}
		// No usable group found. The empty string makes the caller treat the target as not a
		// shared node.
		return "";
	}

	/**
	 * 任务审核通过处理
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	private Map<String, Object> auditPass0(Map<String, Object> paramMap) {
		// The pass path has no steps of its own beyond nextBillAudit.
		return nextBillAudit(paramMap);
	}

	/**
	 * 任务审批通过，后续单据操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	private Map<String, Object> nextBillAudit(Map<String, Object> paramMap) {
		String formName = (String) paramMap.get("billNumber");
		if (!FORM_DHC_INQUIRYBILL.equals(formName)) {
			// Clearing the key makes auditHandle leave out the decisionitem entry. Only the
			// inquiry bill form passes its decision item through on approval.
			paramMap.put("decisionItem", null);
		}
		// bar_pass selects the approval-pass operation inside doApproveOperation.
		return auditHandle(paramMap, "bar_pass");
	}

	/**
	 * 任务审核不通过
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	private Map<String, Object> nopass(Map<String, Object> paramMap) {
		// 任务审批不通过，后续单据操作
		return nextBillNoPassHandle(paramMap);
	}

	/**
	 * 任务审核打回
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	private Map<String, Object> returnboth(Map<String, Object> paramMap) {
		String state = (String) paramMap.get("state");
		// Only tasks waiting for audit, waiting for rescan or waiting for image re-upload can be
		// returned with image. Other states are refused before any side effect.
		if (!(TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.RESCAN.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state))) {
			String msg = ResManager.loadKDString("只有“待处理”、“退回重扫”、“影像重传”状态的任务才能打回（含影像）。",
					"CoreTaskApprove_1", "ssc-task-formplugin");
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
		}
		// Decides whether the image rescan steps run. The bill is rejected whatever this flag
		// holds.
		boolean isCanRescan = true;
		String billId = (String) paramMap.get("billId");
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setBillId(billId);
		ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
		// No image record only drops the rescan steps. It does not fail the operation.
		if (imageInfoInside == null) {
			log.info("无影像记录, billId:" + billId);
			isCanRescan = false;
		}
		String opinion = (String) paramMap.get("opinion");
		// Empty opinion and inner message both default to the localized rescan text, so the
		// state-change record and the task message are never blank.
		if (StringUtils.isEmpty(opinion)) {
			opinion = ResManager.loadKDString("退回重扫", "CoreTaskApprove_2", "ssc-task-formplugin");
		}
		String innerMsg = (String) paramMap.get("innerMsg");
		if (StringUtils.isEmpty(innerMsg)) {
			innerMsg = ResManager.loadKDString("退回重扫", "CoreTaskApprove_2", "ssc-task-formplugin");
		}
		try {
			// isCanRescan is tested first, so imageInfoInside is dereferenced only when it is
			// non-null. Image states other than 2 and 4, or a task already waiting for rescan,
			// skip the rescan steps but still reject.
			if (isCanRescan && !("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState()))) {
				// 只记日志，继续调用后续的方法
				log.info("单据无影像，请先上传影像, billId:" + billId);
				isCanRescan = false;
			} else if (TaskStateEnum.RESCAN.getValue().equals(state)) {
				log.info("单据任务状态为“退回重扫”，请先上传影像, billId:" + billId);
				isCanRescan = false;
			}
			log.info("调用退回重扫接口参数, billId = {} , isCanRescan = {}", billId, isCanRescan);
			Long taskId = (Long) paramMap.get("taskId");
			Long billTypeId = (Long) paramMap.get("billTypeId");
			Long taskTypeId = (Long) paramMap.get("taskTypeId");
			// The four steps run in this order: image table, state-change row with operation 5,
			// image account status 3, task message and state 5.
			if (isCanRescan) {
				//1.维护影像中间表状态为退回重扫
				String returnReason = (String) paramMap.get("withdrawal");
				SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billId, returnReason);
				//2.入任务状态变更记录表
				insertStateChangeFUT(taskId, opinion, innerMsg, "5", billTypeId, taskTypeId);
				//3.回写基础云影像账号状态为退回重扫
				SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
				//4.维护，任务状态为退回重扫
				TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
			}
			//5.任务审批不通过，后续单据操作
			return nextBillNoPassHandle(paramMap);
		} catch (Exception e) {
			// Any exception from the rescan steps or the not-pass handling becomes SSC_1002, with
			// the stack trace added to the message.
			log.error("打回（含影像）出错：" + e.getMessage(), e);
			String msg = String.format(ResManager.loadKDString("打回（含影像）出错，出错原因：%1$s。",
					"CoreTaskApprove_4", "ssc-task-formplugin"), e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e));
			return TaskApproveFailureHelper.getFailureResult("SSC_1002", msg, MsgTypeEnum.ERROR);
		}
	}

	/**
	 * 退回共享审核
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	private Map<String, Object> processRet(Map<String, Object> paramMap) {
		Long taskId = (Long) paramMap.get("taskId");
		Long workFlowId = Long.valueOf((String) paramMap.get("assignId"));
		String withdrawal = (String) paramMap.get("withdrawal");
		String innerMsg = (String) paramMap.get("innerMsg");
		ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
		// 根据taskid获取instid
		long instId = parTaskNodeService.getInstIdByTaskId(taskId);
		QFilter instIdFilter = new QFilter("instantid", "=", instId);
		QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
		// These are the instance's nodes that are still processing. If there are none, the
		// transaction block below is skipped.
		DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, nodeStateFilter});
		String opinion = (String) paramMap.get("opinion");
		// 修改 commitNode 中的信息
		ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(taskId, opinion, paramMap);
		// 获取开始任务
		List<Long> taskIds = getStartInstTaskId(instId);
		// An instance without root nodes cannot be restarted, so it fails with SSC_2001 before
		// anything is closed.
		if (CollectionUtils.isEmpty(taskIds)) {
			String msg = ResManager.loadKDString("获取开始节点失败。",
					"CoreTaskApprove_6", "ssc-task-formplugin");
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
		}
		boolean retSucessFlag = true;
		// 审批拒绝
		Object[] keys = new Object[0];
		if (!taskList.isEmpty()) {
			// 提交，关闭当前所有任务
			try (TXHandle h = TX.required(this.getClass().getName() + "processRet")) {
				try {
					List<Long> withdrawalIdList = (List<Long>) paramMap.get("withdrawalIdList");
					if (!CollectionUtils.isEmpty(withdrawalIdList)) {
						saveUnpassReason(taskId, withdrawalIdList);
					}
					// The first returned element, if it is a DynamicObject, is the history row
					// later written to the workflow-task relation table.
					keys = TaskApproveFailureHelper.processCurTask(taskId, taskList, opinion, withdrawal, innerMsg);
					DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
					// A new object with only the id and the two changed fields is enough for the
					// update of the instance row.
					dyo.set("id", instId);
					// 修改任务结束时间
					dyo.set("ptendtime", new Date());
					// 任务退回
					dyo.set("ptstatus", FlowInstEnum.REPULSE.getValue());
					SaveServiceHelper.update(new DynamicObject[]{dyo});
					// 获取所有发起任务
					QFilter qFilter = new QFilter("sourcetaskid", "in", taskIds);
					// 查询所有历史
					DynamicObjectCollection taskHistCollection = QueryServiceHelper.query("task_taskhistory",
							"tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
					// 查询所有任务
					DynamicObjectCollection allTaskCollection = QueryServiceHelper.query("task_task",
							"tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
					if (!CollectionUtils.isEmpty(taskHistCollection)) {
						allTaskCollection.addAll(taskHistCollection);
					}
					if (!CollectionUtils.isEmpty(allTaskCollection)) {
						// One task type per start row. Example: start rows of types 11 and 12 give
						// [11, 12], while bill type and bill id come from row 0 only.
						Long[] taskTypeIds = new Long[allTaskCollection.size()];
						for (int i = 0; i < allTaskCollection.size(); i++) {
							taskTypeIds[i] = allTaskCollection.get(i).getLong("tasktypeid");
						}
						// 获取其中一个billId和billType
						long billTypeID = allTaskCollection.get(0).getLong("billtype");
						String billID = allTaskCollection.get(0).getString("billid");
						CreateParTaskByWorkFlow createPar = new CreateParTaskByWorkFlow();
						// 提交时，重新发送初始化消息
						createPar.publishInialMessage(billID, billTypeID, taskTypeIds, workFlowId);
					} else {
						String msg = ResManager.loadKDString("根据开始节点获取历史任务失败。",
								"CoreTaskApprove_7", "ssc-task-formplugin");
						// Returning here marks the transaction for rollback, so writes
						// made earlier in the block are rolled back by this path.
						h.markRollback();
						return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
					}
				} catch (Throwable e) {
					// Any throwable rolls back the transaction and ends in the generic SSC_1002
					// result. The cause appears only in the log.
					h.markRollback();
					log.error("kd.ssc.task.approveRebuild.core.CoreTaskApprove.processRet:退回共享审核出错", e);
					retSucessFlag = false;
				}
			}
		}
		if (retSucessFlag) {
			Long hisTaskId = null;
			try {
				// The relation record is written after the transaction closes. Its failure is only
				// logged, and success is still returned.
				if (keys != null && keys.length > 0) {
					Object key = keys[0];
					if (key instanceof DynamicObject) {
						// 记录流程任务关系表
						DynamicObject taskHis = (DynamicObject) key;
						hisTaskId = taskHis.getLong("id");
						TaskApprevalUtil.insertWFTask(taskHis);
					}
				}
			} catch (Exception e) {
				log.error("记录流程任务关系表失败：{}" + e.getMessage());
			}
			Map<String, Object> data = new HashMap<>();
			data.put("hisTaskId", hisTaskId);
			return TaskApproveSuccessHelper.getSuccessResult(data);
		} else {
			String msg = ResManager.loadKDString("退回共享审核出错。",
					"CoreTaskApprove_9", "ssc-task-formplugin");
			return TaskApproveFailureHelper.getFailureResult("SSC_1002", msg);
		}

	}

	/**
	 * 任务审批不通过，后续单据操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	private Map<String, Object> nextBillNoPassHandle(Map<String, Object> paramMap) {
		// Saves the rejection reasons before the operation, so the not-pass handling sees them.
		Long taskId = (Long) paramMap.get("taskId");
		List<Long> withdrawalIdList = (List<Long>) paramMap.get("withdrawalIdList");
		if (!CollectionUtils.isEmpty(withdrawalIdList)) {
			saveUnpassReason(taskId, withdrawalIdList);
		}
		return auditHandle(paramMap, "bd_nopass");
	}

	/**
	 * Deletes the task's existing withdrawal rows before both saves, so the stored reasons are
	 * rewritten from pkList.
	 */
	private void saveUnpassReason(long taskId, List<Long> pkList) {
		WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
		utils.deleteTaskWithdrawalUnpassById(taskId);
		utils.saveTaskWithdrawalUnpass(pkList, taskId);
		utils.saveTaskUnpass(pkList, taskId);
	}

	/**
	 * 审核操作入口
	 *
	 * @param paramMap 参数
	 * @param key      操作标识
	 * @return 处理结果json
	 */
	private Map<String, Object> auditHandle(Map<String, Object> paramMap, String key) {
		Map<String, String> map = new HashMap<>(32);
		map.put("sscId", String.valueOf(paramMap.get("sscId")));
		map.put("operation", (String) paramMap.get("operation"));
		Long billTypeId = (Long) paramMap.get("billTypeId");
		map.put("billtypeid", billTypeId.toString());
		map.put("billTypeKey", paramMap.get("billNumber").toString());
		map.put("billid", paramMap.get("billId").toString());
		map.put("taskID", paramMap.get("taskId").toString());
		map.put("opinion", paramMap.get("opinion").toString());
		Object withdrawal = paramMap.get("withdrawal");
		if (withdrawal != null) {
			map.put("withdrawal", withdrawal.toString());
		}
		List<Long> withdrawalIdList = (List<Long>) paramMap.get("withdrawalIdList");
		if (!CollectionUtils.isEmpty(withdrawalIdList)) {
			// Reason ids and quality sub-score rule ids are sent as JSON arrays. Example: [101,
			// 102] becomes the string "[101,102]".
			map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalIdList));
		}
		// 质检子项扣分规则
		List<Long> subScoreRuleList = (List<Long>) paramMap.get("subScoreRuleList");
		if (!CollectionUtils.isEmpty(subScoreRuleList)) {
			String subScoreRule = SerializationUtils.toJsonString(subScoreRuleList);
			map.put("subscorerule", subScoreRule);
		}
		map.put("innermsg", paramMap.get("innerMsg").toString());
		map.put("erpNumber", paramMap.get("erpNumber").toString());
		map.put("personid", paramMap.get("personId").toString());
		Long operatorId = (Long) paramMap.get("operatorId");
		// An operator id of zero is treated like an absent one, and the entry is left out.
		if (operatorId != null && operatorId != 0) {
			map.put("operatorId", String.valueOf(operatorId));
		}
		map.put("state", paramMap.get("state").toString());
		map.put("tasktypeid", paramMap.get("taskTypeId").toString());
		Object decisionItem = paramMap.get("decisionItem");
		if (decisionItem != null) {
			map.put("decisionitem", (String) decisionItem);
		}
		Object curDecisionItem = paramMap.get("curDecisionItem");
		// A missing decision item id is sent as "0", so the value is always present downstream.
		if (curDecisionItem == null) {
			map.put("decisionitemid", "0");
		} else {
			map.put("decisionitemid", curDecisionItem.toString());
		}
		if (paramMap.get("nodeItemId") != null) {
			map.put("nodeItemId", paramMap.get("nodeItemId").toString());
		}
		// These three are cast and copied even when absent, which leaves null values in the string
		// map.
		map.put("origin", (String) paramMap.get("origin"));
		map.put("subPageId", (String) paramMap.get("subPageId"));
		map.put("appId", (String) paramMap.get("appId"));
		if (paramMap.get("attachment") != null) {
			// The attachment map is serialized with fastjson, not SerializationUtils.
			map.put("attachment", JSONObject.toJSONString(paramMap.get("attachment")));
		}
		// 是否忽略预警
		if (paramMap.containsKey("ignoreWarn")) {
			map.put("ignoreWarn", (String) paramMap.get("ignoreWarn"));
		}
		// 获取业务单据实体信息
		DynamicObject billData = (DynamicObject) paramMap.get("billData");
		IFormView view = (IFormView) paramMap.get("view");
		IDataModel model = (IDataModel) paramMap.get("model");
		IFormView subView = (IFormView) paramMap.get("subView");

		// 2.调用相应的处理逻辑
		return TaskApproveHelper.doApproveOperation(key, map, billData, view, model, subView);
	}

	/**
	 * Writes one task_statechange row with the current request user as operator, so the user id
	 * must be numeric. Operation 5 records to-be-audit to rescan, and 20 records the reverse. Any
	 * other code leaves both state columns unset.
	 */
	private void insertStateChangeFUT(Long taskId, String rescanmsg, String innermsg, String operation, Long billTypeId, Long taskTypeId) {
		Timestamp changetime = new Timestamp(System.currentTimeMillis());
		//获取当前操作人员ID
		long operatorid = Long.parseLong(RequestContext.get().getUserId());
		//获取需要存储的实体对象转成的DynamicObject对象
		ORM orm = ORM.create();
		DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
		stateChangeobj.set("innermsg", innermsg);
		stateChangeobj.set("message", rescanmsg);
		stateChangeobj.set("operatorid", operatorid);
		stateChangeobj.set("operation", operation);
		stateChangeobj.set("changetime", changetime);
		stateChangeobj.set("jobid", taskId);
		stateChangeobj.set("tasktype", taskTypeId);
		stateChangeobj.set("billtype", billTypeId);
		if ("5".equals(operation)) {
			stateChangeobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
			stateChangeobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
		} else if ("20".equals(operation)) {
			stateChangeobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
			stateChangeobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[]{stateChangeobj});
	}

	/**
	 * Root nodes of an instance are the ones with parent task id 0. Rows without a task id are
	 * skipped.
	 */
	private List<Long> getStartInstTaskId(Long insId) {
		List<Long> taskIdList = new ArrayList<>();
		QFilter qFilter1 = new QFilter("instantid", "=", insId);
		QFilter qFilter2 = new QFilter("parenttaskid", "=", 0);
		DynamicObjectCollection queryList =
				QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{qFilter1, qFilter2});
		for (DynamicObject dyo : queryList) {
			if (dyo.get("taskid") != null) {
				taskIdList.add(dyo.getLong("taskid"));
			}
		}
		return taskIdList;
	}

	/**
	 * 任务审核挂起操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveByPend(Map<String, Object> paramMap) {
		initParamMap(paramMap);

		// 先做单据相关操作
		Map<String, Object> failureResult = BillOperationHelper.doBillOperationResult(paramMap);
		if (failureResult != null) {
			return failureResult;
		}

		Long taskId = (Long) paramMap.get("taskId");
		String reason = (String) paramMap.get("reason");
		List<Long> pendingOpinionList = (List<Long>) paramMap.get("pendingOpinionList");
		Long operatorId = (Long) paramMap.get("operatorId");
		Map<Long, ILocaleString> attMap = (Map<Long, ILocaleString>) paramMap.get("attachment");
		// Only the attachment ids are passed to the suspend service. The localized names are not
		// used here.
		Set<Long> attIds = attMap == null ? null : attMap.keySet();
		// 任务挂起
		Map<String, Object> suspendedMap = TaskServiceHelper.updateTaskSuspendedStateByTaskId(taskId, "pause", reason, pendingOpinionList, operatorId, attIds);
		log.info("kd.ssc.task.approveRebuild.core.CoreTaskApprove.taskApproveByPend(),suspendedMap=" + JSONObject.toJSONString(suspendedMap));
		Boolean success = (Boolean) suspendedMap.get("success");
		Map<String, Object> resultMap;
		// A missing or false success flag is reported as SSC_2001 with the service's message.
		if (success != null && success) {
			// 操作成功
			resultMap = TaskApproveSuccessHelper.getSuccessResult(null);
		} else {
			// 失败原因
			String message = (String) suspendedMap.get("message");
			resultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", message);
		}

		// 任务挂起成功、失败，都要发送数据同步消息
		Long sscId = (Long) paramMap.get("sscId");
		SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE, sscId, taskId);
		// 任务挂起，个人状态变更消息
		SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.PEND);

		return resultMap;

	}

	/**
	 * 任务退扫
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveByRescan(Map<String, Object> paramMap) {
		initParamMap(paramMap);
		// 判断是否有影像
		String billId = (String) paramMap.get("billId");
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setBillId(billId);
		ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
		if (imageInfoInside == null) {
			// 单据无影像映射记录
			String msg = ResManager.loadKDString("单据无影像映射记录", "CoreTaskApprove_11", "ssc-task-formplugin");
			// No image record fails with the default message type. The wrong image state below
			// fails with the ERROR type.
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
		}
		if (!("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState()))) {
			// 单据无影像，请先上传影像
			String msg = ResManager.loadKDString("单据无影像，请先上传影像。", "CoreTaskApprove_12", "ssc-task-formplugin");
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg, MsgTypeEnum.ERROR);
		}

		// 先做单据相关操作
		Map<String, Object> failureResult = BillOperationHelper.doBillOperationResult(paramMap);
		if (failureResult != null) {
			return failureResult;
		}

		String opinion = (String) paramMap.get("opinion");
		if (StringUtils.isEmpty(opinion)) {
			opinion = ResManager.loadKDString("退回重扫", "CoreTaskApprove_2", "ssc-task-formplugin");
		}
		String innerMsg = (String) paramMap.get("innerMsg");
		if (StringUtils.isEmpty(innerMsg)) {
			innerMsg = ResManager.loadKDString("退回重扫", "CoreTaskApprove_2", "ssc-task-formplugin");
		}
		// rescanOpinion is the reason given to the image service. opinion and innerMsg go only
		// into the state-change row.
		String rescanOpinion = (String) paramMap.get("rescanOpinion");
		try {
			log.info("调用退回重扫接口参数, billId:" + billId);
			Long taskId = (Long) paramMap.get("taskId");
			Long billTypeId = (Long) paramMap.get("billTypeId");
			Long taskTypeId = (Long) paramMap.get("taskTypeId");
			//1.维护影像中间表状态为退回重扫
			SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billId, rescanOpinion);
			//2.入任务状态变更记录表
			insertStateChangeFUT(taskId, opinion, innerMsg, "5", billTypeId, taskTypeId);
			//3.回写基础云影像账号状态为退回重扫
			SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
			//4.更改影像状态为退回重扫
			SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());
		} catch (Exception e) {
			// Any failure in the four steps becomes SSC_1002 with the stack trace in the message.
			log.error("退扫出错：" + e.getMessage(), e);
			String msg = String.format(ResManager.loadKDString("退扫出错，出错原因：%1$s。",
					"CoreTaskApprove_3", "ssc-task-formplugin"), e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e));
			return TaskApproveFailureHelper.getFailureResult("SSC_1002", msg, MsgTypeEnum.ERROR);
		}

		return TaskApproveSuccessHelper.getSuccessResult(null);
	}

	/**
	 * 任务保存操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveBySave(Map<String, Object> paramMap) {
		initParamMap(paramMap);
		Long taskId = (Long) paramMap.get("taskId");
		Boolean billOpr = (Boolean) paramMap.get("billOpr");
		// A missing billOpr flag counts as true, so the bill operation runs unless the caller sets
		// it to false.
		if (billOpr == null || billOpr) {
			// 先做单据相关操作
			Map<String, Object> failureResult = BillOperationHelper.doBillOperationResult(paramMap);
			if (failureResult != null) {
				return failureResult;
			}
		}

		try {
			DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task",
					"sscid, pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype.id,tasktypeid.id,approveop,decisionitem,decisionitemnew,unpassreasonid,pendingopinion,pendingopinions,rescanopinion,unpassreasondesc,unpassreasondata,itemid",
					new QFilter("id", "=", taskId).toArray());
			if (paramMap.containsKey("opinion")) {
				// 审批意见
				String opinion = (String) paramMap.get("opinion");
				// Long opinions are cut to 2000 characters. Example: a 2500-character opinion
				// keeps characters 0 to 1999.
				if (StringUtils.isNotEmpty(opinion) && opinion.length() > 2000) {
					opinion = opinion.substring(0, 2000);
				}
				task.set("apprevalmessage", opinion);
			}
			if (paramMap.containsKey("innerMsg")) {
				// 内部意见
				String innerMsg = (String) paramMap.get("innerMsg");
				task.set("innermsg", innerMsg);
			}
			if (paramMap.containsKey("approveOp")) {
				// 审核操作
				String approveOp = (String) paramMap.get("approveOp");
				task.set("approveop", approveOp);
			}
			if (paramMap.containsKey("decisionItem")) {
				// 决策项
				String decisionItem = (String) paramMap.get("decisionItem");
				task.set("decisionitem", decisionItem);
			}
			if (paramMap.containsKey("curDecisionItem")) {
				// 决策项（显示标准）
				Long curDecisionItem = (Long) paramMap.get("curDecisionItem");
				task.set("decisionitemnew", curDecisionItem);
			}
			if (paramMap.containsKey("nodeItemId")) {
				// 节点页面item
				String nodeItemId = (String) paramMap.get("nodeItemId");
				task.set("itemid", nodeItemId);
			}
			if (paramMap.containsKey("withdrawal")) {
				// 驳回原因
				String withdrawal = (String) paramMap.get("withdrawal");
				task.set("unpassreasondesc", withdrawal);
			}
			if (paramMap.containsKey("withdrawalIdList")) {
				// 驳回原因
				List<Long> withdrawalIdList = (List<Long>) paramMap.get("withdrawalIdList");
				// An empty or null list clears the stored reasons with an empty string, not empty
				// JSON.
				if (CollectionUtils.isEmpty(withdrawalIdList)) {
					task.set("unpassreasondata", "");
				} else {
					task.set("unpassreasondata", SerializationUtils.toJsonString(withdrawalIdList));
				}
			}
			if (paramMap.containsKey("pendingopinion")) {
				// 挂起意见
				String pendingopinion = (String) paramMap.get("pendingopinion");
				task.set("pendingopinion", pendingopinion);
			}
			if (paramMap.containsKey("pendingOpinionList")) {
				// 挂起意见
				List<Long> pendingOpinionList = (List<Long>) paramMap.get("pendingOpinionList");
				// If a non-empty id list matches no reason rows, the existing entries stay. If it
				// matches some, the collection is rebuilt from those rows only. An empty list sets
				// the field to null.
				if (!CollectionUtils.isEmpty(pendingOpinionList)) {
					QFilter filter = new QFilter("id", "in", pendingOpinionList);
					DynamicObject[] taskPendingDos = BusinessDataServiceHelper.load("task_pendingreason", "id, number, name, description", new QFilter[]{filter});
					DynamicObjectCollection pendingClos = task.getDynamicObjectCollection("pendingopinions");
					if (taskPendingDos != null && taskPendingDos.length > 0) {
						pendingClos.clear();
						for (DynamicObject taskPendingDo : taskPendingDos) {
							DynamicObject item = pendingClos.addNew();
							item.set("fbasedataid", taskPendingDo.getPkValue());
						}
					}
					task.set("pendingopinions", pendingClos);
				} else {
					task.set("pendingopinions", null);
				}
			}
			if (paramMap.containsKey("rescanOpinion")) {
				// 退扫意见
				String rescanOpinion = (String) paramMap.get("rescanOpinion");
				task.set("rescanopinion", rescanOpinion);
			}
			// 附件ID
			Map<Long, ILocaleString> attMap = (Map<Long, ILocaleString>) paramMap.get("attachment");
			Set<Long> attIds = attMap == null ? null : attMap.keySet();
			// 使用事务进行保存
			try (TXHandle h = TX.requiresNew(CoreTaskApprove.class + ".taskApproveBySave()")) {
				try {
					SaveServiceHelper.save(new DynamicObject[]{task});
					// 产生状态变更记录
					TaskServiceHelper.insertStateChangeRecord(task, task.getString("state"), "26", attIds);
				} catch (Exception e) {
					log.error(CoreTaskApprove.class + ".taskApproveBySave(): save DB exception");
					h.markRollback();
					throw e;
				}
			}
			// The sync message is sent only after the save transaction has finished without error.
			Long sscId = task.getLong("sscid.id");
			//发送任务同步消息
			SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE, sscId, taskId);

		} catch (Exception e) {
			// Errors return SSC_1002 with the exception message only, without a stack trace.
			log.error("共享任务，保存出错：" + e.getMessage(), e);
			String errorMsg = e.getMessage();
			return TaskApproveFailureHelper.getFailureResult("SSC_1002", errorMsg, MsgTypeEnum.ERROR);
		}
		return TaskApproveSuccessHelper.getSuccessResult(null);
	}


	/**
	 * Stores the results of manual check points for a task. For a live task hisTaskId stays 0.
	 * Otherwise the history row whose sourcetaskid equals taskId supplies both the fields and
	 * hisTaskId. If neither table has the task, the next dereference throws and the catch returns
	 * SSC_1002.
	 */
	public Map<String, Object> saveArtiCheckPointInfo(Map<String, Object> paramMap) {
		try {
			Long taskId = (Long) paramMap.get("taskId");
			Boolean allPass = (Boolean) paramMap.get("allPass");
			Long hisTaskId = 0L;
			List<Map<String, Object>> recordList = (List<Map<String, Object>>) paramMap.get("recordList");
			DynamicObject taskDo = getTaskDo(taskId);
			if (taskDo == null) {
				String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, " +
						"tasktypeid.id, billtype.id";
				QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
				taskDo = QueryServiceHelper.queryOne("task_taskhistory", selectFields, new QFilter[]{idFilter});
				hisTaskId = taskDo.getLong("id");
			}
			Long billTypeId = taskDo.getLong("billtype.id");
			Long taskTypeId = taskDo.getLong("tasktypeid.id");
			log.info("saveArtiCheckPointInfo taskId = {},hisTaskId = {},billTypeId = {},taskTypeId = {}", taskId, hisTaskId, billTypeId, taskTypeId);

			//如果任务上已经存有保存的质检结果，直接进行二次编辑操作，而不需要按照任务类型和分组查找人工检查项
			ArtiCheckPointRecordHelper artiCheckPointRecordHelper = new ArtiCheckPointRecordHelper();
			// The taskid filter compares against the id as a string.
			QFilter filter = new QFilter("taskid", "=", String.valueOf(taskId));
			DynamicObject[] articheckpointrecords = BusinessDataServiceHelper.load("task_articheckpointrecord",
					"id,taskid,articheckpoint.id,createtime", new QFilter[]{filter});
			// Four cases. Existing records with no recordList are copied to the history id.
			// Existing records with a recordList are updated. No records and no recordList are
			// created from the configuration. No records with a recordList are also saved through
			// the update path.
			if (articheckpointrecords != null && articheckpointrecords.length > 0) {
				if (CollectionUtils.isEmpty(recordList)) {
					//直接入任务操作记录表
					artiCheckPointRecordHelper.saveRecord(hisTaskId, articheckpointrecords);
				} else {
					//需要进行更新
					artiCheckPointRecordHelper.saveRecordByUpdate(taskId, hisTaskId, filter, recordList);
				}
			} else {
				if (CollectionUtils.isEmpty(recordList)) {
					//根据单据类型，任务类型获取人工检查项对象，并入库到人工检查项记录表里
					DynamicObjectCollection artiCheckPoints = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(taskTypeId), taskDo.get("billid"));
					if (artiCheckPoints == null) {
						log.info("业务单据-人工检查项配置，为空无需新增人工检查项记录");
					} else {
						artiCheckPointRecordHelper.saveRecordByConfig(taskId, hisTaskId, artiCheckPoints, allPass);
					}
				} else {
					artiCheckPointRecordHelper.saveRecordByUpdate(taskId, hisTaskId, filter, recordList);
				}
			}
		} catch (Exception e) {
			log.error("共享任务，保存人工检查项出错：" + e.getMessage(), e);
			String errorMsg = e.getMessage();
			return TaskApproveFailureHelper.getFailureResult("SSC_1002", errorMsg, MsgTypeEnum.ERROR);
		}
		return TaskApproveSuccessHelper.getSuccessResult(null);
	}

	/**
	 * 任务取消挂起操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveByCancelPend(Map<String, Object> paramMap) {
		initParamMap(paramMap);
		Long taskId = (Long) paramMap.get("taskId");

		// 先调用拓展点
		PluginProxy<ITaskCancelPendService> pluginProxy = PluginProxy.create(null,
				ITaskCancelPendService.class, "kd.ssc.task.approveRebuild.core.CoreTaskApprove.taskApproveByCancelPendExt");
		Map<String, Object> extResultMap = new HashMap<>(8);
		// The maps from all plugins are merged with putAll, so a later map overrides an earlier
		// one. Example: [{success:"false"}, {success:"true"}] merges to "true" and the call goes
		// on.
		List<Map<String, Object>> extResultMapList = pluginProxy.callReplace(service -> service.beforeCancelPend(taskId, paramMap));
		if (!CollectionUtils.isEmpty(extResultMapList)) {
			for (Map<String, Object> map : extResultMapList) {
				if (!CollectionUtils.isEmpty(map)) {
					extResultMap.putAll(map);
				}
			}
		}
		if (!CollectionUtils.isEmpty(extResultMap)) {
			// 判断是否检验通过
			String success = (String) extResultMap.get("success");
			// Only the exact string false refuses. The refusal is rebuilt from the plugin's
			// errCode, msg and msgType.
			if ("false".equals(success)) {
				String errCode = (String) extResultMap.get("errCode");
				String msg = (String) extResultMap.get("msg");
				String msgType = (String) extResultMap.get("msgType");
				Map<String, Object> failureResult = TaskApproveFailureHelper.getFailureResult(errCode, msg);
				failureResult.put("msgType", msgType);
				return failureResult;
			}
		}

		// 取消挂起校验
		Map<String, Object> verifyResult = SscEventDistributor.cancelPendVerify(taskId, paramMap);
		// 判断是否检验通过
		String success = (String) verifyResult.get("success");
		// A failed verification result is returned as it is.
		if ("false".equals(success)) {
			return verifyResult;
		}

		// 先做单据相关操作
		Map<String, Object> failureResult = BillOperationHelper.doBillOperationResult(paramMap);
		if (failureResult != null) {
			return failureResult;
		}

		// 任务取消挂起
		Map<String, Object> resultMap = doTaskCancelPend(paramMap, taskId);

		// 任务取消挂起成功、失败，也要发送数据同步消息
		Long sscId = (Long) paramMap.get("sscId");
		SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE, sscId, taskId);
		// 任务取消挂起，个人状态变更消息
		SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.CANCEL_PEND);

		// 后调用拓展点
		pluginProxy.callReplace(service -> {
			service.afterCancelPend(taskId, paramMap, resultMap);
			return null;
		});

		return resultMap;
	}

	/**
	 * Cancels with no reason or opinions and maps the service outcome the same way the suspend
	 * path does.
	 */
	private Map<String, Object> doTaskCancelPend(Map<String, Object> paramMap, Long taskId) {
		Long operatorId = (Long) paramMap.get("operatorId");
		// 任务取消挂起
		Map<String, Object> suspendedMap = TaskServiceHelper.updateTaskSuspendedStateByTaskId(taskId, "cancelPause", null, null, operatorId);
		log.info("kd.ssc.task.approveRebuild.core.CoreTaskApprove.taskApproveByCancelPend(),suspendedMap=" + JSONObject.toJSONString(suspendedMap));
		Boolean success = (Boolean) suspendedMap.get("success");
		Map<String, Object> resultMap;
		if (success != null && success) {
			// 操作成功
			resultMap = TaskApproveSuccessHelper.getSuccessResult(null);
		} else {
			//失败原因
			String message = (String) suspendedMap.get("message");
			resultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", message);
		}
		return resultMap;
	}

	/**
	 * 任务审核完成操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveByComplete(Map<String, Object> paramMap) {
		initParamMap(paramMap);
		// A non-empty validation message stops completion with SSC_2001 before the task is
		// changed.
		String msg = TaskApproveValidateHelper.checkTaskComplete(paramMap);
		// 错误消息提示
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
		}

		Long taskId = (Long) paramMap.get("taskId");
		Long currentPersonId = (Long) paramMap.get("currentPersonId");
		Long operatorId = (Long) paramMap.get("operatorId");
		String source = (String) paramMap.get("source");

		// 1.完成操作
		DynamicObject taskHisDo = TaskCompleteHelper.completeSscTask(taskId, currentPersonId, operatorId);

		// 2.更新工作流待办
		if (Integer.toString(Source.WorkFlow.getValue()).equals(source) || Integer.toString(Source.ParTask.getValue()).equals(source)) {
			String resultName = ResManager.loadKDString("任务完成",
					"CoreTaskApprove_13", "ssc-task-formplugin");
			String auditMessage = ResManager.loadKDString("任务完成",
					"CoreTaskApprove_13", "ssc-task-formplugin");
			Long personId = taskHisDo.getLong("personid.id");
			TaskWorkFlowUtil.updateWfSscNodeInfoByTaskHis(taskHisDo, resultName, auditMessage, personId, TaskPoolTypeEnum.COMPLETE.getValue());
		}
		Map<String, Object> data = new HashMap<>();
		long hisTaskId = taskHisDo.getLong("id");
		data.put("hisTaskId", hisTaskId);
		return TaskApproveSuccessHelper.getSuccessResult(data);
	}

	/**
	 * 任务审核终止操作
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskApproveByTerminate(Map<String, Object> paramMap) {
		initParamMap(paramMap);
		// A non-empty validation message stops termination before any change.
		String msg = TaskApproveValidateHelper.checkTaskTerminate(paramMap);
		// 错误消息提示
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
		}

		Long taskId = (Long) paramMap.get("taskId");
		Long operatorId = (Long) paramMap.get("operatorId");
		String source = (String) paramMap.get("source");

		// 1.终止操作
		DynamicObject taskHisDo = TaskCompleteHelper.terminateSscTask(taskId, operatorId);

		// 2.更新工作流待办
		if (Integer.toString(Source.WorkFlow.getValue()).equals(source) || Integer.toString(Source.ParTask.getValue()).equals(source)) {
			String resultName = ResManager.loadKDString("任务终止",
					"CoreTaskApprove_16", "ssc-task-formplugin");
			String auditMessage = ResManager.loadKDString("任务终止",
					"CoreTaskApprove_16", "ssc-task-formplugin");
			Long personId = taskHisDo.getLong("personid.id");
			TaskWorkFlowUtil.updateWfSscNodeInfoByTaskHis(taskHisDo, resultName, auditMessage, personId, "7");
		}
		Map<String, Object> data = new HashMap<>();
		long hisTaskId = taskHisDo.getLong("id");
		data.put("hisTaskId", hisTaskId);
		return TaskApproveSuccessHelper.getSuccessResult(data);
	}

	/**
	 * 根据业务单据Id查询任务列表
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskQueryByBillId(Map<String, Object> paramMap) {
		List<DynamicObject> taskList = new ArrayList<>();
		Long billId = (Long) paramMap.get("billId");
		String entityNumber = (String) paramMap.get("entityNumber");

		// 先从任务表中查询
		DynamicObject[] taskDos = TaskQueryHelper.QueryTaskByBillId("task_task", String.valueOf(billId), entityNumber);
		if (taskDos != null && taskDos.length != 0) {
			taskList.addAll(Arrays.asList(taskDos));
		}

		// 再从历史表中查询
		DynamicObject[] taskHisDos = TaskQueryHelper.QueryTaskByBillId("task_taskhistory", String.valueOf(billId), entityNumber);
		if (taskHisDos != null && taskHisDos.length != 0) {
			taskList.addAll(Arrays.asList(taskHisDos));
		}

		// map结构
		List<Map<String, Object>> taskMapList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(taskList)) {
			for (DynamicObject task : taskList) {
				HashMap<String, Object> taskMap = new HashMap<>();
				// 任务Id
				taskMap.put("taskId", task.getLong("id"));

				// 共享中心ID
				taskMap.put("sscId", task.getLong("sscid.id"));

				// 单据类型Id
				taskMap.put("billTypeId", task.getLong("billtype.id"));

				// 任务类型Id
				taskMap.put("taskTypeId", task.getLong("tasktypeid.id"));

				// 任务类型性质
				taskMap.put("taskProperty", task.getString("tasktypeid.qualityjudge"));

				// 任务池
				taskMap.put("poolType", task.getString("pooltype"));

				// 任务状态
				taskMap.put("state", task.getString("state"));

				// 处理人员
				DynamicObject personid = (DynamicObject) task.get("personid");
				Long personId = personid != null ? personid.getLong("id") : null;
				taskMap.put("personId", personId);

				// 流程Id
				taskMap.put("assignId", task.getString("assignid"));

				taskMapList.add(taskMap);
			}
		}

		Map<String, Object> data = new HashMap<>();
		data.put("taskList", taskMapList);
		return TaskApproveSuccessHelper.getSuccessResult(data);
	}

	/**
	 * 根据任务Id删除任务（含实例）
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskDeleteByTaskId(Map<String, Object> paramMap) {
		// initParamMap supplies source. The row is loaded again because deleteTaskAndInst takes
		// the full task object.
		initParamMap(paramMap);
		Long taskId = (Long) paramMap.get("taskId");
		DynamicObject taskDo = getTaskDo(taskId);
		DeleteTaskServiceImpl deleteTaskService = new DeleteTaskServiceImpl();
		boolean success = deleteTaskService.deleteTaskAndInst(taskDo);
		// The workflow message is sent only when the delete reports true. The method returns a
		// success result either way.
		if (success) {
			String source = (String) paramMap.get("source");
			if (Integer.toString(Source.WorkFlow.getValue()).equals(source) || Integer.toString(Source.ParTask.getValue()).equals(source)) {
				String resultName = ResManager.loadKDString("任务删除",
						"CoreTaskApprove_14", "ssc-task-formplugin");
				String auditMessage = ResManager.loadKDString("当前任务已人工删除",
						"CoreTaskApprove_15", "ssc-task-formplugin");
				Long personId = taskDo.getLong("personid.id");
				TaskWorkFlowUtil.updateWfMsgAfterTaskDelete(taskDo, resultName, auditMessage, personId, 1);
			}
		}
		return TaskApproveSuccessHelper.getSuccessResult(null);
	}

	/**
	 * 批量调整优先级
	 *
	 * @param paramMap 参数
	 * @return Map<String, Object>
	 */
	public Map<String, Object> taskModifyPriorityByBatch(Map<String, Object> paramMap) {
		List<Long> taskIdList = (List<Long>) paramMap.get("taskIdList");
		Long currentPersonId = (Long) paramMap.get("currentPersonId");
		Long targetLevelId = (Long) paramMap.get("targetLevelId");

		// 获取目标优先级
		DynamicObject targetLevelDo = QueryServiceHelper.queryOne("task_tasklevel", "priority",
				new QFilter[]{new QFilter("id", "=", targetLevelId)});

		String adjustSource = (String) paramMap.get("adjustSource");

		// The HashSet removes duplicate ids before the query. The final loop still walks the
		// original list.
		List<Map<String, Object>> taskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(new HashSet<>(taskIdList));
		Map<Long, Map<String, Object>> finalData = getFinalDataMap(taskListInfo);

		List<Long> existIdList = new ArrayList<>(8);
		boolean success = true;
		List<Long> successIdList = new ArrayList<>(8);
		List<Map<String, Object>> stateChangeList = new ArrayList<>(10);
		List<Map<String, Object>> msgMapList = new ArrayList<>();
		for (Map.Entry<Long, Map<String, Object>> task : finalData.entrySet()) {
			Long taskId = task.getKey();
			existIdList.add(taskId);
			Map<String, Object> detail = task.getValue();
			String subject = (String) detail.get("subject");
			String state = (String) detail.get("state");
			Long qualitySampleLibrary = (Long) detail.get("qualitySampleLibrary");
			Set<Long> canSelectPriority = (Set<Long>) detail.get("canSelectPriority");
			String downAdjustStr = (String) detail.get("downAdjust");
			Integer currLevel = (Integer) detail.get("level");

			// 影响优先级调整的前置校验
			String msg = TaskApproveValidateHelper.checkTaskModifyPriority(state, qualitySampleLibrary, currLevel,
					canSelectPriority, targetLevelId, targetLevelDo, downAdjustStr, adjustSource);
			if (StringUtils.isNotEmpty(msg)) {
				// The task subject is put in front of the message. Example: subject T1 with
				// message X gives T1：X.
				msg = String.format("%s：" + msg, subject);
				Map<String, Object> itemResultMap = TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
				success = false;
				addMsgMap(msgMapList, taskId, itemResultMap);
				continue;
			}

			successIdList.add(taskId);
			Map<String, Object> paraMap = new HashMap<>(4);
			paraMap.put("selectedRowId", taskId);
			paraMap.put("billTypeId", detail.get("billTypeId"));
			paraMap.put("taskTypeId", detail.get("taskTypeId"));
			stateChangeList.add(paraMap);
		}

		TaskModifyPriority taskModifyPriority = new TaskModifyPriority();
		taskModifyPriority.taskModifyPriority(successIdList, targetLevelId);
		taskModifyPriority.updateStateChange(stateChangeList, currentPersonId);

		// Requested ids the query did not return count as already processed and fail with
		// SSC_2002. An id listed twice produces two messages.
		for (Long taskId : taskIdList) {
			if (!existIdList.contains(taskId)) {
				String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%s已不存在。",
						"CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin"), taskId);
				Map<String, Object> itemResultMap = TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
				success = false;
				addMsgMap(msgMapList, taskId, itemResultMap);
			}
		}

		Map<String, Object> resultMap;
		if (success) {
			Map<String, Object> data = new HashMap<>();
			data.put("successIdList", successIdList);
			resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
		} else {
			Map<String, Object> data = new HashMap<>();
			data.put("successIdList", successIdList);
			resultMap = TaskApproveFailureHelper.getFailureResultByBatch(msgMapList, data);
		}
		return resultMap;
	}

	/**
	 * 数据处理
	 *
	 * @param taskListInfo 任务列表
	 * @return 数据Map
	 */
	private static Map<Long, Map<String, Object>> getFinalDataMap(List<Map<String, Object>> taskListInfo) {
		Map<Long, Map<String, Object>> finalData = new HashMap<>(10);
		if (!CollectionUtils.isEmpty(taskListInfo)) {
			for (Map<String, Object> map : taskListInfo) {
				Long taskId = (Long) map.get("taskId");
				// getOrDefault returns the existing entry for a repeated taskId, so the priority
				// set keeps growing across rows.
				Map<String, Object> detailMap = finalData.getOrDefault(taskId, new HashMap<>());
				detailMap.put("qualitySampleLibrary", map.get("qualitySampleLibrary"));
				// 单据类型Id
				detailMap.put("billTypeId", map.get("billTypeId"));
				// 任务类型Id
				detailMap.put("taskTypeId", map.get("taskTypeId"));
				// 当前优先级
				detailMap.put("level", map.get("level"));
				// 任务标题
				detailMap.put("subject", map.get("subject"));
				// 任务ID
				detailMap.put("taskId", taskId);
				// 任务状态
				detailMap.put("state", map.get("state"));
				// 可选择的优先级
				Set<Long> canSelectList = (Set<Long>) detailMap.getOrDefault("canSelectPriority", new HashSet<>());
				canSelectList.add((Long) map.get("priority"));
				detailMap.put("canSelectPriority", canSelectList);
				// 是否允许调低优先级
				detailMap.put("downAdjust", map.get("downAdjust"));
				finalData.put(taskId, detailMap);
			}
		}
		return finalData;
	}

	/**
	 * 消息MapList
	 *
	 * @param msgMapList    消息List
	 * @param taskId        任务ID
	 * @param itemResultMap 消息Map
	 */
	private void addMsgMap(List<Map<String, Object>> msgMapList, Long taskId, Map<String, Object> itemResultMap) {
		Map<String, Object> msgMap = new HashMap<>();
		msgMap.put("taskId", taskId);
		msgMap.put("errCode", itemResultMap.get("errCode"));
		msgMap.put("msg", itemResultMap.get("msg"));
		msgMap.put("msgType", itemResultMap.get("msgType"));
		msgMapList.add(msgMap);
	}
}
