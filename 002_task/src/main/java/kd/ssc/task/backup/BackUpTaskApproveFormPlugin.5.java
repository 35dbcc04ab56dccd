package kd.ssc.task.backup;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.TaskPauseOrCancel;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceUtil;

public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
		BeforeF7SelectListener, AfterF7SelectListener {

	/**
	 * 日志对象
	 */
	private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

	/**
	 * 审批单据处理保存时，不成功，则停留在当前页面
	 */
	private boolean doSave(boolean billOpr) {

		Long taskId = this.getCacheTaskIDLong();

		// 1.保存单据
		if (isEmbedBill()) {
			embedBillSave();
		}	else {
			// 非嵌入式单据保存，需要进行校验
			boolean saveSuccess = notEmbedBillSave(billOpr);
			// A failed non-embedded save returns before the check points are saved, so the user
			// stays on the page with nothing half written from this step.
			if (!saveSuccess) {
				return false;
			}
		}

		// 2. 保存验证要点信息
		Map<String,Object> resultMap = TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), null);
		// 出错，处理程序
		String success = (String) resultMap.get("success");
		// Only the literal "false" counts as failure, so a missing "success" key is treated as
		// success. An empty or WARN message type shows a tip and ERROR shows an error; any other
		// type shows nothing but still returns false.
		if ("false".equals(success)) {
			String msg = (String) resultMap.get("msg");
			String msgType = (String) resultMap.get("msgType");
			if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
				this.getView().showTipNotification(msg);
			}	else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
				this.getView().showErrorNotification(msg);
			}
			return false;
		}

		return true;
	}

	/**
	 * 嵌入式单据保存
	 */
	private void embedBillSave() {
		final IFrame iframe = this.getControl("iframeap");
		// 调用嵌入页面保存
		final IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", this.getView().getPageId());
		iframe.postMessage(msg);
	}

	/**
	 * 非嵌入式单据保存
	 * 保存操作在业务逻辑处理结束后，不成功，停留在当前页面
	 *
	 * @param billOpr 业务单据操作
	 * @return true 成功；false 失败
	 */
	private boolean notEmbedBillSave(boolean billOpr) {
		long taskId = Long.parseLong(this.getPageCache().get("taskid"));

		String opinion = (String) this.getModel().getValue("opinion");
		String approveOp = (String) this.getModel().getValue("operationgroupfield");
		// Approve ("1") caches the opinion as the success message and "2" caches it as the failure
		// message. Other operations cache nothing.
		if ("1".equals(approveOp)) {
			getPageCache().put("apprevalmessage_success", opinion);
		} else if ("2".equals(approveOp)) {
			getPageCache().put("apprevalmessage_fail", opinion);
		}
		String innerMsg = (String) this.getModel().getValue("innermsg");
		String decisionItem = (String) this.getModel().getValue("decisionitem");
		Long curDecisionItem = (Long) this.getModel().getValue("curdecisionitem_id");
		String nodeItemId = this.getPageCache().get("nodeItemId");
		String withdrawal = (String) getModel().getValue("withdrawal");
		String withdrawalId = getPageCache().get("withdrawal");
		List<Long> withdrawalIdList = new ArrayList<>();
		if(StringUtils.isNotEmpty(withdrawalId)) {
			withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
		}

		DynamicObjectCollection pendingopinions = (DynamicObjectCollection) getModel().getValue("pendingopinions");

		// Each selected row's base data primary key is cast to Long for the service.
		List<Long> pendingOpinionList = pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid"))
				.map(p -> (Long) p.getPkValue())
				.collect(Collectors.toList());
		String pendingopinion = (String) getModel().getValue("pendingopinion");
		String rescanOpinion = (String) getModel().getValue("rescanopinion");
		// The initial capacity of 16 fits the roughly 18 keys put below without many rehashes.
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("taskId", taskId);
		long currUserId = RequestContext.get().getCurrUserId();
		paramMap.put("currentPersonId", currUserId);
		// 记录意见到参数中
		if (!"3".equals(approveOp)) {
			paramMap.put("opinion", opinion);
		}
		paramMap.put("innerMsg", innerMsg);
		paramMap.put("approveOp", approveOp);
		paramMap.put("decisionItem", decisionItem);
		paramMap.put("curDecisionItem", curDecisionItem);
		paramMap.put("nodeItemId", nodeItemId);
		paramMap.put("withdrawal", withdrawal);
		paramMap.put("pendingopinion", pendingopinion);
		paramMap.put("pendingOpinionList", pendingOpinionList);
		paramMap.put("rescanOpinion", rescanOpinion);
		paramMap.put("withdrawalIdList", withdrawalIdList);
		paramMap.put("origin",ApproveOriginEnum.FORM.getValue());
		final IFormView subView = this.getSubViewByPageCachePgID();
		final String subPageId = subView.getPageId();
		final String appId = subView.getServiceAppId(subPageId);
		paramMap.put("subPageId", subPageId);
		paramMap.put("appId", appId);
		// 是否业务单据有操作
		paramMap.put("billOpr", billOpr);
		Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task",
				"ITaskService", "taskApproveBySave", new Object[]{paramMap});
		// 出错，处理程序
		String success = (String) resultMap.get("success");
		if ("false".equals(success)) {
			// 校验业务单据操作结果并处理
			boolean hasShow = this.showBillOpResult(subView, resultMap);
			if (!hasShow) {
				String msg = (String) resultMap.get("msg");
				String msgType = (String) resultMap.get("msgType");
				if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
					this.getView().showTipNotification(msg);
				}	else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
					this.getView().showErrorNotification(msg);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * 获取PageCache中PageID对应的View对象
	 */
	private IFormView getSubViewByPageCachePgID(){
		IFormView subView = this.getView().getViewNoPlugin(this.getPageCache().get("pageID"));
		return subView;
	}
	/**
	 * 获取真实单据数据
	 */
	private DynamicObject getSubViewBilldata() {
		IFormView subView = this.getSubViewByPageCachePgID();
		// A missing sub view, for example when "pageID" is not cached, stops the action with a
		// retry message instead of returning null.
		if(subView != null){
			DynamicObject dataEntity = subView.getModel().getDataEntity(true);
			return dataEntity;
		}else{
			log.info("共享审批界面获取子页面为null，缓存的pageID为："+this.getPageCache().get("pageID"));
			ErrorCode errorCode = new ErrorCode("500",
					ResManager.loadKDString("单据视图模型未加载，请重试。", "TaskApproveFormPlugin_17",
							"ssc-task-formplugin"));
			throw new KDBizException(errorCode, new Object[0]);
		}

	}

	/**
	 * 调用流程图
	 */
	private void viewflowchart() {
		// 判断单据是否是内嵌单据
		if (isEmbedBill()) {
			// 内嵌单据的流程图
			openEmbBillFlowChart();
		}	else {
			// 非内嵌单据的流程图
			openNoEmbBillFlowChart();
		}
	}

	/**
	 * 打开内嵌单据的流程图
	 */
	private void openEmbBillFlowChart() {
		String url = getEmbWFCharUrl();
		openUrlByNewWindow(url);
	}

	/**
	 * 通过新窗口打开URL
	 */
	private void openUrlByNewWindow(String url) {
		final IFormView parentView = this.getView();
		final IFormView subView = this.getSubViewByPageCachePgID();
		// The sub view opens the URL only when this view is null.
		if (parentView == null) {
			subView.openUrl(url);
		} else {
			parentView.openUrl(url);
		}
	}

	/**
	 * 获取嵌入的流程图URL
	 *
	 * @return 嵌入的流程图URL
	 */
	private String getEmbWFCharUrl() {
		String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
		// When "pooltype" is absent, the my task pool type is used. Only the COMPLETE pool type,
		// matched ignoring case, asks for the history flowchart.
		if(pooltype == null) {
			pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
		}
		boolean isHis = false;
		if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
			isHis = true;
		}
		final TaskFacade taskFacade = ErpFactory.getTaskFacade(this.getErpNumberAndCacheBindNum());
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl taskID:"+this.getCacheTaskIDLong() + ";isHis:" + isHis);
		String url = taskFacade.getEmbedWFUrl(this.getCacheTaskIDLong(), isHis);
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl end");
		return url;
	}

	/**
	 * 打开非内嵌单据的流程图
	 */
	private void openNoEmbBillFlowChart() {

		DynamicObject billData = this.getSubViewBilldata();

		IFormView subView = this.getSubViewByPageCachePgID();
		// The cached ERP number is lowercase, so the comparison has to ignore case.
		if(getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")){
			ViewFlowchartUtil.viewFlowchart(this.log,subView,this.getPageCache().get("billID"),this.getView());
		}else{
			WorkflowServiceHelper.viewFlowchart(getView().getPageId(), billData.get("id"));
		}
	}

	/**
	 * 单据是否是内嵌的
	 */
	private boolean isEmbedBill() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// When the parameter is absent, the bill is treated as not embedded.
		Boolean isembed = formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE : (Boolean)formShowParameter.getCustomParam("isembed");
		return isembed;
	}

	/**
	 * 处理暂停或取消暂停
	 *
	 * @param selectedRowIds 选择的任务ID列表
	 * @param isPending true:暂停,false:取消暂停
	 */
	private void processPauseOrCancel(List<Long> selectedRowIds,boolean isPending){
		TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
		// 设置参数
		Map<String, Object> extendMap = new HashMap<>();
		// 如果是暂停
		if (isPending) {
			// 设置暂停意见信息
			extendMap.put("message", this.getModel().getValue("pendingopinion"));
		}
		// 设置内部意见信息
		extendMap.put("innermsg", this.getModel().getValue("innermsg"));
		// 执行暂停或取消操作
		taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
	}



	/**
	 * 获取ERP的编码，获取单据的绑定的单据编码
	 *
	 * @return ERP编码（小写）
	 */
	public String getErpNumberAndCacheBindNum() {
		String erpNumber = this.getPageCache().get("erpNumber");
		// A cached value is returned as stored, which is already lowercase. Only the first call
		// queries task_taskbill, and it caches both erpNumber and bindbillNumber. This needs
		// "billtypeid" in the page cache, which afterCreateNewData puts there; without it
		// parseLong throws.
		if(this.getPageCache().get("erpNumber") != null) {
			return erpNumber;
		}
		final String billtypeidStr = this.getPageCache().get("billtypeid");
		long billtypeid = Long.parseLong(billtypeidStr);
		// 通过单据类型查询
		final ORM orm = ORM.create();
		//查询ERP
		DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number", new QFilter[] {new QFilter("id", "=", billtypeid)});
		// ERP编码
		erpNumber = (String) billType.get("externalerp.number");
		//绑定的单据类型编码
		String bindbillNumber = (String) billType.get("bindbill.number");
		//放到缓存中
		this.getPageCache().put("erpNumber",erpNumber.toLowerCase());
		this.getPageCache().put("bindbillNumber",bindbillNumber);
		return erpNumber.toLowerCase();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 单据ID
		if(this.getPageCache().get("billID") == null) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String billID = (String) formShowParameter.getCustomParam("billid");
			String imageNumber = (String) formShowParameter.getCustomParam("imageNumber");
			//获取元数据类型
			String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
			String billNumber = (String) formShowParameter.getCustomParam("sourcebillnumber");
			String bindform = (String) formShowParameter.getCustomParam("bindform");
			String approveop = (String) formShowParameter.getCustomParam("approveop");
			// Without an explicit bindform, the bill number is used as the form to open.
			if (bindform == null) {
				bindform = metadatatType;
			}
			Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
			Long taskid = (Long) formShowParameter.getCustomParam("taskid");
			final String bizdata = (String) formShowParameter.getCustomParam("bizdata");
			Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
			boolean isembed = formShowParameter.getCustomParam("isembed") == null ? false : (boolean) formShowParameter.getCustomParam("isembed");
			String state = (String) formShowParameter.getCustomParam("state");
			String pooltype = (String) formShowParameter.getCustomParam("pooltype");
			String pooltype_mytask = (String) formShowParameter.getCustomParam("pooltype-mytask");
			// Concatenation turns a missing sscid into the string "null" rather than null.
			String sscid = formShowParameter.getCustomParam("sscid") + "";
			String unpassreasondata = (String) formShowParameter.getCustomParam("unpassreasondata");
			String sourcePageId = (String) formShowParameter.getCustomParam("sourcePageId");
			this.getPageCache().put("state", state);
			this.getPageCache().put("billID", billID);
			this.getPageCache().put("metadatatType", metadatatType);
			this.getPageCache().put("bindform", bindform);
			// The taskid, billtypeid and tasktypeid parameters must be present, because toString
			// on a null Long throws.
			this.getPageCache().put("taskid", taskid.toString());
			this.getPageCache().put("billtypeid", billTypeId.toString());
			this.getPageCache().put("tasktypeid", tasktypeid.toString());
			this.getPageCache().put("imageNumber", imageNumber);
			this.getPageCache().put("sscid", sscid);
			this.getPageCache().put("pooltype", pooltype);
			this.getPageCache().put("pooltype-mytask", pooltype_mytask);
			// The withdrawal ids are cached only when non-empty, so notEmbedBillSave then sends an
			// empty list instead of parsing an empty string.
			if(StringUtils.isNotEmpty(unpassreasondata)){
				this.getPageCache().put("withdrawal",unpassreasondata);
			}
			// Unlike withdrawal, these two are cached even when the reason data is null.
			this.getPageCache().put("pending",unpassreasondata);
			this.getPageCache().put("rescan",unpassreasondata);
			this.getPageCache().put("sourcePageId",sourcePageId);
			this.setEmbedViewVisible();

			// 审批按钮可用性处理
			this.setAuditButtonVisble(formShowParameter,state,pooltype);

			this.setApproveopVisibleAndEnable(approveop,formShowParameter,state,pooltype,taskid);
			//查询面板的操作按钮显示
			this.setBillToolbar(billTypeId, tasktypeid);

			boolean flag = this.openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed,billNumber);

			// 初始化审批意见
			this.setApprovalHandleMsg(formShowParameter);

			// 审核记录
			this.setAuditRecord(taskid, billTypeId);

			// dhc_inquirybill(询价)
			if ("dhc_inquirybill".equals(metadatatType)) {
				this.initViewOfDhcInquirybill();
			}

			// 要点处理
			this.setArtiCheckPoint(taskid, billTypeId, pooltype, tasktypeid, billID);

			// When the bill view did not open, the approval panel set up above stays in place, but
			// the image and the mutex cache are skipped.
			if (!flag) {
				return;
			}

			final QFilter qFilter = new QFilter("id", "=", taskid);

			// 先查当前任务，查不到再查历史任务
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[] { qFilter });
			if (dynamicObject == null) {
				dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "sscid", new QFilter[] { qFilter});
			}
			if (dynamicObject == null) {
				return;
			}

			// 获取bill的若干变量
			String billType = (String) formShowParameter.getCustomParam("billtype");

			Long sscId = (Long) dynamicObject.getLong("sscid");
			// The last argument is true only when the caller passed no "from" parameter.
			this.autoOpenImage(billID, billType,sscId,billTypeId, formShowParameter.getCustomParam("from")==null);
			// 从我的任务打开时，记录任务互斥缓存
			if("1".equals(pooltype_mytask)){
				MutexCacheHelper.putMutexCache(String.valueOf(RequestContext.get().getCurrUserId()), taskid.toString());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 折叠操作面板
		this.unfoldOperation(false);
	}

	/**
	 * 设置审批操作 以及选项的可见性和可选性
	 */
	private void setApproveopVisibleAndEnable(String approveop,FormShowParameter formShowParameter,String state,String pooltype,Long taskid){
		boolean isFromMytask = false;
		if(StringUtils.isNotEmpty((CharSequence) formShowParameter.getCustomParam("pooltype-mytask"))){
			isFromMytask = true;
		}
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		//审批的默认意见
		setApproveInfo(formShowParameter, model);
		// 可见性
		setOpVisible(approveop,state,pooltype,view,model);
	//设置审批操作信息的可用性
		setApproveInfoVisible(state, pooltype, view,model,isFromMytask);
	}
	/**
	 * 处理下拉框可见性
	 *
	 * @param processRet 是否展现 重新处理
	 */
	private void setDecisionItem(boolean processRet) {
		ComboProp comboProp = (ComboProp) getModel().getProperty("decisionitem");
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		List<ComboItem> list = new ArrayList<>();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			LocaleString name = comboItem.getName();
			boolean itemVisible = comboItem.isItemVisible();

			//不显示 选项5、6
			if("5".equals(value) || "6".equals(value)) {
				continue;
			}
			//不展现重新处理时，不显示 选项3
			if("3".equals(value) && !processRet){
				continue;
			}
			//不显示影像时，不显示 选项4
			if("4".equals(value) && !displayImage){
				continue;
			}

			if (itemVisible) {
				ComboItem citem = new ComboItem();
				citem.setValue(value);
				citem.setCaption(name);
				list.add(citem);
			}
		}
		ComboEdit com = this.getControl("decisionitem");
		com.setComboItems(list);

		// 当前值为选项4而不显示影像时，改为选项2
		String decisionItemVal = (String) getModel().getValue("decisionitem");
		// If the current value is 4 and option 4 was just removed, it is reset to 2 so the value
		// stays among the offered items.
		if("4".equals(decisionItemVal) && !displayImage){
			getModel().setValue("decisionitem","2");
		}

	}

	/**
	 * 处理审批默认意见
	 */
	private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
		// 审批意见的初始值
		Object decisionitem = formShowParameter.getCustomParam("decisionitem");
		Object approveop = formShowParameter.getCustomParam("approveop");
		// 暂停意见
		Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
		// 暂停意见
		List<Map<String,Object>> pendingopinions = (List<Map<String,Object>>) formShowParameter.getCustomParam("pendingopinions");
		// 重新扫描意见
		Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
		// 审核退回意见！
		Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
		if (StringUtils.isNotBlank(approveop)) {
			model.setValue("operationgroupfield", approveop);
		}

		if (StringUtils.isNotBlank(decisionitem)) {
			model.setValue("decisionitem", decisionitem);
			// 加载当前决策项及历史驳回信息
			if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
				String entityName = "task_task";
				if (this.isHisTask()) {
					entityName = "task_taskhistory";
				}
				final DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingleFromCache(formShowParameter.getCustomParam("taskid"), entityName, "decisionitemnew.id,assignid,billid,itemid");
				model.setValue("curdecisionitem", taskDynObj.getLong("decisionitemnew.id"));
				this.loadHisDecisionRejection(taskDynObj);
			}
		}
		if(StringUtils.isNotBlank(unpassreasondesc)){
			model.setValue("withdrawal",unpassreasondesc);
		}
		// These are set even when the parameter is absent, which leaves the field null.
		model.setValue("pendingopinion", pendingopinion);
		if (pendingopinions != null && !pendingopinions.isEmpty()) {
			// Each parameter entry holds an "fbasedataid" map whose "id" is taken. The ids are
			// passed as an array to fill the multi-select field.
			Object[] fbasedataids = pendingopinions.stream().map(p -> (Map<String, Object>) p.get("fbasedataid")).map(p -> p.get("id")).toArray();
			model.setValue("pendingopinions", fbasedataids);
		}
		model.setValue("rescanopinion", rescanopinion);
	}



}
