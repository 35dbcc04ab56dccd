package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;

/**
 * List plugin for task administration. It handles delete and mutex-cache removal confirmations,
 * priority changes, pending and unpending of tasks.
 */
public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	@Override
	public void confirmCallBack(MessageBoxClosedEvent arg0) {
		super.confirmCallBack(arg0);
		if ("deleteTask".equals(arg0.getCallBackId()) && MessageBoxResult.Yes.equals(arg0.getResult())) {
			Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
			List<Long> selectTaskIds = new ArrayList<>(selectedTasks.keySet());
			StringBuilder tipMsg = new StringBuilder();
			for (Long taskId : selectTaskIds) {
				// Any selected task still holding a mutex cache entry blocks the whole delete. All
				// such rows are listed in one tip and nothing is deleted. The stored row index is
				// zero-based, hence the +1 shown to the user.
				if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
					tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法删除。", "TaskAdministrateListPlugin_93", "ssc-task-formplugin"), selectedTasks.get(taskId) + 1));
				}
			}
			if (tipMsg.length() > 0) {
				getView().showTipNotification(tipMsg.toString());
				return;
			}
			if (selectTaskIds.size() == 1) {
				boolean deleteSuccess = false;
				DynamicObjectCollection tasks = null;
				try {
					// Rows are read before deleting so their bill numbers are still available for
					// the log afterwards.
					tasks = QueryServiceHelper.query("task_task", "id,billid,billtype,billnumber,billNo", new QFilter("id", "in", selectTaskIds).toArray());
					deleteSuccess = deleteTask(selectTaskIds.get(0));
				} catch (Exception e) {
					String errorMsg = e.getMessage();
					if (e instanceof KDException) {
						ErrorCode code = ((KDException)e).getErrorCode();
						// The error code message is used only when it is non-empty; otherwise the
						// exception message is shown.
						if (code != null && code.getMessage() != null && !code.getMessage().equals("")) {
							errorMsg = code.getMessage();
						}
					}
					getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败：%s", "TaskAdministrateListPlugin_17", "ssc-task-formplugin"), errorMsg));
				}
				// deleteSuccess stays false whenever the query or the delete throws, so tasks is
				// only used after it has been assigned.
				if (deleteSuccess) {
					addLog4DeletedTask(new ArrayList<>(tasks));
					getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskAdministrateListPlugin_16", "ssc-task-formplugin"));
				}
			} else {
				List<DynamicObject> deletedTasks = batchDeleteTasks(selectTaskIds);
				// size counts the selected rows and successNum counts the rows returned as
				// deleted. For example, 5 selected with 3 returned gives 5, 3 and 2 in the
				// message.
				int successNum = deletedTasks.size(), size = selectedTasks.size();
				if (successNum == size) {
					getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskAdministrateListPlugin_16", "ssc-task-formplugin"));
				} else {
					int failedNum = size - successNum;
					String notification = String.format(ResManager.loadKDString("执行删除任务%1$s条，其中成功%2$s条，失败%3$s条。", "TaskAdministrateListPlugin_57", "ssc-task-formplugin"), size, successNum, failedNum);
					getView().showTipNotification(notification);
				}
				// Only tasks returned as deleted are logged, so a partial batch still logs its
				// successes.
				addLog4DeletedTask(deletedTasks);
			}
			// The list refreshes after both paths, including a failed single delete.
			getView().invokeOperation("refresh");
		}else if ("removemutexcache".equals(arg0.getCallBackId()) && MessageBoxResult.Yes.equals(arg0.getResult())) {
			ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
			// Keys are turned into strings because the mutex cache is keyed by the string form of
			// the task id, as in the delete check above.
			String[] taskIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(Object::toString).toArray(String[]::new);
			MutexCacheHelper.batchRemoveMutexCache(taskIds);
			addLog4RemoveMutexCache(taskIds);
			getView().showSuccessNotification(ResManager.loadKDString("互斥缓存删除成功。",  "TaskAdministrateListPlugin_90", "ssc-task-formplugin"));
		}
	}

	/**
	 * Writes one operation log entry for a maintained task, using formId as the business object.
	 */
	private void addLog4MaintenanceTask(long taskId,String formId) {
		IFormView view = this.getView();
		String appNumber = view.getFormShowParameter().getAppId();
		// The app id falls back to a single space when the form has no app number or the app is
		// not in the metadata cache.
		String appId = " ";
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		MultiLangEnumBridge opName = new MultiLangEnumBridge("任务维护", "TaskAdministrateListPlugin_99", "ssc-task-formplugin");
		MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务id:%s，维护成功", "TaskAdministrateListPlugin_100", "ssc-task-formplugin");
		OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
		opLogAppInfo.setBizAppID(appId);
		opLogAppInfo.setBizObjID(formId);
		opLogAppInfo.setOpName("maintenanceTask", opName);
		opLogAppInfo.setOpDesc(opDes, String.valueOf(taskId));
		LogServiceHelper.addLog(opLogAppInfo);
	}

	private void addLog4DeletedTask(List<DynamicObject> deletedTasks) {
		IFormView view = this.getView();
		String appNumber = view.getFormShowParameter().getAppId();
		String appId = " ";
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		String entityId = view.getEntityId();
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除任务", "QualityCheckManagementListPlugin_55", "ssc-task-formplugin");
		MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务单据编号%s，删除成功。", "TaskAdministrateListPlugin_86", "ssc-task-formplugin");
		List<AppLogInfo> appLogInfoList = new ArrayList<>(deletedTasks.size());
		for (DynamicObject task : deletedTasks) {
			OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
			opLogAppInfo.setBizAppID(appId);
			opLogAppInfo.setBizObjID(entityId);
			opLogAppInfo.setOpName("deleteTask", opName);
			// Each row must carry "billnumber", which the query above selects.
			opLogAppInfo.setOpDesc(opDes, task.getString("billnumber"));
			appLogInfoList.add(opLogAppInfo);
		}
		// All entries go out in one batch call; the list is empty when nothing was deleted.
		LogServiceHelper.addBatchLog(appLogInfoList);
	}

	private void addLog4RemoveMutexCache(String[] taskIds) {
		IFormView view = this.getView();
		String appNumber = view.getFormShowParameter().getAppId();
		String appId = " ";
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		String entityId = view.getEntityId();
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除互斥缓存", "TaskAdministrateListPlugin_101", "ssc-task-formplugin");
		MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务ID：%s", "TaskAdministrateListPlugin_91", "ssc-task-formplugin");
		List<AppLogInfo> appLogInfoList = new ArrayList<>(taskIds.length);
		for(String id : taskIds) {
			OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
			opLogAppInfo.setBizAppID(appId);
			opLogAppInfo.setBizObjID(entityId);
			opLogAppInfo.setOpName("removeMutexCache", opName);
			opLogAppInfo.setOpDesc(opDes, id);
			appLogInfoList.add(opLogAppInfo);
		}
		LogServiceHelper.addBatchLog(appLogInfoList);
	}

	/**
	* 修改任务优先级
	*/
	private void taskModifypriority(ListSelectedRowCollection selectedRows) {
		// The key goes through its string form, so any numeric key type becomes a Long.
		Set<Long> selectedRowIds = selectedRows.stream()
				.map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + "")).collect(Collectors.toSet());
		List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
		Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());
		boolean displayImage = imageDisplayCtrl();
		for(Map<String ,Object> map : myTaskListInfo) {
			String state = (String) map.get("state");
			// A single task outside the allowed states aborts the action and opens no dialog.
			// "Image reupload" is accepted whether or not image display is on; only the message
			// text differs.
			if(!(state.equals(TaskStateEnum.TO_BE_DIS.getValue()) || state.equals(TaskStateEnum.DIS_EXCEPTION.getValue())
					|| state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))) {
				if (displayImage) {
					getView().showTipNotification(ResManager.loadKDString("只有“待分配”、“分配异常”、“待处理”或“影像重传”状态的任务可以修改优先级。", "TaskAdministrateListPlugin_18", "ssc-task-formplugin"));
				} else {
					getView().showTipNotification(ResManager.loadKDString("只有“待分配”、“分配异常”、“待处理”状态的任务才可以修改优先级。", "TaskAdministrateListPlugin_106", "ssc-task-formplugin"));
				}
				return;
			}
			// Collected priority ids limit the lookup to levels already used by the selected
			// tasks, which must also be enabled.
			Long priority = (Long) map.get("priority");
			priorityIdSet.add(priority);
		}

		// The selection is cached so the "task_modifypriority" close callback can find it after
		// the lookup closes.
		getPageCache().put("selectedTaskInfo", SerializationUtils.toJsonString(selectedRowIds));

		ListShowParameter para = new ListShowParameter();
		para.setLookUp(true);
		para.setBillFormId("task_tasklevel");
		para.setFormId("bos_listf7");
		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setMultiSelect(false);
		para.setShowTitle(false);
		para.setHasRight(true);
		para.setCloseCallBack(new CloseCallBack(this, "task_modifypriority"));
		ListFilterParameter filter = new ListFilterParameter();
		QFilter idFilter = new QFilter("id", "in", priorityIdSet);
		QFilter enableFilter = new QFilter("enable", "=", '1');

		filter.setFilter(idFilter.and(enableFilter));
		para.setListFilterParameter(filter);
		getView().showForm(para);
	}

	/**
	 * 取消暂挂功能
	 */
	private void taskUnpending(ListSelectedRowCollection selectedRows) {
		Set<Long> selectedIds = new HashSet<>(8);
		// Every selected row is checked before any service call. One missing or non-paused task
		// aborts the whole action.
		for (ListSelectedRow listSelectedRow : selectedRows) {
			Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
			selectedIds.add(selectedRowId);
			DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
			if (CollectionUtils.isEmpty(selectedRowData)) {
				getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。", "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
				return;
			}
			String state = (String) selectedRowData.get(0).get("state");
			if (!TaskStateEnum.PAUSE.getValue().equals(state)) {
				getView().showTipNotification(ResManager.loadKDString("只有“暂挂”状态的任务可以取消暂挂。", "TaskAdministrateListPlugin_20", "ssc-task-formplugin"));
				return;
			}
		}

		if (CollectionUtils.isEmpty(selectedIds)) {
			return;
		}
		// Tasks are cancelled one by one. The first failure stops the rest, and tasks already
		// handled stay cancelled. The success message appears only when every call succeeded.
		for (Long taskId : selectedIds) {
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("taskId", taskId);
			//当前人Id
			long currUserId = RequestContext.get().getCurrUserId();
			paramMap.put("currentPersonId", currUserId);
			//入口:列表
			paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
			//调用取消暂挂接口服务
			Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("ssc", "task",
					"ITaskService", "taskApproveByCancelPend", new Object[]{paramMap});
			// Only the exact string "false" counts as failure; any other value, including null, is
			// treated as success.
			String success = (String) resultMap.get("success");
			if ("false".equals(success)) {
				String msg = (String) resultMap.get("msg");
				String msgType = (String) resultMap.get("msgType");
				// An empty msgType is shown as a warning. An unknown type shows nothing but still
				// stops the loop.
				if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
					getView().showTipNotification(msg);
				} else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
					getView().showErrorNotification(msg);
				}
				return;
			}
		}
		getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。",  "MytaskListPlugin_48", "ssc-task-formplugin"));
	}

	/** 任务暂挂
	 * */
	private void taskPending(ListSelectedRowCollection selectedRows) {
		List<Long> taskIds = new ArrayList<>(10);
		boolean displayImage = imageDisplayCtrl();
		// Every row must be pending or image-reupload before the reason dialog opens; one bad row
		// stops the whole action.
		for (ListSelectedRow listSelectedRow : selectedRows) {
			Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
			taskIds.add(selectedRowId);//将暂挂的任务id添加进入
			DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false); //根据任务id获取到对应的任务
			if (CollectionUtils.isEmpty(selectedRowData)) {
				getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。", "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
				return;
			}
			String state = (String) selectedRowData.get(0).get("state");
			if(!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())){
				if (displayImage) {
					getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务可以暂挂。", "TaskAdministrateListPlugin_23", "ssc-task-formplugin"));
				} else {
					getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以暂挂。", "TaskAdministrateListPlugin_107", "ssc-task-formplugin"));
				}
				return;
			}
		}

		openPendingDialog(taskIds); //弹出暂挂原因选择界面
	}

	/**
	 * 获取审批信息
	 */
	private void getShowTasAppreavel(String key) {
		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_taskapprevalmessage");
		parameEdit.getShowParameter().setCustomParam("isTaskadministor", true);
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("key", key);
		// The key serves both as a custom parameter and as the close callback id, so the callback
		// can tell which action opened the form.
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		parameEdit.setCloseCallBack(closeCallBack);
		getView().showForm(parameEdit);
	}


	/**
	 * 暂挂弹出对话框选择原因
	 */
	private void openPendingDialog(List<Long> taskIds) {
		IFormView view = this.getView();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_pendingreasonsel");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);
		BillList list = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// The selection is read again from the list control; an empty selection only shows a tip.
		if (selectedRows.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
			return;
		}
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		// Only the first sscid is passed on. Both the "sscid" entry and at least one element must
		// be present, or this line throws.
		Long sscid = billInfo.get("sscid").get(0);
		para.setCustomParam("sscid", String.valueOf(sscid));
		para.setCloseCallBack(new CloseCallBack(this, "task_taskpause"));
		view.showForm(para);
	}

}
