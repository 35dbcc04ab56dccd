package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

public class MytaskListPlugin  extends AbstractListPlugin implements  ClickListener,ItemClickListener{
	private static final Log log = LogFactory.getLog(MytaskListPlugin.class);
	/**
	 * 不通过<br/>
	 */
	private void noPassAction(Map<String,Object> params) {
		// A missing key yields null here, and a null opinion or innermsg sends the flow to the
		// "请录入审批意见" tip at the end.
		String opinion = params.get("opinion")==null ? null : params.get("opinion").toString();
		String innermsg = params.get("innermsg")==null ? null : params.get("innermsg").toString();
		String btnKey = params.get("btnkey")==null ? null : params.get("btnkey").toString();
		List<Long> taskids =  (List<Long>) params.get("taskids");
		List<Object> decisionitemids = (List<Object>) params.get("decisionitemids");
		String nodeItemId = (String) params.get("nodeItemId"); //当前操作按钮对应的审批子项标识
		// Cached so that later steps of this operation can read which approval sub-item the button
		// belongs to.
		this.getView().getPageCache().put("nodeItemId", nodeItemId);
		//退回原因
		List<Object> withDrawalIds =  (List<Object>) params.get("withdrawalids");
		// 获取选择的单据taskid
		List<Long> pkIds = getSelectedRowIds();
		if((opinion!=null) && (innermsg!=null)) {
			// Checks the selected rows, not taskids, and runs before the btnup branch, so a
			// deleted business bill blocks even the withdrawal dialog.
			List<String> notExistList = getNotExistsTaskData(pkIds);
			if(!CollectionUtils.isEmpty(notExistList)) {
				String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
				String noExistsTaskMsg = ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
						"MytaskListPlugin_59", "ssc-task-formplugin",new Object[]{join});
				getView().showErrorNotification(noExistsTaskMsg);
				return;
			}
			// btnup opens the withdrawal-reason dialog and submits nothing here.
			if("btnup".equalsIgnoreCase(btnKey)) {
				this.openWithDrawalDialog(this.getView(), "bd_nopass", taskids, decisionitemids, withDrawalIds, opinion, innermsg, nodeItemId);
				return;
			}
			// An empty or missing taskids list ends silently. This also guarantees taskids.get(0)
			// in getTaskAndApprevalOld has an element.
			if(taskids==null||taskids.size()==0){
				return;
			}

			String withdrawal = ""; // 退回原因，需要通知提单人
			// withDrawalIds may be empty, in which case withdrawal stays "".
			DynamicObjectCollection rejectInfos = QueryServiceHelper.query("task_withdrawal", "id,name", new QFilter[]{new QFilter("id", "in", withDrawalIds)});
			if (rejectInfos != null && rejectInfos.size() > 0) { //退回原因可能为空
				// Reason names are joined with ";", e.g. reasons "A" and "B" become "A;B".
				withdrawal = String.join(";", rejectInfos.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
			}

			String isEmbed = this.getView().getPageCache().get("isembed");
			// isembed is set by pass() from the first task with a numeric billid. If it is absent
			// or not "true", the standard path is used.
			if(StringUtils.isNotEmpty(isEmbed)&&Boolean.parseBoolean(isEmbed)) {  //内嵌单据按照旧的方式处理
				getTaskAndApprevalOld(opinion, innermsg, taskids, decisionitemids, withdrawal, withDrawalIds, pkIds);

			}else {//标准单据按照标准方式进行处理
				int totalSuccessCount = getTaskAndApprevalNew("bd_nopass", pkIds, opinion, innermsg, decisionitemids, withdrawal, withDrawalIds, this.getView());
				// The success tip appears only when every selected row succeeded. With partial
				// success it is skipped, but the list is still refreshed.
				if (!CollectionUtils.isEmpty(pkIds) && totalSuccessCount == pkIds.size()) {
					///提示操作成功
					String msg0 = ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "ssc-task-formplugin");
					getView().showSuccessNotification(msg0);
				}
				this.refreshBillListAp(true);
			}
		}else {
			String noteMsg =ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin");
			this.getView().showTipNotification(noteMsg);
		}
	}

	private void getTaskAndApprevalOld(String opinion, String innermsg, List<Long> taskids, List<Object> decisionitemids, String withdrawal, List<Object> withDrawalIds, List<Long> pkIds) {
		IFormView view = getView();
		DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskids, "task_task");
        String billnumber = null;
		String billNo = null;
		Long billid = 0L;
		// Tasks whose billid is not numeric are skipped. The first failed voucher check aborts the
		// whole no-pass for all tasks.
		for (DynamicObject task : taskVoucherInfos) {
			if (!StringUtils.isNumeric(task.getString("billid")))
				continue;
			billid = task.getLong("billid");
			billnumber = task.getString("billnumber");
			billNo = task.getString("billNo");
			if (!VoucherUtil.voucherVerifyByReturn(billnumber, billid, view, null, billNo)) {
				return;
			}
		}

		// 检查重扫操作
		String action = getPageCache().get("action");
		// The rescan is done only when the cached action is repulse_both. pass() clears that
		// cache.
		if ("repulse_both".equals(action)) {
			if (!this.checkTaskState("5")) {
				return;
			}

			// A rescan failure is logged and shown, and returns before any reason is saved or
			// approval is made.
			try {
				this.checkRescan(opinion, innermsg, withdrawal);
			} catch (Exception exception) {
				log.error("退扫通知出错：" + exception.getMessage(), exception);
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin"), exception.getMessage()));
				return;
			}
		}
		// The reasons are saved against the first task id only.
		saveUnPassResion(withDrawalIds, taskids.get(0)); // 保存不通过原因
		// 参与决策活动
		if(decisionitemids!=null && decisionitemids.size()!=0) {
			this.getTaskAndApprevalExt("bd_nopass",opinion, innermsg, taskids, decisionitemids, withDrawalIds, this.getView(), false);
			return;
		}
		this.getTaskAndAppreval("bd_nopass", pkIds, opinion, innermsg, withDrawalIds, this.getView(), false);
	}

	private void pass() {
		IFormView view = getView();
		Long billtypeid = 0L;
		Long tasktypeid = 0L;
		String billnumber = "";
		String billid = "";
		BillList billlistap = this.<BillList> getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		// Clears any action cached by an earlier operation, since getTaskAndApprevalOld reads it
		// to decide on a rescan.
		this.getPageCache().put("action", null);

		// 未对跨单据类型做数据处理，直接提示并return
		if (checkTaskState(selectedRows, "pass")) {
			List<Long> taskIdList = new ArrayList<>(10); // 存储taskId的集合
			Object[] ids = selectedRows.getPrimaryKeyValues();
			for (Object item : ids) {
				// The primary keys must be Long, or this cast throws ClassCastException.
				taskIdList.add((Long) item);
			}
			if (!TaskApprevalPluginUtil.beforeApprovalValidateBillType(taskIdList)) {
				getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同类型的业务单据,请选择同一类型的业务单据数据。", "MytaskListPlugin_7", "ssc-task-formplugin"));
				return;
			}
			if (!TaskApprevalPluginUtil.beforeApprovalValidateTaskType(taskIdList)) {
				getView().showTipNotification(ResManager.loadKDString("请选择相同任务类型的任务。", "MytaskListPlugin_8", "ssc-task-formplugin"));
				return;
			}

			DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(taskIdList, "task_task");
			boolean isEmbedFlag = false;

			if (taskObjs != null && taskObjs.size() > 0) {
				for (DynamicObject task : taskObjs) {
					billtypeid = task.getLong("billtype");
					tasktypeid = task.getLong("tasktypeid");
					billnumber = task.getString("billnumber");
					billid = task.getString("billid");

					// One inquiry-bill task in the selection rejects the whole selection.
					if ("dhc_inquirybill".equals(billnumber)) {
						getView().showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，不能处理，请重新选择。", "MytaskListPlugin_63", "ssc-task-formplugin"));
						return;
					}
					if (!StringUtils.isNumeric(billid))
						continue;

					boolean isEmbed = task.getBoolean("billtype.isembed");

					if(isEmbed) {  //内嵌单据类型处理方式
						// For embedded bill types the voucher check is strict, and a failure stops
						// before the opinion dialog opens.
						if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, null)) {
							return;
						}
					}else {  //自定义单据和自定义任务类型的处理方式
						//弱校验，只给出提示，不影响后续的处理
						String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid));
						if (StringUtils.isNotEmpty(voucherMsg)) {
							getView().showTipNotification(String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"), voucherMsg));
						}
					}

					// Only the first qualifying task sets isembed. Mixed bill types were already
					// rejected above, so it stands for the whole selection.
					if(!isEmbedFlag) {   //暂存单据是否为内嵌
						this.getView().getPageCache().put("isembed", String.valueOf(isEmbed));
						isEmbedFlag = true;
					}
				}
			}
			//校验抽检环节，不满足时不允许审批
            if (!ArtiCheckPointUtil.isArtiCheckPointSelectedOfList(getView(), taskIdList)) {
                return;
            }
			// The opinion dialog opens only after all checks pass. Its close callback
			// "action_pass" leads on to passAction.
			openOpinionsAndInnerMsg4Pass();
		}
	}
	private void passAction(Map<String,Object> params) {
		String opinion = params.get("opinion")==null ? null : params.get("opinion").toString();
		String innermsg = params.get("innermsg")==null ? null : params.get("innermsg").toString();
		List<Long> taskids =  (List<Long>) params.get("taskids");
		List<Long> pkIds = getSelectedRowIds();
		if((opinion!=null) && (innermsg!=null)) {
			List<String> notExistList = getNotExistsTaskData(pkIds);
			if(!CollectionUtils.isEmpty(notExistList)) {
				String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
				String noExistsTaskMsg = ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
						"MytaskListPlugin_59", "ssc-task-formplugin",new Object[]{join});
				getView().showErrorNotification(noExistsTaskMsg);
				return;
			}

			// This checks the current selection, which may have changed while the opinion dialog
			// was open.
			if(pkIds.isEmpty()) {
				String noteMsg = ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin");
				this.getView().showTipNotification(noteMsg);
				return;
			}

			String isEmbed = this.getView().getPageCache().get("isembed");
			// isEmbed is passed through, so batch processing can choose its own path.
			if(isBatchProcessing(pkIds, taskids)){
				batchProcessing("bar_pass", opinion, innermsg, pkIds, taskids, null, null, isEmbed);
				return;
			}

			if(StringUtils.isNotEmpty(isEmbed)&&Boolean.parseBoolean(isEmbed)) {//内嵌单据按照旧的方式处理
				this.getTaskAndAppreval("bar_pass",pkIds, opinion, innermsg, null, this.getView(), false);
			}else {//标准单据按照标准方式进行处理
				int totalSuccessCount = getTaskAndApprevalNew("bar_pass", pkIds, opinion, innermsg, null, null, null, this.getView());
				if (!CollectionUtils.isEmpty(pkIds) && totalSuccessCount == pkIds.size()) {
					///提示操作成功
					String msg0 = ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "ssc-task-formplugin");
					getView().showSuccessNotification(msg0);
				}
				this.refreshBillListAp(true);
			}
		}else {
			String noteMsg = ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin");
			this.getView().showTipNotification(noteMsg);
		}
	}

	/**
	 * Returns the bill numbers of tasks whose business bill no longer exists. Each task's bill
	 * type id is mapped to an entity number, and billid is queried as a Long when numeric,
	 * otherwise as a string. An empty input gives an empty result. A task id with no task_task row
	 * is not reported.
	 */
	private List<String> getNotExistsTaskData(List<Long> taskIds) {
		QFilter filter = new QFilter("id", "in", taskIds);
		String selector = "id,billtype,billid,pooltype,billnumber";
		DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
		Map<Long, String> billTypeMap = buildTypeMap();
		List<String> notExistList = new ArrayList<>(20);
		for (DynamicObject dyo : taskList) {
			// 单据类型
			String metaNum = billTypeMap.get(dyo.getLong("billtype.id"));
			Object billId = null;
			if(StringUtils.isNumeric(dyo.getString("billid"))) {
				billId = dyo.getLong("billid");
			}else {
				billId = dyo.getString("billid");
			}
			QFilter idFilters = new QFilter("id","=", billId);
			boolean exists = QueryServiceHelper.exists(metaNum, new QFilter[] {idFilters});
			if(!exists) {
				notExistList.add(dyo.getString("billnumber"));
			}
		}
		return notExistList;
	}
	/**
	 * All selected tasks and all their rows must pass. The first failure shows a tip and returns
	 * false. Operation keys other than repulse, repulse_both and pass skip the state rule but
	 * still require billid, billtype and tasktypeid.
	 */
	private boolean checkTaskState(ListSelectedRowCollection selectedRows ,String operationKey) {

		// The cached state is the list-level state. Completed states reject the operation before
		// any row is read.
		String state = (String) getPageCache().get("state");
		String entityName = this.getTaskEntityFromCache();
		//检测选中行数
		if (selectedRows.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
			return false;
		}
		//已审批状态任务不再执行
		if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
			getView().showTipNotification(ResManager.loadKDString("“已完成”的任务，无需审批。","MytaskListPlugin_2", "ssc-task-formplugin"));
			return false;
		}

		Object[] ids =  selectedRows.getPrimaryKeyValues(); //获取当前页面选中行集合
		if(QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)){
			getView().showTipNotification(ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
			return false;
		}

		// This only changes the wording of the tip; the allowed states are the same either way.
		boolean displayImage = imageDisplayCtrl();
		for(int m =0; m<selectedRows.size();m++){//链表中检测需要的所有任务
			// Going through a string accepts a key that is either a Long or a numeric string.
			Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue()+"");
			DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id,false);
			for (int i = 0; i < col.size(); i++) {
				String tempState = ((DynamicObject)col.get(i)).getString("state");

				//退回和重扫必须待处理、退扫或影像重传状态才能进行操作
				if("repulse".equals(operationKey) || "repulse_both".equals(operationKey)) {
					//待处理,退扫,影像重传
					if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.RESCAN.getValue().equals(tempState)
							&& !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
						if (displayImage) {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”、“退回重扫”、“影像重传”状态的任务才能进行“不通过”操作。", "MytaskListPlugin_81", "ssc-task-formplugin"));
						} else {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才能进行“不通过”操作。", "MytaskListPlugin_82", "ssc-task-formplugin"));
						}
						return false;
					}
				}else if("pass".equals(operationKey)){
					if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
						if (displayImage) {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”和“影像重传”状态的任务才能进行“通过”操作。", "MytaskListPlugin_4", "ssc-task-formplugin"));
						} else {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才能进行“通过”操作。", "MytaskListPlugin_78", "ssc-task-formplugin"));
						}
						return false;
					}
				}

				if(((DynamicObject)col.get(i)).get("billid") == null || ((DynamicObject)col.get(i)).get("billtype") == null ||((DynamicObject)col.get(i)).get("tasktypeid") == null) {
					getView().showTipNotification(ResManager.loadKDString("此任务数据有误。","MytaskListPlugin_5", "ssc-task-formplugin"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 *  打开弹出框填写审批意见<br/>
	 *  通过打开普通表框
	 */
	private void openOpinionsAndInnerMsg4Pass() {
		BillList billlistap = this.<BillList> getControl("billlistap");
		ListSelectedRow selectedRowInfo = billlistap.getCurrentSelectedRowInfo(); //获取当前行信息
		long  taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));

		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_taskapprevalmessage");
		// Only the focused row's id goes in as taskids. passAction compares it with the full
		// selection to decide on batch processing.
		parameEdit.setCustomParam("taskids", Collections.singletonList(taskId));
		parameEdit.setCustomParam("ispass", 0);
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_pass");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}


}
