package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.ssc.util.CirculateUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	private static final Log log = LogFactory.getLog(MytaskListPlugin.class);

	/**
	 * Pages whose form id is in this set get no item-click or after-operation handling from this
	 * plugin; both handlers return before doing anything.
	 */
	private Set<String> needSkipPages = new HashSet<>(
			Arrays.asList("task_doqualitymanagement", "task_administrate", "task_administratemain"));

	/**
	 * 打开审批意见及内部消息界面（驳回）
	 */
	private void openOpinionsAndInnerMsg4Repulse(String key, List<Object> decisionItemIds, List<Long> taskids,
			List<Object> withDrawalIds, String opinion, String innermsg, String nodeItemId) {
		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_taskapprevalmessage");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		parameEdit.setCloseCallBack(closeCallBack);
		// Null lists become empty lists, so the approval-message form always gets a list for these
		// three parameters, never null.
		if (decisionItemIds == null) {
			decisionItemIds = new ArrayList<>();
		}
		if (taskids == null) {
			taskids = new ArrayList<>();
		}
		if (withDrawalIds == null) {
			withDrawalIds = new ArrayList<>();
		}
		parameEdit.setCustomParam("decisionitemids", decisionItemIds);
		parameEdit.setCustomParam("nodeItemId", nodeItemId);
		parameEdit.setCustomParam("taskids", taskids);
		parameEdit.setCustomParam("withdrawalids", withDrawalIds);
		parameEdit.setCustomParam("opinion", opinion);
		parameEdit.setCustomParam("innermsg", innermsg);
		parameEdit.setCustomParam("key", key);
		// This flag is always 1 here, whatever the callback key.
		parameEdit.setCustomParam("ispass", 1);
		this.getView().showForm(parameEdit);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}

		// With no cached shared-center id, every toolbar key is ignored, including refresh. A
		// cached value that is not numeric makes Long.parseLong throw for the permission-checked
		// keys.
		String sscId = (String) this.getPageCache().get("sscid.id");
		if (StringUtils.isNotEmpty(sscId)) {
			String key = evt.getItemKey();
			switch (key) {
			case "mytask_viewflowchart":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.viewFlowchart();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看流程图”的权限。",
							"MytaskListPlugin_54", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_viewphotocheck":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.viewPhoto();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看影像”的权限。",
							"MytaskListPlugin_53", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_qingviewlist":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.qingView();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“轻分析”的权限。",
							"MytaskListPlugin_55", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_statetracker":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.stateTracker();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“状态跟踪”的权限。",
							"MytaskListPlugin_56", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_exportexcel":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.getView().invokeOperation("exportlistbyselectfields");
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“导出”的权限。",
							"MytaskListPlugin_57", "ssc-task-formplugin", new Object[0]));
				}
				break;

			// Refresh needs no permission check, unlike the other keys.
			case "refresh":
				this.refreshBillListAp(true);
				break;

			case "checkvoucherbtn":
				if (this.permission(key, Long.parseLong(sscId))) {
					VoucherUtil.checkVoucher(this.getView());
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。",
							"MytaskListPlugin_62", "ssc-task-formplugin", new Object[0]));
				}
				break;
			case "btncirculation":
				circulate();
				break;
			case "circulatelog":
				circulatelog();
				break;
			default:
				break;
			}
		}
	}
	
	private void circulate() {
		String entityName = getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		List<Long> taskIds = new ArrayList<>();
		for (ListSelectedRow selectedRow : selectedRows) {
			taskIds.add((Long)selectedRow.getPrimaryKeyValue());
		}
		// Exactly one row is required; zero rows and several rows both get the same tip.
		if (taskIds.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}
		Map<String, Object> result = CirculateUtil.checkTaskAndCirculateParam(taskIds.get(0),entityName);
		// The circulation form opens only when the check result allows it; otherwise the result's
		// own message is shown as a tip.
		if(!(boolean) result.get("canCirculate")){
			this.getView().showTipNotification((String)result.get("msg"));
			return;
		}
		// The form gets the workflow task id from the check result, not the list row's primary
		// key.
		Long wfTaskId = (Long) result.get("wfTaskId");
		// 展示传阅界面
		showCirculationPage(wfTaskId);
	}
	 
	/**
	 * 展示传阅界面
	 */
	private void showCirculationPage(Long assignId) {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", assignId);

        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4",
                "ssc-task-formplugin", new Object[0]));
        para.setCustomParams(customParams);
        CloseCallBack sortCallBack = new CloseCallBack(this, "showCirculationPage");
        para.setCloseCallBack(sortCallBack);
        this.getView().showForm(para);
    }
	
	
	private void circulatelog() {

		String entityName = getTaskEntityFromCache();

		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

		List<Long> taskIds = new ArrayList<>(8);

		for (ListSelectedRow selectedRow : selectedRows) {
			taskIds.add((Long) selectedRow.getPrimaryKeyValue());
		}

		if (taskIds.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		Object[] ids = selectedRows.getPrimaryKeyValues();
		if(QualityCheckSchemeUtil.isQualityCheckTask(ids,entityName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择审单任务查询“传阅记录”。", "TaskCirculationPlugin_8",
					"ssc-task-formplugin", new Object[0]));
			return;
		}
	
		// The size check above has already ensured exactly one id here.
		if (!taskIds.isEmpty()) {
			QFilter qFilter = new QFilter("id", "=", taskIds.get(0));
			DynamicObject dynamicObject;
			// Only "task_task" reads the current table; any other entity name reads
			// task_taskhistory.
			if (entityName.equals("task_task")) {
				dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[] { qFilter });
			} else {
				dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[] { qFilter });
			}
			// If assignid cannot be parsed, assignId stays 0 and only a warning is logged.
			Long assignId = 0L;
			String assignIdStr = dynamicObject.getString("assignid");
			try {
				assignId = Long.valueOf(assignIdStr);
			} catch (Exception e) {
				log.warn("错误的assignId：" + assignIdStr);
			}
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setFormId("task_taskcirculationlog");
			// With assignId 0 the "taskid" parameter is left out, so the log form opens without a
			// task id.
			if (!(assignId == 0L)) {
				para.setCustomParam("taskid", assignId);
			}
			para.setCaption(ResManager.loadKDString("传阅记录", "MytaskListPlugin_77", "ssc-task-formplugin", new Object[0]));
			this.getView().showForm(para);

		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}

		// Follow-up actions run only after a successful operation; a missing result counts as a
		// failure.
		if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
			return;
		}

		switch (e.getOperateKey()) {
		case "viewphoto":
			this.viewPhoto();
			break;
		case "rescan":
			reScan();
			break;
		case "cancelrescan":
			cancelReScan();
			break;
		case "pass":
			this.pass();
			break;
		case "repulse":
		// Both reject keys share one handler, which receives the key to tell them apart.
		case "repulse_both":
			this.noPass(e.getOperateKey());
			break;
		case "pause":
			this.pauseOp();
			break;
		case "cancelpause":
			this.cancelPauseOp();
			// Of these operations, only cancelpause refreshes the list here.
			this.refreshBillListAp(true);
			break;
		case "modifypriority":
			this.modifyTaskPriorityOp();
			break;
		case "ask":
			this.askTaskOp();
			break;
		case "askqualitytask":
			this.askQualityTaskOp();
			break;
		default:
			break;
		}
	}

	private void viewPhoto() {
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

		// When showTips returns true, the method stops. Otherwise the first selected row is used.
		if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
			return;
		}

		// The key is converted through its string form, so any key whose text is a decimal number
		// parses.
		Long selectedRowId = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + "");
		DynamicObjectCollection selectedRowData = null;
		// The boolean flag is true only when the cached pool type equals COMPLETE.
		if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
			selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, true);
		} else {
			selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
		}
		String imageNumber = ((DynamicObject) selectedRowData.get(0)).getString("imagenumber");
		String billid = ((DynamicObject) selectedRowData.get(0)).getString("billid");
		String billtype = ((DynamicObject) selectedRowData.get(0)).getString("billtype.bindbill.number");
		String pooltype = ((DynamicObject) selectedRowData.get(0)).getString("pooltype");
		String state = ((DynamicObject) selectedRowData.get(0)).getString("state");
		String qualitysamplelibrary = ((DynamicObject) selectedRowData.get(0)).getString("qualitysamplelibrary");

		// Images are editable only for a task in the PROCESSING pool whose state is TO_BE_AUDIT or
		// REUPLOAD_IMAGE and whose qualitysamplelibrary is null or "0". Otherwise isEdit is "0".
		boolean condition = StringUtils.isNotEmpty(pooltype) && StringUtils.isNotEmpty(state)
				&& pooltype.equals(TaskPoolTypeEnum.PROCESSING.getValue())
				&& (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
						|| state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))
				&& (qualitysamplelibrary == null || qualitysamplelibrary.equals("0"));

		String isEdit;
		isEdit = condition ? "1" : "0";
		SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(), isEdit);
	}

	private void viewFlowchart() {
		ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
		// As in circulate, exactly one row must be selected, but here empty and multiple
		// selections get separate tips.
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		if (selectedRows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "MytaskListPlugin_12",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		// The cast assumes the list's primary key is a Long.
		long id = ((Long) selectedRows.get(0).getPrimaryKeyValue()).longValue();

		DynamicObjectCollection col = null;
		if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
			col = TaskQueryServiceHelper.getDataMyTasklist(id, true);
		} else {
			col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
		}

		// Embedded bill types open a URL from the external system; all others open a flowchart for
		// the bill id.
		boolean isEmbed = ((DynamicObject) col.get(0)).getBoolean("billtype.isembed");

		if (isEmbed) {
			this.openEmbBillFlowChart(col);
		} else {
			this.openNoEmbBillFlowChart(col);
		}
	}

	private void doQuaTaskMsgAction(String msg) {
		// Unknown messages show no notification, but the list is still refreshed below.
		if ("submit".equals(msg)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MytaskListPlugin_30",
					"ssc-task-formplugin", new Object[0]), Integer.valueOf(5000));
		} else if ("haschecked".equals(msg)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("任务已发送给整改人进行整改。", "MytaskListPlugin_31", "ssc-task-formplugin", new Object[0]),
					Integer.valueOf(5000));
		} else if ("hasreturnorignalperson".equals(msg)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("任务已发送给质检员进行复核。", "MytaskListPlugin_32", "ssc-task-formplugin", new Object[0]),
					Integer.valueOf(5000));
		} else if ("returncheck".equals(msg)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("任务已退回给整改人进行再次整改。", "MytaskListPlugin_33", "ssc-task-formplugin",
							new Object[0]),
					Integer.valueOf(5000));
		} else if ("hasreviewd".equals(msg)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("任务已完成质检。", "MytaskListPlugin_34",
					"ssc-task-formplugin", new Object[0]), Integer.valueOf(5000));
		}
		this.refreshBillListAp(true);
	}

	private void openEmbBillFlowChart(DynamicObjectCollection col) {
		String url = getEmbWFCharUrl(col);

		// An empty or null URL is reported as an error, and nothing is opened.
		if (StringUtils.isEmpty(url)) {
			this.getView().showErrorNotification(ResManager.loadKDString("嵌入单据的“流程图url”为空。", "MytaskListPlugin_72",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		this.getView().openUrl(url);
	}

	private String getEmbWFCharUrl(DynamicObjectCollection col) {

		Long taskId = ((DynamicObject) col.get(0)).getLong("id");

		String pooltype = ((DynamicObject) col.get(0)).getString("pooltype");

		boolean isHis = false;
		// The pool type is matched ignoring case. For a completed task the history flag is passed
		// to the facade.
		if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
			isHis = true;
		}

		String erpNumber = ((DynamicObject) col.get(0)).getString("billtype.externalerp.number");

		// The facade is chosen by the external ERP number of the task's bill type.
		TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
		log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl taskID:" + taskId + ";isHis:" + isHis);

		String url = taskFacade.getEmbedWFUrl(taskId, isHis);

		log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl end");

		return url;
	}

	private void openNoEmbBillFlowChart(DynamicObjectCollection col) {
		String billid = (String) ((DynamicObject) col.get(0)).get("billid");
		long billtypeid = ((Long) ((DynamicObject) col.get(0)).get("billtype")).longValue();
		// Bill types whose ERP number is "EAS" (any case) use ViewFlowchartUtil. All others use
		// the platform workflow flowchart on this page.
		if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
			ViewFlowchartUtil.viewFlowchart(log, this.getView(), billid);
		} else {
			WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billid);
		}
	}

	private void askTaskOp() {
		FormShowParameter parameEdit = new FormShowParameter();
		String sscIDStr = (String) this.getPageCache().get("sscid.id");
		// Only a null id is rejected; an empty string still opens the form.
		if (sscIDStr == null) {
			this.getView()
					.showConfirm(ResManager.loadKDString("未维护共享中心，无法获取任务。", "MytaskListPlugin_13",
							"ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
			return;
		}
		parameEdit.setFormId("task_taskask");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("sscid.id", sscIDStr);
		parameEdit.setCustomParam("isQuality", "false");
		// Both ask operations use the same callback key and differ only in the isQuality parameter
		// ("false" here, "true" in askQualityTaskOp).
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_asktask");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}

	private void askQualityTaskOp() {
		FormShowParameter parameEdit = new FormShowParameter();
		String sscIDStr = (String) this.getPageCache().get("sscid.id");
		if (sscIDStr == null) {
			this.getView()
					.showConfirm(ResManager.loadKDString("未维护共享中心，无法获取任务。", "MytaskListPlugin_13",
							"ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
			return;
		}
		parameEdit.setFormId("task_taskask");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("sscid.id", sscIDStr);
		parameEdit.setCustomParam("isQuality", "true");
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_asktask");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}

}
