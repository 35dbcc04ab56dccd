/*
 * Reads basic task data (bill type, task type, shared service centre) for a set of task IDs. With
 * it, the code checks whether tasks may be approved together, finds the enabled decision items
 * that apply to them and picks a default approval opinion. getTaskBillInfo is the common first
 * step: the other methods call it and then read its three lists by key.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class TaskApprevalPluginUtil {
	private final static String ENTITY_TASK = "task_task";
	private final static String ENTITY_DECISIONITEMRELATIONREALATION = "task_decisionitem_re";
	private static final String FIELD_TASK = "id, billtype, tasktypeid,sscid";
	/**
	 * Passed as the algorithm key to queryDataSet, naming the query by class and method.
	 */
	private static final String ALGOKEY_BEFOREAPPROVALVALIDATE = TaskApprevalPluginUtil.class.getName() + "." + "beforeApprovalValidate";
	private static final String ALGOKEY_GETDECISIONITEMID = TaskApprevalPluginUtil.class.getName() + "." + "getDecisionItemId";
	/**
	 * 获得任务单据
	 */
	@SdkDeprecated
	public static Map<String, List<Long>> getTaskBillInfo(List<Long> taskIds) {
		// An empty ID list returns a map with no keys, so get("billtype") on it yields null.
		// Non-empty input always yields all three keys, possibly with empty lists.
		Map<String, List<Long>> retMap = new HashMap<>();
		if (taskIds.size() == 0) {
			return retMap;
		}
		ORM orm = ORM.create();

		QFilter idFilter = new QFilter("id", "in", taskIds);
		List<Long> billTypeList = new ArrayList<>();
		List<Long> taskTypeList = new ArrayList<>();
		List<Long> sscList = new ArrayList<>();

		// Try-with-resources closes the DataSet even if iteration fails.
		try (DataSet dsTask = orm.queryDataSet(ALGOKEY_BEFOREAPPROVALVALIDATE, ENTITY_TASK, FIELD_TASK, new QFilter[] { idFilter })) {
			Long billType = 0L;
			Long taskType = 0L;
			for (Row item : dsTask) {
				billType = item.getLong("billtype");
				taskType = item.getLong("tasktypeid");
				Long sscid = item.getLong("sscid");
				// List.contains keeps each value once in first-seen order; for three tasks with
				// bill types 5, 5 and 8, the list becomes [5, 8].
				if (!billTypeList.contains(billType)) {
					billTypeList.add(billType);
				}
				if (!taskTypeList.contains(taskType)) {
					taskTypeList.add(taskType);
				}
				if (!sscList.contains(sscid)) {
					sscList.add(sscid);
				}
			}
		}
		retMap.put("billtype", billTypeList);
		retMap.put("tasktypeid", taskTypeList);
		retMap.put("sscid", sscList);

		return retMap;
	}

	/**
	 * 批量审批校验：校验单据类型
	 * 
	 * @return 基本信息账单类型相同则返回true,否则返回false
	 */
	public static boolean beforeApprovalValidateBillType(List<Long> taskIds) {
		// 任务ID为空，不能执行<批量审批>
		if (taskIds == null || taskIds.size() == 0)
			return false;
		// 一条任务肯定不涉及任务类别、单据类型不一致
		if (taskIds.size() == 1)
			return true;
		
		// More than one distinct bill type fails the check. If no task row is found, the list is
		// empty and the check passes.
		Map<String, List<Long>> taskInfoMap = getTaskBillInfo(taskIds);

		List<Long> billTypeList = taskInfoMap.get("billtype");
		if (billTypeList.size() > 1) {
			return false;
		}

		return true;
	}

	/**
	 * 批量审批检验：校验任务类别
	 * 
	 * @return 任务类别不一致 返回false
	 */
	public static boolean beforeApprovalValidateTaskType(List<Long> taskIds) {
		// 任务ID为空，不能执行<批量审批>
		if (taskIds == null || taskIds.size() == 0)
			return false;
		// 一条任务肯定不涉及任务类别、单据类型不一致
		if (taskIds.size() == 1)
			return true;
		// 获取任务基本信息
		Map<String, List<Long>> taskInfoMap = getTaskBillInfo(taskIds);

		// 任务类别不一致,不能执行批量审批
		List<Long> takTypeList = taskInfoMap.get("tasktypeid");
		// Same rule as the bill type check, applied to the distinct task types.
		if (takTypeList.size() > 1) {
			return false;
		}

		return true;
	}

	/**
	 * 通过审批操作类型、任务基本信息获取审批事项集合
	 *
	 * @return 审批规则中，审批事项的集合
	 */
	@SdkDeprecated
	public static List<Long> getDecisionItemId(String operationKey, List<Long> taskIds) {
		List<Long> ret = new ArrayList<>();

		if (taskIds == null || taskIds.size() == 0)
			return ret;

		// 获取任务基本信息
		Map<String, List<Long>> taskInfoMap = getTaskBillInfo(taskIds);

		// billtype
		List<Long> billTypeList = taskInfoMap.get("billtype");
		// TaskType
		List<Long> takTypeList = taskInfoMap.get("tasktypeid");
		// sscid
		List<Long> sscidList = taskInfoMap.get("sscid");
		// Each field is filtered by IN on its own list, so a relation row matches any mix of the
		// collected bill types, task types and centres, not only the mix found on a single task.
		QFilter billTypeFilter = new QFilter("billtypeid", "in", billTypeList);
		QFilter taskTypeFilter = new QFilter("tasktypeid", "in", takTypeList);
		QFilter sscidFilter = new QFilter("ssccenter", "in", sscidList);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter filter = billTypeFilter.and(taskTypeFilter).and(sscidFilter).and(enableFilter);

		ORM orm = ORM.create();
		try (DataSet dsDecision = orm.queryDataSet(ALGOKEY_GETDECISIONITEMID, ENTITY_DECISIONITEMRELATIONREALATION, "decisionitem",
				filter.toArray())) {
			for (Row item : dsDecision) {
				// 审批事项
				Long decisionitem = item.getLong("decisionitem");
				// Duplicates across relation rows are dropped, keeping first-seen order.
				if (!ret.contains(decisionitem)) {
					ret.add(decisionitem);
				}
			}
		}

		return ret;
	}

	/**
	 * Defaults to the opinion for agreeing.
	 */
	public static String processDefaultOpinion(long taskId) {
		return processDefaultOpinion(taskId, true);
	}

	/**
	 * @param flag
	 *            是否同意
	 */
	public static String processDefaultOpinion(long taskId, boolean flag) {
		Map<String, List<Long>> billInfo = getTaskBillInfo(Collections.singletonList(taskId));
		List<Long> sscIds = billInfo.get("sscid");
		// No task row for the ID means no centre, and an empty string is returned.
		if (CollectionUtils.isEmpty(sscIds)) {
			return "";
		}
		long sscId = billInfo.get("sscid").get(0);
		// True maps to approvaloperation "0" and false to "1".
		String val = flag ? "0" : "1";
		QFilter commonFilter = new QFilter("isdisplay", "=", true).and("approvaloperation", "=", val);
		QFilter businessFilter = new QFilter("sscid", "=", sscId);
		DynamicObject dy = QueryServiceHelper.queryOne("task_appropinions", "opinions",
				new QFilter[] { commonFilter, businessFilter });
		// Returns the empty string when no displayed opinion matches the centre and operation.
		if (dy == null) {
			return "";
		}
		return dy.getString("opinions");
	}
}
