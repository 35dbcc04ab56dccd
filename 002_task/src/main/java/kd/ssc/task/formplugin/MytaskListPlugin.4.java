package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * List plugin for the "my tasks" page.
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	private static final Log log = LogFactory.getLog(MytaskListPlugin.class);

	private static final String KEY_TASK_ID = "taskid";

	/**
	 * Shows at most one notification, in the order "success", "parent", "local". The operation log
	 * is written only when dataMap is non-null, but the list is refreshed in every case.
	 */
	private void askTaskAction(Map<String, StringBuffer> dataMap) {
		if (dataMap != null) {
			if (dataMap.containsKey("success")) {
				StringBuffer successRsMap = dataMap.get("success");
				this.getView().showSuccessNotification(successRsMap.toString(), 3000);
			} else if (dataMap.containsKey("parent")) {
				StringBuffer sucessMsg = dataMap.get("parent");
				this.getView().showTipNotification(sucessMsg.toString(), 3000);
			} else if (dataMap.containsKey("local")) {
				StringBuffer local = dataMap.get("local");
				this.getView().showTipNotification(local.toString(), 3000);
			}
			MultiLangEnumBridge opName = new MultiLangEnumBridge("获取任务", "MytaskListPlugin_71", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("获取任务操作。", "MytaskListPlugin_70", "ssc-task-formplugin");
			OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null, "task_task", "askTask", opName, opDes);
			LogServiceHelper.addLog(opLogAppInfo);
		}
		this.refreshBillListAp(true);
	}

	/**
	 * 状态追踪
	 */
	private void stateTracker() {
		String entityName = this.getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return;
		}
		//选中行的id集合
		Set<Long> taskIds = new HashSet<>(8);
		for (ListSelectedRow selectedRow : selectedRows) {
			// Assumes list primary keys are Long; any other key type fails this cast.
			taskIds.add((Long)selectedRow.getPrimaryKeyValue());
		}

		if (taskIds.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "MytaskListPlugin_12", "ssc-task-formplugin", new Object[0]));
			return;
		}

		// Quality-check tasks are refused here, before the state-tracking form opens.
		if (QualityCheckSchemeUtil.isQualityCheckTask(taskIds.toArray(), entityName)) {
			this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含\u201c质检任务\u201d，请选择非“质检任务”进行处理。", "MytaskListPlugin_3",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		List<Long> taskidList = new ArrayList<>(taskIds);

		FormShowParameter parameterEdit = new FormShowParameter();
		parameterEdit.setFormId("task_statechangeshow");
		// The form receives the single task id wrapped in a list under "taskdis".
		parameterEdit.setCustomParam("taskdis", taskidList);
		//当前任务池标识
		parameterEdit.setCustomParam("state_trace_pooltype", this.getPageCache().get("pooltype"));
		parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_mytask");
		parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameterEdit);
	}

	/**
	 * 退回重扫按钮。[打开退回重扫页面]
	 */
	private void reScan() {
		String entityName = this.getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
		//校验选中行
		if (SscImageServiceUtil.showTips(selectedRows, getView())) {
			return;
		}

		Object[] ids = selectedRows.getPrimaryKeyValues();
		if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
			this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含\u201c质检任务\u201d，请选择非“质检任务”进行处理。", "MytaskListPlugin_3",
					"ssc-task-formplugin", new Object[0]));
			return;
		}
		if (checkTaskState("5")) {
			// Only the first selected row is acted on, whatever else is selected.
			long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
			DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
			String billid = (String)((DynamicObject)col.get(0)).get("billid");
			String imageEntityName = "billimagemaintain";
			String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
			QFilter qFilter = new QFilter("billid", "=", billid);
			DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[] {
					qFilter });
			String imageNumber = null;
			// With no billimagemaintain record, imageNumber stays null. isEmpty treats null and ""
			// alike, so both lead to the "no image" tip.
			if (image != null) {
				imageNumber = image.get("imagenumber").toString();
			}
			if (StringUtils.isEmpty(imageNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10",
						"ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
                // The rescan dialog opens only for image states "2" and "4". Any other state gets
                // the same "no image" tip as a missing image.
                if (imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4")) {
                    this.openRescanDialog();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10",
                            "ssc-task-formplugin", new Object[0]));
                }

			} catch (Exception e) {
				log.error("退扫更新表出错：" + e.getMessage(), e);
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("退扫更新表出错：%s。", "MytaskListPlugin_16",
								"ssc-task-formplugin", new Object[0]), new Object[] { e.getMessage() }));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void reScanAction(Map<String, Object> dataMap) {
		List<Long> rescanids = (List<Long>)dataMap.get("rescanids");
		RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
		String rescan = rescanSelectorUtil.transformRescan(rescanids);
		List<Long> selectedRowIds = this.getSelectedRowIds();
		if (selectedRowIds.isEmpty()) {
			return;
		}
		Long taskId = selectedRowIds.get(0);
		DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(taskId, false);
		if (CollectionUtils.isEmpty(col)) {
			return;
		}
		String billid = (String)((DynamicObject)col.get(0)).get("billid");
		String imageEntityName = "billimagemaintain";
		String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
		QFilter qFilter = new QFilter("billid", "=", billid);
		DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields,
				new QFilter[] { qFilter });
		String imageNumber = "";

		if (image != null) {
			imageNumber = image.get("imagenumber").toString();
		}
		// Step order is the image-service rescan, then the state-change record with state "5",
		// then the image account set to "3", then the task message. No transaction is opened here,
		// so steps finished before a failure are not undone by this method.
		try {
			log.info("--imagenumber：" + imageNumber + " billid:" + billid);
			SscImageServiceHelper.rescan(imageNumber, billid, rescan);
            insertStateChange(rescan, null, "5");
			SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
			updateTaskMsg(null, rescan, "5");
			// The task's rescanopinion and approveop "4" are saved only when exactly one row is
			// selected.
			if (selectedRowIds.size() == 1) {
				Long taskid = selectedRowIds.get(0);
				QFilter toDisfilter = new QFilter("id", "in", taskid);
				DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("task_task",
						"pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,unpassreasonid,pendingopinion,rescanopinion,unpassreasondesc,unpassreasondata",
						new QFilter[]{toDisfilter});
				taskObj.set("rescanopinion", rescan);
				taskObj.set("approveop", "4");
				SaveServiceHelper.save(new DynamicObject[] { taskObj });
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功", "MytaskListPlugin_35",
					"ssc-task-formplugin", new Object[0]));
		} catch (Exception exception) {
			// The full stack trace goes into both the log and the thrown message. Because the
			// exception propagates, the list refresh below runs only on success.
			log.error("退扫通知出错：" +exception.getMessage()+"\n"+ ExceptionUtil.getStackTrace(exception));
			throw new KDBizException(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin", new Object[0]), exception.getMessage()+"\n"+ ExceptionUtil.getStackTrace(exception)));
		}

		this.refreshBillListAp(true);
	}

	/**
	 * 打开退回重扫对话框
	 */
	private void openRescanDialog() {
		IFormView view = this.getView();
		ListShowParameter para = new ListShowParameter();
		para.setFormId("task_approvalrescan");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);

		// The task id comes from the page cache, not the selection. A missing or non-numeric value
		// makes Long.valueOf throw NumberFormatException.
		String taskid = (String)(this.getPageCache().get(KEY_TASK_ID));
		//校验任务是否仍然存在
		boolean exists = QueryServiceHelper.exists("task_task", (new QFilter("id", "=", Long.valueOf(taskid))).toArray());
		if(!exists){
			view.showErrorNotification(ResManager.loadKDString("该任务已被审核或重分配，请刷新后重试。", "MytaskListPlugin_64", "ssc-task-formplugin", new Object[0]));
			return;
		}
		List<Long> taskIds = new ArrayList<>(1);
		taskIds.add(Long.valueOf(taskid));
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		//任务对应的单据类型与任务类型列表
		List<Long> billTypeList = (List)billInfo.get("billtype");
		List<Long> taskTypeList = (List)billInfo.get("tasktypeid");
		if (billTypeList != null && billTypeList.size() != 0) {
			if (taskTypeList != null && taskTypeList.size() != 0) {
				// Only the first bill type and the first task type returned are used.
				long billtype = ((Long)billTypeList.get(0)).longValue();
				long tasktypeid = ((Long)taskTypeList.get(0)).longValue();
				RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
				Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billtype, tasktypeid);
				ListFilterParameter filter = new ListFilterParameter();
				filter.setFilter(new QFilter("id", "in", idSet));
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason",
						(Long)billInfo.get("sscid").get(0));
				filter.setFilter(baseDataFilter);
				para.setListFilterParameter(filter);
				// The chosen rescan reasons come back through the close callback under
				// "action_rescanreason".
				para.setCloseCallBack(new CloseCallBack(this, "action_rescanreason"));
				view.showForm(para);
			} else {
				view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。", "TaskApprevalPlugin_54", "ssc-task-formplugin", new Object[0]));
			}
		} else {
			view.showErrorNotification(ResManager.loadKDString("未能打开“退扫原因列表”。错误原因：未查询到此任务的业务单据。", "TaskApprevalPlugin_53", "ssc-task-formplugin", new Object[0]));
		}
	}


	/**
	 * 打开挂起原因选择对话框
	 */
	private void openPendingDialog(List<Long> taskIds) {
		IFormView view = this.getView();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_pendingreasonsel");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);

		BillList  billListAp = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
		if(selectedRows.size()==0 ){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		Long sscid = billInfo.get("sscid").get(0);
		para.setCustomParam("sscid", String.valueOf(sscid));
		para.setCloseCallBack(new CloseCallBack(this, "action_repending"));
		view.showForm(para);
	}

	/**
	 * 取消退扫按钮。
	 */
	private void cancelReScan() {
		String entityName = this.getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
		//校验选中行
		if (SscImageServiceUtil.showTips(selectedRows, getView())) {
			return;
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("选择的任务中包含\u201c质检任务\u201d，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
			return;
		}

		// Holds only the first selected id, which is what saveApproveop receives.
		List<Long> selectedRowIds = new ArrayList<>(10);

		if (checkTaskState("20")) {
			long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
			selectedRowIds.add(id);
			DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
			String billid = (String)((DynamicObject)col.get(0)).get("billid");
			String imageEntityName = "billimagemaintain";
			String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
			QFilter qFilter = new QFilter("billid", "=", billid);
			DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields,
					new QFilter[] { qFilter });
			String imageNumber = "";
			if (image != null) {
				imageNumber = image.get("imagenumber").toString();
			}
			if (StringUtils.isEmpty(imageNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10",
						"ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				log.info("通知--imagenumber：" + imageNumber + "billid:" + billid);
				SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
                insertStateChange("", null, "20");
				SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
				updateTaskMsg(null, "", "20");
				saveApproveop(selectedRowIds);
				this.getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "MytaskListPlugin_18",
						"ssc-task-formplugin", new Object[0]));
			} catch (Exception e) {
				log.error("取消退扫出错：" + e.getMessage(), e);
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("取消退扫出错，错误原因：%s。", "MytaskListPlugin_19",
								"ssc-task-formplugin", new Object[0]), new Object[] { e.getMessage() }));
			}
			// Runs after the catch, so the list is refreshed even when cancelling fails.
			this.refreshBillListAp(true);
		}
	}

	/**
	 * 打开轻分析页面
	 */
	private void qingView() {
		FormShowParameter showParameter = new FormShowParameter();
		String pageId = this.getView().getPageId();
		BillList list = (BillList)this.getControl("billlistap");
		//任务池类型
		String poolType = getPageCache().get("pooltype");
		String entityName = this.getTaskEntityFromCache(poolType);
		// Called before the form opens for its effect on the grid's form id for this pool type.
		swichGridBillFormID("task_task", poolType);
		showParameter.setCustomParam("billFormId", entityName);
		//列表当前的过滤条件
		String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.getFilterParameter().getQFilters(), false);
		IFormView view = this.getView();
		showParameter.setFormId("task_administrateqing");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setCustomParam("qFilter", qFilter);
		showParameter.setCustomParam("pageId", pageId);
		showParameter.setCustomParam("personid", RequestContext.get().getUserId());
		showParameter.setCaption(ResManager.loadKDString("我的任务轻分析", "MytaskListPlugin_20",
				"ssc-task-formplugin", new Object[0]));
		FormShowParameter parent = this.getView().getFormShowParameter();
		// The new tab gets this view's parent page id, so it sits under the same parent as the
		// list.
		showParameter.setParentPageId(parent.getParentPageId());
		view.showForm(showParameter);
	}
}
