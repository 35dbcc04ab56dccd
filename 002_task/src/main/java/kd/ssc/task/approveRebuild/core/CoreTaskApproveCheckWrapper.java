/*
 * A validating decorator over CoreTaskApprove. Each overridden operation first checks the incoming
 * parameter map, and when a check yields a message it returns a failure result from
 * TaskApproveFailureHelper instead of calling the wrapped instance. When all checks pass, the map
 * goes to the delegate; only the pass submission adds a key of its own, billNumber, on the way. A
 * non-empty message from TaskApproveValidateHelper means failure. Missing or invalid parameters
 * get code SSC_1001, the bill-operation check gets SSC_2004, and a task that no longer exists gets
 * SSC_2002.
 */
package kd.ssc.task.approveRebuild.core;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.approveRebuild.PriorityDownAdjustEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;

/**
 * @description: wraps the checking logic for operations such as approving task
 */
public class CoreTaskApproveCheckWrapper extends CoreTaskApprove {
	private static final Log log = LogFactory.getLog(CoreTaskApproveCheckWrapper.class);

	/**
	 * Target of every delegated call. The behaviour this class inherits from CoreTaskApprove is
	 * not used by the overridden operations.
	 */
	private CoreTaskApprove coreTaskApprove;

	/**
	 * Wraps a fresh CoreTaskApprove.
	 */
	public CoreTaskApproveCheckWrapper() {
		coreTaskApprove = new CoreTaskApprove();
	}

	/**
	 * Lets a caller wrap an existing or specialised CoreTaskApprove.
	 */
	public CoreTaskApproveCheckWrapper(CoreTaskApprove coreTaskApprove) {
		this.coreTaskApprove = coreTaskApprove;
	}

	/**
	 * Only this operation loads the task. After the comment check, it fetches the task by taskId
	 * and fails with SSC_2002 if the task is gone. It then records the bound bill number in
	 * paramMap, so the operation checks and the delegate receive it. The caller's map is changed
	 * even if a later check fails.
	 */
	@Override
	public Map<String, Object> taskApproveSubmitByPass(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		// check request parameters
		Long taskId = (Long) paramMap.get("taskId");
		DynamicObject taskDo = TaskApproveHelper.getTaskDo(taskId);
		if (taskDo == null) {
			msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。", "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin"), taskId);
			return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
		}
		// The number is read through the task's billtype and bindbill references.
		String billNumber = taskDo.getString("billtype.bindbill.number");
		paramMap.put("billNumber", billNumber);
		// check operation
		msg = TaskApproveValidateHelper.checkOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		msg = TaskApproveValidateHelper.checkBillOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2004", msg);
		}
		return coreTaskApprove.taskApproveSubmitByPass(paramMap);
	}

	/**
	 * Same checks as the pass submission but without the task lookup, so no billNumber is added
	 * here.
	 */
	@Override
	public Map<String, Object> taskApproveSubmitByNoPass(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		// check operation
		msg = TaskApproveValidateHelper.checkOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		msg = TaskApproveValidateHelper.checkBillOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2004", msg);
		}
		return coreTaskApprove.taskApproveSubmitByNoPass(paramMap);
	}

	@Override
	public Map<String, Object> taskApproveByPend(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		// check operation
		msg = TaskApproveValidateHelper.checkOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		msg = TaskApproveValidateHelper.checkBillOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2004", msg);
		}
		return coreTaskApprove.taskApproveByPend(paramMap);
	}

	@Override
	public Map<String, Object> taskApproveByRescan(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		// check operation
		msg = TaskApproveValidateHelper.checkOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		msg = TaskApproveValidateHelper.checkBillOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2004", msg);
		}
		return coreTaskApprove.taskApproveByRescan(paramMap);
	}

	/**
	 * Save skips checkOperationRequired and runs only the comment and bill-operation checks.
	 */
	@Override
	public Map<String, Object> taskApproveBySave(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		msg = TaskApproveValidateHelper.checkBillOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2004", msg);
		}
		return coreTaskApprove.taskApproveBySave(paramMap);
	}

	/**
	 * The check-point data is validated by checkSaveCheckPointInfo after the comment check, and
	 * both failures use SSC_1001.
	 */
	@Override
	public Map<String, Object> saveArtiCheckPointInfo(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		// check save check point information
		msg = TaskApproveValidateHelper.checkSaveCheckPointInfo(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		return coreTaskApprove.saveArtiCheckPointInfo(paramMap);
	}

	/**
	 * Like save, cancel-pend runs only the comment and bill-operation checks.
	 */
	@Override
	public Map<String, Object> taskApproveByCancelPend(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		msg = TaskApproveValidateHelper.checkBillOperationRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_2004", msg);
		}
		return coreTaskApprove.taskApproveByCancelPend(paramMap);
	}

	/**
	 * Complete, terminate and delete run only the comment check before delegating.
	 */
	@Override
	public Map<String, Object> taskApproveByComplete(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		return coreTaskApprove.taskApproveByComplete(paramMap);
	}

	@Override
	public Map<String, Object> taskApproveByTerminate(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		return coreTaskApprove.taskApproveByTerminate(paramMap);
	}

	/**
	 * Checks its own fields instead of calling a helper. Both checks run before the result is
	 * tested, so when both fail the entity-number message replaces the bill-ID one. For example,
	 * billId 0 with an empty entityNumber reports only the entity message.
	 */
	@Override
	public Map<String, Object> taskQueryByBillId(Map<String, Object> paramMap) {
		String msg = "";

		Long billId = (Long) paramMap.get("billId");
		// A billId of 0 counts as missing, just like null. The null test comes first, so unboxing
		// for the zero comparison never sees null.
		if (billId == null || billId == 0) {
			msg = ResManager.loadKDString("请录入“单据Id”。", "TaskApproveValidateHelper_14", "ssc-task-formplugin");
		}
		String entityNumber = (String) paramMap.get("entityNumber");
		if (StringUtils.isEmpty(entityNumber)) {
			msg = ResManager.loadKDString("请录入“单据实体标识”。", "TaskApproveValidateHelper_15", "ssc-task-formplugin");
		}
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		return coreTaskApprove.taskQueryByBillId(paramMap);
	}

	@Override
	public Map<String, Object> taskDeleteByTaskId(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkCommentRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		return coreTaskApprove.taskDeleteByTaskId(paramMap);
	}

	/**
	 * After checkPriorityRequired passes, the target level must exist in task_tasklevel and
	 * adjustSource must map to a PriorityDownAdjustEnum value. Only then does the batch change
	 * reach the delegate.
	 */
	@Override
	public Map<String, Object> taskModifyPriorityByBatch(Map<String, Object> paramMap) {
		// check basic parameters
		String msg = TaskApproveValidateHelper.checkPriorityRequired(paramMap);
		if (StringUtils.isNotEmpty(msg)) {
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		Long targetLevelId = (Long) paramMap.get("targetLevelId");
		QFilter filterTargetLevelId = new QFilter("id", "=", targetLevelId);
		// The query serves as an existence test: a null row means no level has this id.
		DynamicObject targetLevelDo = QueryServiceHelper.queryOne("task_tasklevel",
				"priority",
				new QFilter[]{filterTargetLevelId});
		if (targetLevelDo == null) {
			msg = ResManager.loadKDString("未找到目标优先级。", "TaskApproveValidateHelper_31", "ssc-task-formplugin");
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		String adjustSource = (String) paramMap.get("adjustSource");
		// A source that getEnumByValue cannot map gives null and is rejected with SSC_1001.
		PriorityDownAdjustEnum downAdjustEnum = PriorityDownAdjustEnum.getEnumByValue(adjustSource);
		if (downAdjustEnum == null) {
			msg = ResManager.loadKDString("未找到“优先级来源”。", "TaskApproveValidateHelper_32", "ssc-task-formplugin");
			return TaskApproveFailureHelper.getFailureResult("SSC_1001", msg);
		}
		return coreTaskApprove.taskModifyPriorityByBatch(paramMap);
	}
}
