/*
 * Save plugin for task rules that keeps the child records in step with the rule. The save
 * registers three validators and fills defaults before the transaction. When the transaction
 * begins, it records the rule's existing child ids from the database. At the end it compares those
 * ids with the saved rows: it copies the image flag to the remaining children, saves opinions and
 * coefficients, deletes dropped children along with their task subjects, and passes groups under
 * the same parent for clearing. Two cache keys are removed afterwards.
 */
package kd.ssc.task.opplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.business.helper.TaskBillClassifyHelper;
import kd.ssc.task.util.TaskRuleUtil;

/**
 * 保存插件，用来更新检查项子表的一些字段值（把根上的字段更新到子表）
 */
public class TaskRuleSavePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Child ids stored before the save. The set is filled in beginOperationTransaction and
	 * consumed in endOperationTransaction, so those calls must run in that order on the same
	 * instance.
	 */
	private Set<Long> curChildPKs = new HashSet<>(3);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("ssccenter");
		fieldKeys.add("bindbill");
		fieldKeys.add("bindbill_new");
		fieldKeys.add("applycond");
		fieldKeys.add("sscbillorgpar");
		fieldKeys.add("effective");
		fieldKeys.add("group");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TaskRuleSaveValidatorPlugin());
		e.addValidator(new BizBillOrgValidator());
		e.addValidator(new VoucherHandlerValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		for (DynamicObject dataEntity : e.getDataEntities()) {
			DynamicObject bindBill = dataEntity.getDynamicObject("bindbill");
			// When bindbill is empty, its id is taken from the dentityid of bindbill_new.
			if (bindBill == null) {
				String dentityID = dataEntity.getString("bindbill_new.dentityid");
				dataEntity.set("bindbill.id", dentityID);
			}
			Boolean isEmbed = dataEntity.getBoolean("isembed");
			if (isEmbed == null) {
				dataEntity.set("isembed", false);
			}
			// 处理来源类型
			DynamicObject externalErp = dataEntity.getDynamicObject("externalerp");
			if (externalErp == null) {
				// Records without a source type get a fixed externalerp id.
				dataEntity.set("externalerp.id", 427215148743160832L);
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null) {
			return;
		}
		// Only the first entity's id is used, and the query reads the child ids in its entryentity
		// rows as they are stored in the database.
		Long taskbillId = (Long) dataEntities[0].getPkValue();
		QFilter idFil = new QFilter("id", "=", taskbillId);

		String algoKey = TaskRuleSavePlugin.class + ".beginOperationTransaction()";
		DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskbill",
				"id, entryentity.childpkid childpkid", new QFilter[]{idFil}, null);
		try {
			for (Row row : dSet) {
				curChildPKs.add(row.getLong("childpkid"));
			}
		} finally {
			if (dSet != null) {
				dSet.close();
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null) {
			return;
		}
		Set<Long> newChildPKs = new HashSet<>(3);
		DynamicObjectCollection dynObjs = dataEntities[0].getDynamicObjectCollection("entryentity");
		for (DynamicObject dynObj : dynObjs) {
			newChildPKs.add(dynObj.getLong("childpkid"));
		}
		// 统一给每个子单据设置“上传影像”字段
		this.updateAllChildPageSomeInfo(dataEntities[0], newChildPKs);
		this.updateOpinionAndCoeff(dataEntities[0], (Long) dataEntities[0].getPkValue());
		// After the removal, curChildPKs holds only ids that were stored but are missing from the
		// saved rows; for example, old {1, 2, 3} and new {2, 3} leave {1}.
		curChildPKs.removeAll(newChildPKs);

		if (curChildPKs.size() > 0) {
			// Task subjects are deleted first because deleteTaskSubject finds them by reading the
			// child records, and the next statement removes those records.
			this.deleteTaskSubject(curChildPKs);
			QFilter childIdFil = new QFilter("id", "in", curChildPKs);
			DeleteServiceHelper.delete("task_taskbill_child",
					new QFilter[]{childIdFil});
		}

		// 清除不同分组设置的相同单据
		String bindBill = dataEntities[0].getString("bindbill_new.number");
		Long parentId = ((DynamicObject) dataEntities[0].get("group")).getLong("parent.id");
		Map<Long, List<String>> bindBillListMap = TaskBillClassifyHelper.getAllUpBindBillMapByClassify(parentId);
		Set<Long> clearGroupIdSet = new HashSet<>();
		Iterator<Map.Entry<Long, List<String>>> iterator = bindBillListMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, List<String>> next = iterator.next();
			Long key = next.getKey();
			List<String> bindBillListItem = next.getValue();
			// A group is selected when its bind bill list is non-empty and lacks the number of the
			// bill just saved; groups with an empty list are left out.
			if (CollectionUtils.isNotEmpty(bindBillListItem) && !bindBillListItem.contains(bindBill)) {
				clearGroupIdSet.add(key);
			}
		}
		TaskBillClassifyHelper.clearBindBillByClassify(clearGroupIdSet);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Clears both cache keys once the transaction has finished, so no cached copy from before
		// the save remains.
		SscDistributeCache.remove("ssc-task-billtype");
		SscDistributeCache.remove("ssc-task-operation");
	}

	/**
	 * Collects the tasksubjectid of each child being removed and deletes those task_tasksubject
	 * records in one call; nothing is deleted when none are found.
	 */
	private void deleteTaskSubject(Set<Long> childPKs) {
		Set<Long> taskSubIds = new HashSet<>();
		String algoKey = TaskRuleSavePlugin.class + ".deleteTaskSubject()";
		QFilter idFil = new QFilter("id", "in", childPKs);
		DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskbill_child",
				"id,tasksubjectid", new QFilter[]{idFil}, null);
		try {
			for (Row row : dSet) {
				taskSubIds.add(row.getLong("tasksubjectid"));
			}
		} finally {
			if (dSet != null) {
				dSet.close();
			}
		}
		if (taskSubIds.size() > 0) {
			QFilter subIdsFil = new QFilter("id", "in", taskSubIds);
			DeleteServiceHelper.delete("task_tasksubject",
					new QFilter[]{subIdsFil});
		}
	}


	/**
	 * 设置“是否上传影像”字段值
	 *
	 * @param dataEntity
	 * @param childPKs
	 */
	private void updateAllChildPageSomeInfo(DynamicObject dataEntity, Set<Long> childPKs) {
		// An empty id set returns early, so no load is made with an empty in-filter.
		if (childPKs.size() == 0) {
			return;
		}
		// The children are loaded with only id and needimage, each gets the rule's isneedimage
		// value, and all are saved together.
		String isNeed = dataEntity.getString("isneedimage");
		QFilter idFil = new QFilter("id", "in", childPKs);
		DynamicObject[] taskbillChildren = BusinessDataServiceHelper.load("task_taskbill_child",
				"id,needimage", new QFilter[]{idFil});
		for (DynamicObject child : taskbillChildren) {
			child.set("needimage", isNeed);
		}
		SaveServiceHelper.save(taskbillChildren);
	}

	/**
	 * 保存任务规则配置时，处理意见和任务节点权重
	 *
	 * @param dataEntity
	 * @param taskbillId
	 */
	private void updateOpinionAndCoeff(DynamicObject dataEntity, Long taskbillId) {
		// 处理意见和配置的任务节点权重
		DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entryentity");
		// The center value is passed unchanged to both TaskRuleUtil calls, together with the rule
		// id and all entry rows.
		Object ssccenter = dataEntity.get("ssccenter");
		TaskRuleUtil.saveOpinionByEntryCol(taskbillId, entryCollection, ssccenter);
		TaskRuleUtil.saveCoefficientsByEntry(taskbillId, entryCollection, ssccenter);
	}
}
