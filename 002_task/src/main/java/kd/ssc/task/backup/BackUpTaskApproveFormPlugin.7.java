package kd.ssc.task.backup;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.image.SscImageServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
		BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * 根据任务id获取taskbill的扩展属性对象（此对象是基类而非具体扩展结构）
	 * 不是很好，不能强转。
	 */
	public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
		String extParamEntityName = "task_ext_param";
		if (isHis) {
			extParamEntityName = "taskhis_ext_param";
		}
		QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
		DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName, "extparam_tag,isstoredindb",
				new QFilter[] { extParamFilter });
		if (extParamArrays.length < 1) {
			return null;
		}

		DynamicObject extParam = extParamArrays[0];
		return extParam;
	}

	private boolean openNextBillView(String billID, String bindform, Long taskid, String bizdata, String state,
			String pooltype, String pooltype_mytask, String billNumber) {

		if (StringUtils.isBlank(billID)) {
			getView().showErrorNotification(
					ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
							"ssc-task-formplugin", new Object[] { billNumber }));
			return false;
		}

		// For KDCC bindings, the bill is also checked for existence in the entity cached as
		// metadatatType. A missing bill shows the same "may have been deleted" error and nothing
		// is opened.
		if ("KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(billID));
			boolean exists = QueryServiceHelper.exists(this.getPageCache().get("metadatatType"),
					new QFilter[] { idFilter });
			if (!exists) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
								"ssc-task-formplugin", new Object[] { billNumber }));
				return false;
			}
		}

		BillShowParameter parameter = new BillShowParameter();
		// bizdata is passed to the bill only when the extension bill is not stored in the
		// database. Otherwise the bill loads from storage by its pk.
		if (bizdata != null && !this.isExtBillStoreInDB(taskid)) {
			parameter.getCustomParams().put("bizdata", bizdata);
		}

		parameter.setPkId(billID);
		parameter.setFormId(bindform);

		parameter.getOpenStyle().setTargetKey("billcontainer");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		// A task opened outside the my-task pool is read-only. From my-task it opens editable, in
		// submitted state.
		if (pooltype_mytask == null) {
			parameter.setStatus(OperationStatus.VIEW);
		} else {
			parameter.setStatus(OperationStatus.EDIT);
			// 设置单据状态为已提交状态
			parameter.setBillStatus(BillOperationStatus.SUBMIT);
		}
		parameter.setCustomParam("taskID", taskid.toString());
		parameter.setCustomParam("billID", billID);
		parameter.setCustomParam("sscId", this.getPageCache().get("sscid"));
		parameter.setCustomParam("pooltype", pooltype);
		parameter.setCustomParam("pooltype-mytask", pooltype_mytask);
		parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);

		// This must come after the status assignment above, so an audited task always ends up in
		// view mode whichever pool it came from.
		boolean isLock = isOperLocked(state, pooltype);
		if (isLock) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.setBillStatus(BillOperationStatus.VIEW);
		}
		parameter.setHasRight(true);

		// 加入自定义插件
		parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
		parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");

		parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");

		// The load flag is set before showForm, while pageID is only known once the parameter has
		// been shown. Both are read back from the page cache.
		this.getPageCache().put("SSC_FORM_ISLOAD", "true");
		this.getView().showForm(parameter);

		// 放入缓存中
		this.getPageCache().put("pageID", parameter.getPageId());

		return true;
	}

	private boolean isExtBillStoreInDB(Long taskid) {
		boolean isStoreInDb = false;
		// KDCC 单据不存数据库
		if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
			return false;
		}
		DynamicObject extParam = this.getExtparam();
		if (extParam == null) {
			return false;
		}
		isStoreInDb = extParam.getBoolean("isstoredindb");
		return isStoreInDb;

	}

	private void setAuditButtonVisble(FormShowParameter formShowParameter, String state, String pooltype) {
		// 如果是系统管理员登陆则显示“修复数据”按钮，其他情况都不显示
		Object valueoffrom = formShowParameter.getCustomParam("from");
		Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
		Object billTypeId = formShowParameter.getCustomParam("billtypeid");
		// The data-fix button stays visible only when opened with from = "admin" and the pool is
		// the processing pool.
		if (!"admin".equals(valueoffrom) || !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "fixdata" });
		}

		// Any non-null "from" value hides voucher generation, not only "admin".
		if (valueoffrom != null) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "genvoucher" });

		}

		// 设置按钮权限
		boolean isLock = isOperLocked(state, pooltype);
		if (isLock) {
			this.getView().setEnable(Boolean.FALSE,
					new String[] { "nexttask", "bar_pass", "bd_nopass", "bar_repulse", "bar_rescan", "bar_cancelrescan",
							"bar_pending", "bar_cancelpause", "opinion", "innermsg", "save", "genvoucher",
							"bar_return" , "bar_returnboth"});
		}

		// A missing taskid becomes the string "null", which toLong turns into -1. The lookup then
		// finds no task and returns before the decision item is set.
		String taskid = formShowParameter.getCustomParam("taskid") + "";
		QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1l));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[] { qFilter });
		if (dynamicObject == null)
			return;
		Object source = dynamicObject.get("source");
		Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2"));
		boolean processRet = true;
		// Sources "1" and "2" turn the decision item off. Source "5" keeps it on only when the
		// child bill's taskoriginal is "2" or null. Every other source keeps it on.
		if (null != source && notParSet.contains(source.toString())) {
			processRet = false;
		} else if (null != source && StringUtils.equals(source.toString(), "5")) {
			String entityName = "task_taskbill";
			String selectFields = "id,entryentity.childpkid as childpkid";
			QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
			QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
			DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields,
					new QFilter[] { billTypeFilter, taskTypeFilter });
			// Any of these early returns skips setDecisionItem entirely, rather than calling it
			// with the default true.
			if (dynObjCol == null)
				return;
			Long childpkid = dynObjCol.getLong("childpkid");
			QFilter filter = new QFilter("id", "=", childpkid);
			DynamicObject dyo = QueryServiceHelper.queryOne("task_taskbill_child", "taskoriginal",
					new QFilter[] { filter });
			if (dyo == null)
				return;
			Object taskoriginal = dyo.get("taskoriginal");
			if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
				processRet = false;
			}
		}
		setDecisionItem(processRet);
	}

	/**
	 * 设置审批意见和内部消息
	 */
	private void setApprovalHandleMsg(FormShowParameter formShowParameter) {
		String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");

		String operation = (String) this.getModel().getValue("operationgroupfield");
		// A default opinion is generated only when none was passed in, and only for operation "1"
		// (pass) or "2" (reject). Any other operation leaves the opinion blank.
		if (StringUtils.isBlank(apprevalmessage)) {
			String taskId = this.getPageCache().get("taskid");

			if ("1".equals(operation)) {
				apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), true);
			} else if ("2".equals(operation)) {
				apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), false);
			}
		}

		String innermsg = (String) formShowParameter.getCustomParam("innermsg");
		IDataModel dataModel = this.getModel();
		dataModel.setValue("opinion", apprevalmessage);
		dataModel.setValue("innermsg", innermsg);

		// The opinion is cached per operation so each operation keeps its own text.
		if ("1".equals(operation)) {
			getPageCache().put("apprevalmessage_success", apprevalmessage);
		} else if ("2".equals(operation)) {
			getPageCache().put("apprevalmessage_fail", apprevalmessage);
		}
	}

	/**
	 * 设置审核记录
	 */
	private void setAuditRecord(Long taskid, Long billTypeId) {
		boolean isHist = isHisTask();
		FormShowParameter parameEdit = TaskApproveUtil.setAuditRecord(taskid, billTypeId, isHist);
		this.getView().showForm(parameEdit);

		List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setPauseRecord(taskid, isHist);
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("isPC", "true");
		((ApprovalRecord) this.getControl("pauserecordap")).setParameters(params);
		((ApprovalRecord) this.getControl("pauserecordap")).setArData(approvalRecordGroups);
	}

	/**
	 * 判断是否为历史任务
	 */
	private boolean isHisTask() {
		boolean isHist = false;
		Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");
		// A task counts as history only when sourcetaskid is present and parses to a value above
		// zero. A non-numeric value throws.
		isHist = null != sourcetaskid && Long.parseLong(sourcetaskid.toString()) > 0;
		return isHist;
	}

	/**
	 * 是否进行加锁，审批通过和审批驳回的按钮不可操作
	 */
	private boolean isOperLocked(String state, String pooltype) {
		boolean isLock = false;
		// Only the audit-passed and audit-not-passed states lock the task. All other states leave
		// the buttons usable.
		if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
				|| TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
			isLock = true;
		}

		return isLock;
	}

	/**
	 * 档案调阅业务
	 */
	private void viewphoto() {
		if (this.isEmbedBill()) {
			this.embedViewPhoto();
		} else {
			this.notembedViewPhoto();
		}
	}

	private void embedViewPhoto() {
		this.viewPhotoBase();
	}

	private void notembedViewPhoto() {
		this.viewPhotoBase();
	}

	private void viewPhotoBase() {
		String imageNumber = this.getPageCache().get("imageNumber");
		String billId = this.getPageCache().get("billID");
		String billtype = this.getPageCache().get("metadatatType");

		Object valueoffrom = this.getView().getFormShowParameter().getCustomParam("from");
		String state = this.getPageCache().get("state");
		String pooltype = this.getPageCache().get("pooltype");
		String pooltype_mytask = this.getPageCache().get("pooltype-mytask");

		// When pooltype is absent, the my-task pool type stands in for it in the edit check below.
		if (pooltype == null) {
			pooltype = pooltype_mytask;
		}

		String isEdit;
		// Images are editable ("1") only when opened without "from", the state is "1" or "7", and
		// the pool type is "1". Everything else is view-only ("0").
		if (valueoffrom != null) {
			isEdit = "0";
		} else if (state != null && pooltype != null && (state.equals("1") || state.equals("7"))
				&& pooltype.equals("1")) {
			isEdit = "1";
		} else {
			isEdit = "0";
		}
		SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, this.getView(), isEdit);
	}

	@Override
	public void entryRowClick(RowClickEvent arg0) {
		if ((arg0.getSource() instanceof CardEntry) && ((CardEntry) arg0.getSource()).getKey().equals("entryentity")) {
			// 获取行索引
			int row = arg0.getRow();

			IPageCache pageCache = this.getView().getPageCache();

			// A pending checkPass flag suppresses exactly one toggle. It is removed after every
			// click on the entry, whether or not it suppressed anything.
			if (!"true".equals(pageCache.get("checkPass"))) {

				IDataModel model = this.getModel();

				Boolean checkboxfieldValue = (Boolean) model.getValue("checkboxfield", row);

				// The value is flipped inside beginInit/endInit so no change event fires. The
				// refresh and the change handling are then done explicitly below.
				model.beginInit();

				model.setValue("checkboxfield", !checkboxfieldValue, row);

				model.endInit();

				this.getView().updateView("entryentity");

				this.checkBoxFieldChanged(!checkboxfieldValue);
			}

			pageCache.remove("checkPass");
		}
	}

	public void entryRowDoubleClick(RowClickEvent arg0) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("chooseOpinion".equals(closedCallBackEvent.getActionId())) {
			Object rtnData = closedCallBackEvent.getReturnData();

			if (rtnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;

				String opinion = this.getOpinions(rtnCollection);

				this.getModel().setValue("opinion", opinion);

				String operation = (String) this.getModel().getValue("operationgroupfield");

				if ("1".equals(operation)) {
					getPageCache().put("apprevalmessage_success", opinion);
				} else if ("2".equals(operation)) {
					getPageCache().put("apprevalmessage_fail", opinion);
				}
			}
		} else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}

			Object returnData = closedCallBackEvent.getReturnData();

			WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();

			List<Long> withdrawalids;

			String withdrawal;

			// The withdrawal selector returns either selected list rows or a map holding
			// "withdrawalids". Both yield the same id list. The list is cached as JSON for the
			// later save.
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection) returnData;

				withdrawalids = withdrawalidList.stream().map((value) -> (Long) value.getPrimaryKeyValue())
						.collect(Collectors.toList());

				// 转化为String
				withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
			} else {
				Map<String, Object> ret = (Map<String, Object>) returnData;

				withdrawalids = (List<Long>) ret.get("withdrawalids");

				withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
			}

			this.getModel().setValue("withdrawal", withdrawal);
			this.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
		} else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}

			Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
			List<Long> rescanids = (List<Long>) ret.get("rescanids");

			RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();

			String rescan = rescanSelectorUtil.transformRescan(rescanids);

			this.getModel().setValue("rescanopinion", rescan);

			this.getPageCache().put("rescanopinion", SerializationUtils.toJsonString(rescanids));
		} else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}

			String jsonString = (String) closedCallBackEvent.getReturnData();
			
			
			// The returned JSON carries nodeItemId, which is cached, and nodeShowName, which is
			// shown in the field. An empty string changes nothing.
			if (StringUtils.isNotEmpty(jsonString)) {
				Map returnDataMap = JSON.parseObject(jsonString, Map.class);
				String nodeItemId = (String) returnDataMap.get("nodeItemId");
				String nodeShowName = (String) returnDataMap.get("nodeShowName");
				this.getPageCache().put("nodeItemId", nodeItemId);
				this.getModel().setValue("decisionrejection", nodeShowName);
			}
		} 
		else if("showCirculationPage".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			final Object returnData = closedCallBackEvent.getReturnData();			
			// The return data is the contact count inserted into the success message.
			if (returnData != null) {
				final IFormView view = this.getView();
				view.showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。",
                        "TaskCirculationPlugin_6", "ssc-task-formplugin", new Object[0]), 
                        (Object[])new Object[]{returnData}));
			}
		}
	}

	private String getOpinions(ListSelectedRowCollection rtnCollection) {
		StringBuilder opinionBuilder = new StringBuilder();

		final List<Long> pkidList = new ArrayList<>(rtnCollection.size());

		for (ListSelectedRow row : rtnCollection) {
			Object pkValue = row.getPrimaryKeyValue();

			// Only Long primary keys are used. Rows with other key types are silently dropped from
			// the query.
			if (pkValue instanceof Long) {
				pkidList.add((Long) pkValue);
			}
		}

		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("id", "in", pkidList);

		String selectField = "opinions";

		DynamicObjectCollection opinionCollection = QueryServiceHelper.query("task_appropinions", selectField,
				qFilters);

		int opSize = opinionCollection.size();
		Object opinionTmp;

		// With several opinions, each string opinion is numbered and joined by newlines; for
		// example "A" and "B" give "1. A\n2. B". A single opinion is returned unnumbered, and no
		// rows give "".
		if (opSize > 1) {
			int i = 1;

			for (DynamicObject dyo : opinionCollection) {
				opinionTmp = dyo.get("opinions");

				if (opinionTmp instanceof String) {
					opinionBuilder.append(i).append(". ");
					opinionBuilder.append((String) opinionTmp);

					if (i < opSize) {
						opinionBuilder.append('\n');
					}

					i += 1;
				}
			}
		} else if (opSize == 1) {
			opinionTmp = opinionCollection.get(0).get("opinions");

			if (opinionTmp instanceof String) {
				opinionBuilder.append((String) opinionTmp);
			}
		}

		return opinionBuilder.toString();
	}

	/**
	 * 内嵌模式选择驳回原因后，处理函数
	 * 
	 * @param withdrawalids
	 */
	public void embedBillNoPassHandle(List<Long> withdrawalids) {
		this.saveUnpassReason(withdrawalids);

		this.embedBillNoPass();
	}

	/**
	 * 非内嵌模式选择驳回原因后，处理函数
	 * 
	 * @param withdrawalids
	 */
	public void nextBillNoPassHandle(long decisionItemId, List<Long> withdrawalids) {
		// The decision item id is cached before the reject audit runs, so it is already present
		// while the audit is handled.
		this.getPageCache().put("ssc_decisionitem_id", String.valueOf(decisionItemId));
		this.saveUnpassReason(withdrawalids);

		DynamicObject billData = this.getSubViewBilldata();

		this.auditHandle("bd_nopass", billData);
	}

	private void saveUnpassReason(List<Long> pkList) {
		WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();

		final long taskid = Long.parseLong(this.getPageCache().get("taskid"));

		// Old reasons are deleted before saving, so repeated rejections replace the reasons rather
		// than accumulate them.
		utils.deleteTaskWithdrawalUnpassById(taskid);

		utils.saveTaskWithdrawalUnpass(pkList, taskid);

		utils.saveTaskUnpass(pkList, taskid);
	}

	private String getBindBillById() {

		return this.getPageCache().get("bindbillNumber");

	}

	private void updateTaskMsg(String opinion, String msg, String operation) {

		Long taskid = Long.valueOf(this.getPageCache().get("taskid"));

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
				"id,state,apprevalmessage,innerMsg");

		// Operation "5" sends the task to rescan. Every other operation resets it to
		// waiting-for-audit.
		if (operation.equals("5")) {
			obj.set("state", TaskStateEnum.RESCAN.getValue());
		} else {
			obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
		}

		obj.set("innerMsg", msg);
		obj.set("apprevalmessage", opinion);

		SaveServiceHelper.save(new DynamicObject[] { obj });

	}

}
