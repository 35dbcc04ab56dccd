package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {

	private void embedBillNoPassHandle() {
		auditHandle("bd_nopass", null);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent m) {
		super.confirmCallBack(m);
		String callBackId=m.getCallBackId();
		MessageBoxResult callBackRes=m.getResult();
		if("passReminder".equals(callBackId)){
			if(callBackRes == MessageBoxResult.Yes){
				if(this.isEmbedBill()){
					embedBillAudit();
				}else{
					nextBillAudit();
				}
			}
		}else if("submited".equals(callBackId)){ //提交
			if(this.isEmbedBill()){  //嵌套单据审核
				auditPass0();
			}else{//非嵌套单据审核
				String  submitIsNext = this.getPageCache().get("submitIsNext");
				// A missing cache entry parses as false, so the approve submit then runs without
				// moving to the next task.
				boolean isNext = Boolean.parseBoolean(submitIsNext);
				this.taskApproveSubmit(isNext);
			}
		}else if ("callBackId_billOp".equals(callBackId)) { //预警风险
			// Both Yes and OK confirm the warning. Any other result leaves the operation undone.
			if (callBackRes == MessageBoxResult.Yes||callBackRes == MessageBoxResult.OK)
				confirmAction4BillOpWarn();
		}else if ("nopass".equals(callBackId)) { //点击不通过按钮，用于判断决策项的不通过弹框
			String decisionitem=(String) this.getModel().getValue("decisionitem");//得到决策项
			boolean isSuccess = false;
			// decisionitem must be non-null here, because a string switch on null throws
			// NullPointerException. Values outside 1 to 4 do nothing.
			switch (decisionitem) {
			case "1":
				this.nopass();
				break;
			case "2":
				this.nopass();
				break;
			case "3":
			//3是不通过处理
				isSuccess = this.processRet();
				break;
			case "4":
				isSuccess = this.returnboth();
				break;
			default:
				break;
			}
			// 不通过下一条功能代码位置
			String hasDecision = getPageCache().get("hasDecision");
			//判断是否启用跳转下一工单
			boolean isNext = Boolean.parseBoolean(this.getPageCache().get("isNext"));
			if (isNext && isSuccess) {
				// The jump to the next task runs only when nothing is cached under submitResult or
				// hasDecision. isSuccess is set only by cases 3 and 4, so choices 1 and 2 never
				// reach this jump.
				if (getView().getPageCache().get("submitResult") == null && hasDecision == null) {
					String taskId = this.getPageCache().get("taskid");
					String poolType = this.getPageCache().get("pooltype");
					String poolTask= this.getPageCache().get("pooltype-mytask");
					String selectProperties = "id,personid,sscid,receivetime,state";
					DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task",
							selectProperties);
					if (null == curtask) {
						// 当前工单已生成历史工单时，从历史工单中查找
						QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
						curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties,
								new QFilter[] { idFilter });
					}
					String sourcePageId = this.getView().getPageCache().get("sourcePageId");
					TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, sourcePageId);
				}
			}
		}
	}

	private void embedBillAudit() {
		postEmbedBillMsg("kdcc_bill_audit");
	}

	private void postEmbedBillMsg(String msgKey) {
		IFrame frame=(IFrame)this.getControl("iframeap");
		IFrameMessage msg=new IFrameMessage(msgKey, "*", this.getView().getPageId());
		frame.postMessage(msg);
	}

	private void embedBillNoPass() {
		postEmbedBillMsg("kdcc_bill_nopass");
	}

	private void embedBillAuditSscHandle() {
		auditHandle("bar_pass", null);
	}

	private void nextBillAudit() {
		DynamicObject billData = (DynamicObject) this.getSubViewByPageCachePgID().getModel().getDataEntity(true);
		String formName = billData.getDataEntityType().getName();
		//问询单据需校验问题回复
		if ("dhc_inquirybill".equals(formName)) {
			String questionReply = billData.getString("questionreply");
			// A blank reply stops here, so no approve operation runs.
			if (org.apache.commons.lang3.StringUtils.isBlank(questionReply)) {
				this.getView().showTipNotification(ResManager.loadKDString("问题回复不能为空。", "TaskApproveFormPlugin_0", "ssc-task-formplugin", new Object[0]));
				return;
			}
			// The decision item is cached because auditHandle takes decisionitem from the page
			// cache.
			String decisionItem = (String) this.getModel().getValue("decisionitem");
			this.getPageCache().put("decisionitem", decisionItem);
		}
		
		auditHandle("bar_pass", billData);
	}

	private void auditHandle(String key, DynamicObject billData) {
		Map<String, String> map = new HashMap<String,String>();
		boolean flag = false;
		map.put("billtypeid", this.getPageCache().get("billtypeid"));
		map.put("billTypeKey", this.getPageCache().get("metadatatType"));
		map.put("billid", this.getPageCache().get("billID"));
		map.put("taskID", this.getPageCache().get("taskid"));
		map.put("opinion",  (String) this.getModel().getValue("opinion"));
		// 退回原因
		map.put("withdrawal", (String) this.getModel().getValue("withdrawal"));
		map.put("innermsg", (String) this.getModel().getValue("innermsg"));
		// The flag is sent as the string "true" or "false".
		map.put("isEmbed", this.isEmbedBill()+"");
		map.put("erpNumber",this.getErpNumberAndCacheBindNum() );
		map.put("personid",this.getPageCache().get("personid"));
		map.put("state",this.getView().getFormShowParameter().getCustomParam("state"));
		// The tasktypeid custom parameter must be present, because toString on null throws.
		map.put("tasktypeid",this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
		// decisionitem is read from the page cache, not the model. nextBillAudit copies it there
		// for inquiry bills only.
		map.put("decisionitem", this.getPageCache().get("decisionitem"));
		map.put("decisionitemid", this.getPageCache().get("ssc_decisionitem_id"));
		map.put("itemId", this.getPageCache().get("nodeItemId"));
		
		putCreditSubScoreParams(key, map);
		IFormView subView = getSubViewByPageCachePgID();
		String formId = this.getView().getFormShowParameter().getFormId();
		// The flag is true only for the task_approval_spilt1 form.
		if ("task_approval_spilt1".equals(formId)) {
			flag = true;
		}
		TaskApprevalUtil.doApproveOperation(key, billData, map, this.getView(),this.getModel(),subView,flag);
	}

	/**
	 * 按操作放入扣分规则或退回原因参数
	 * @param key
	 * @param map
	 */
	private void putCreditSubScoreParams(String key, Map<String, String> map) {
		switch (key) {
		case "bar_pass":
			DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel()
			        .getValue("selectsubscorerule");
			List<Long> breaskRuleIds = new ArrayList<Long>();
			for (DynamicObject dynObj : breakRules) {
				// Each selected rule contributes its base data id. For example, ids 101 and 102
				// are sent as "[101,102]". An empty selection adds no subscorerule key at all.
				breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
			}
			if (breaskRuleIds.size() > 0) {
				map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
			}
			break;
		case "bd_nopass":
			// Withdrawal ids come from the page cache, while the withdrawal text is read from the
			// model in auditHandle.
			map.put("withdrawalids", this.getPageCache().get("withdrawal"));
			break;
		default:
			break;
		}
	}

	/**
	 * 生成历史工单并记录状态流转
	 *
	 * @param taskId
	 * @param state
	 * @return
	 */
	private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
		QFilter fiterTaskId = new QFilter("id", "=", taskId);

		String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,"
				+ "personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid," +
				"coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime"
				+ "，sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,"
				+ "flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,"
				+ "orglongnumber" + ",sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,pausewaittime";
		DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[] { fiterTaskId });

		DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
		historyTask.set("sourcetaskid", taskId);
		historyTask.set("state", state);
		historyTask.set("billnumber", taskData.get("billnumber"));
		historyTask.set("subject", taskData.get("subject"));
		historyTask.set("innermsg", this.getModel().getValue("innermsg"));
		// The opinion value must be non-null here, because toString on null throws before the
		// history row is built.
		String opinion = this.getModel().getValue("opinion").toString();
		//审批消息字段长度为2000，需截取
		historyTask.set("apprevalmessage",
				opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
		// The history row always gets decision item "3" and pool type 2, whatever state is passed
		// in.
		historyTask.set("decisionitem", "3");
		historyTask.set("unpassreasondesc", this.getModel().getValue("withdrawal"));
		historyTask.set("receivetime", taskData.get("receivetime"));
		historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
		historyTask.set("completetime", new Date());
		historyTask.set("personid", taskData.get("personid"));
		historyTask.set("tasklevelid", taskData.get("tasklevelid"));
		historyTask.set("usergroup", taskData.get("usergroup"));
		historyTask.set("imageok", taskData.get("imageok"));
		historyTask.set("flagmsg", taskData.get("flagmsg"));
		historyTask.set("autoprocess", taskData.get("autoprocess"));
		historyTask.set("pooltype", 2);
		historyTask.set("creator", taskData.get("creator"));
		historyTask.set("sscid", taskData.get("sscid"));
		historyTask.set("tasktypeid", taskData.get("tasktypeid"));
		historyTask.set("billtype", taskData.get("billtype"));
		historyTask.set("orgid", taskData.get("orgid"));
		historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
		historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
		historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
		historyTask.set("billid", taskData.get("billid"));
		historyTask.set("billlongid", taskData.get("billlongid"));
		historyTask.set("procinstid", taskData.get("procinstid"));
		historyTask.set("coefficient", taskData.get("coefficient"));
		historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
		historyTask.set("imagenumber", taskData.get("imagenumber"));
		historyTask.set("iscalculated", "0");
		historyTask.set("assignid", taskData.get("assignid"));
		historyTask.set("orglongnumber", taskData.get("orglongnumber"));
		historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));

		// 计算耗费时间、剩余时间与超期状态
		CalRemainingTime cal = new CalRemainingTime();
		// The map is keyed by task id. When there is no entry, the time and expiry fields stay
		// unset on the history row.
		RemainingTimeInfo remainingTimeInfo = (RemainingTimeInfo)cal.calCompletedTimeNoDB(Collections.singletonList(taskId)).get(taskId);
		if(remainingTimeInfo != null){
			historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());//耗费工作日
			historyTask.set("resttime", remainingTimeInfo.getReminderTime()); //剩余时间
			historyTask.set("waittime", remainingTimeInfo.getWaitTime());//超期时间
			historyTask.set("expirestate", remainingTimeInfo.getExpireState());//是否超期
			historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());//之前首次耗费工作日
			historyTask.set("pausewaittime", remainingTimeInfo.getPauseWaitTimes());
		}
		
		DynamicObject[] hisTasks = new DynamicObject[] { historyTask };
		Object[] result = SaveServiceHelper.save(hisTasks);
		// The state change is written only when the save returns a row. The saved history id from
		// result[0] links the task to that state change.
		if (result.length > 0) {
			// 增加状态流转流
			DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
			TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"),
					((DynamicObject) result[0]).getLong("id"),
					stateChange, true);
		}
		return result;
	}

	/**
	 * 获取当前工单绑定的单据编号
	 * @return
	 */
	private String getBillNo(){
		String entityName="task_task";
        // History tasks keep their bill type in task_taskhistory, so the entity is switched to
        // match where the id lives.
        if(this.isHisTask()){
            entityName="task_taskhistory";
        }
		long taskId = this.getCacheTaskIDLong();
		QFilter idFilter = new QFilter("id", "=", taskId);
		DynamicObject taskDyo=QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number", new QFilter[]{idFilter});
		if(taskDyo!=null){
			return taskDyo.getString("billtype.bindbill.number");
		}
		return "";
	}
	
	/**
	 * 返回当前工单对应的单据是否有扣分规则关联
	 * return
	 */
	private boolean billRelatedSubScoreRule(){
		String billNum = this.getBillNo();
		// getBillNo returns "" when no task row matches, which ends here as no rule.
		if(StringUtils.isEmpty(billNum)){
			return false;
		}
		// A null or empty id list from the credit service counts as no rule.
		@SuppressWarnings("unchecked")
		List<Long> subScoreRuleIds = (List<Long>) DispatchServiceHelper.invokeBizService("fi",
				"fircm", "ICreditService",
				"getSubScoreRuleIdsByBillNumAndType",
				new Object[] { billNum, SubScoreRuleTypeEnum.DEFECT_PASS.getValue() });
		if(subScoreRuleIds == null || subScoreRuleIds.size() == 0){
			return false;
		}
		return true;
	}

	/**
	 * 初始化视图，当单据为\"dhc_inquirybill\"，该表单的问询单据需要的功能
	 */
	private void initViewOfDhcInquirybill() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		IFormView subView = this.getSubViewByPageCachePgID();
		//问题回复可编辑，隐藏不通过与重扫按钮
		subView.setEnable(Boolean.TRUE, new String[] { "questionreply" });
		inquiryOperationVisible();
		view.setVisible(Boolean.FALSE, new String[] { "selectsubscorerule", "opinion" });
		
		// Opinion is hidden for inquiry bills, so it is cleared and made optional. Otherwise the
		// must-input check would apply to a field the user cannot see.
		model.setValue("opinion", "");
		FieldEdit opinionEdit = (FieldEdit) this.getControl("opinion");
		opinionEdit.setMustInput(false);
		
		String operation = (String) model.getValue("operationgroupfield");
		//操作项为空、2或4时统一设为1
		if (StringUtils.isBlank(operation) || "2".equals(operation) || "4".equals(operation)) {
			model.setValue("operationgroupfield", "1");
			operation = "1";
		}
		if("1".equals(operation)){
			setDecisionItemOfDhcInquirybill();
			view.setVisible(Boolean.TRUE, new String[] { "decisionitem" });
			view.setVisible(Boolean.FALSE, new String[] { "withdrawal" });
		}
	}

	/**
	 * 查询表单：决策项只保留值为5、6的选项
	 */
	private void setDecisionItemOfDhcInquirybill() {
		ComboProp comboProp = (ComboProp) this.getModel().getProperty("decisionitem");
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		List<ComboItem> list = new ArrayList<ComboItem>();
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			LocaleString name = comboItem.getName();
			//只把value为5&6的值赋给list
			if(!"5".equals(value) && !"6".equals(value))
				continue;
			ComboItem citem = new ComboItem();
        	citem.setValue(value);
            citem.setCaption(name); 
            list.add(citem);
		}
		
		ComboEdit com = (ComboEdit) this.getControl("decisionitem");
		com.setComboItems(list);
		com.setMustInput(true);
		String decisionItemVal = (String) this.getModel().getValue("decisionitem");
		//判断该页面decisionitem的值是否为初始化的5/6，不是则赋默认值5
		if(StringUtils.isBlank(decisionItemVal) || (!decisionItemVal.equals("5") && !decisionItemVal.equals("6"))){
			this.getModel().setValue("decisionitem", "5");
		}
	}

	/**
	 * 判断该页面是否是问询单据表单
	 */
	private boolean isDhcInquirybill() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String billNumber = (String) formShowParameter.getCustomParam("billnumber");
		if("dhc_inquirybill".equals(billNumber)){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断该页面是否从管理员入口打开
	 */
	private boolean isFromAdmin() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object valueoffrom = formShowParameter.getCustomParam("from");
		if("admin".equals(valueoffrom)){
			return true;
		}
		return false;
	}
	
	/**
	 * 意见为空时设置默认审批意见
	 */
	private void setDefaultOpinion(boolean isPassed) {
		String taskId = this.getPageCache().get("taskid");
		// The default text is always computed but applied only when opinion is empty. A missing
		// taskid makes parseLong throw.
		String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId),isPassed);
		Object opinion = this.getModel().getValue("opinion");
		if(ObjectUtils.isEmpty(opinion)) {
			this.getModel().setValue("opinion", approvalMessage);
		}
	}

	/**
	 * 打开决策项不通过的选择回退节点弹框
	 */
	private void openDecisionRejectionDialog() {
		String taskId = this.getPageCache().get("taskid");
		String decisionValue = getDecisionValue();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_decisionrejection");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
		para.setCustomParam("taskId", taskId);
		para.setCustomParam("decisionValue", decisionValue);
		para.setCustomParam("nodeItemId", this.getPageCache().get("nodeItemId"));
		this.getView().showForm(para);
	}

	/**
	 * 获取决策项的value值
	 * @return
	 */
	private String getDecisionValue() {
		String decisionValue = null;
		DynamicObject curDecisionItem = (DynamicObject) this.getModel().getValue("curdecisionitem");
		// With no current decision item, null is returned and passed on as the decision value.
		if (curDecisionItem != null) {
			Long decisionId = (Long) this.getModel().getValue("curdecisionitem_id");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId,
					"task_decisionitem", "id,decisionvalue");
			decisionValue = dynamicObject.getString("decisionvalue");
		}
		return decisionValue;
	}

	/**
	 * 设置不通过下一节点默认值
	 * @param taskId
	 */
	private void setDecisionRejectionDefault(String taskId) {
		DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
				"billid,assignid,itemid");
		String billId = taskDynObj.getString("billid");
		Long workFlowId = taskDynObj.getLong("assignid");
		
		String decisionValue = getDecisionValue();
		List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
		if (!CollectionUtils.isEmpty(rejectNodeList)) {
			// The first reject node returned by the engine is the default candidate. Its name is
			// used only when no approval record exists for its itemId.
			WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
			initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
		} else {
			this.getModel().setValue("decisionrejection", "");
			this.getPageCache().put("nodeItemId", null);
		}
	}

	/**
	 * 回退节点下拉框数据获取，默认值获取，分2步：获取最新一次审批记录，获取审批记录拒绝失败，该回退节点默认值降级处理，从流程引擎拿取选项，将第一个作为默认值
	 * @param itemId
	 * @param billId
	 * @param wfRejectNodesModel
	 */
	private void initDecisionRejection(String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
		Map<String, ApprovalRecordItem> latestApprovalRecordMap
				= WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
		// The default falls back in three steps: the latest approval record for the node, then the
		// first reject node's name, then empty with nodeItemId cleared. auditHandle later sends
		// nodeItemId as itemId, and the rejection dialog receives it too.
		ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);
		if (approvalRecordItem != null) {
			//赋默认值:流程实例的最新一次审批记录，该审批记录关联的节点+处理人
			String decisionRejection = approvalRecordItem.getActivityName()+"-"+approvalRecordItem.getAssignee();
			this.getModel().setValue("decisionrejection", decisionRejection);
			this.getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
		} else if (wfRejectNodesModel != null && wfRejectNodesModel.getName() != null) {
			this.getModel().setValue("decisionrejection", wfRejectNodesModel.getName());
			this.getPageCache().put("nodeItemId", itemId);
		} else {
			this.getModel().setValue("decisionrejection", "");
			this.getPageCache().put("nodeItemId", null);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The mutex cache is released only for pages opened from the my-task pool ("1").
		if("1".equals(this.getPageCache().get("pooltype-mytask"))) {
			MutexCacheHelper.containsMutexCache(this.getPageCache().get("taskid"));
			MutexCacheHelper.removeMutexCache(this.getPageCache().get("taskid"));
		}
	}

	private void unfoldOperation(boolean unfold) {
		this.getView().setVisible(unfold, new String[] {"op_pending", "op_rescan"});
		this.getView().setVisible(unfold, new String[] {"foldapproveop"});
		this.getView().setVisible(!unfold, new String[] {"unfoldapproveop"});
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
		// These checks run after the unfold toggle, so they override it. Rescan stays hidden when
		// images are not displayed, even when unfolding.
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
		if(!displayImage){
			this.getView().setVisible(Boolean.FALSE, new String[] {"op_rescan"});
		}
		//问询单据隐藏不通过与重扫按钮
		if(isDhcInquirybill()){
			// Inquiry bills also hide nopass and rescan whether or not the operations are
			// unfolded.
			inquiryOperationVisible();
		}
	}

	/**
	 * 如果是查询表单，隐藏不通过与重扫按钮
	 */
	private void inquiryOperationVisible() {
		this.getView().setVisible(Boolean.FALSE, new String[] {"op_nopass", "op_rescan"});
	}

}
