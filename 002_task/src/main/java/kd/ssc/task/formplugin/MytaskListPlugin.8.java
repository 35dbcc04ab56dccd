package kd.ssc.task.formplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    //hyperLinkClick 方法里的的跳过因子
	private Set<String> needSkipPages = new HashSet<String>(Arrays.asList("task_doqualitymanagement", "task_administrate", "task_administratemain"));
	
	/**
	 * Needs at least one task and one decision item; otherwise a tip is shown and nothing runs.
	 * Each task row runs one approval per operation configured for its bill type.
	 */
	public void getTaskAndApprevalExt(String key, String opinion, String innermsg, List<Long> taskIds,
			List<Object> decisionItemIds, List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {

		if(taskIds==null||taskIds.size()==0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return;
		}
		if(decisionItemIds==null||decisionItemIds.size()==0){
			this.getView().showTipNotification(ResManager.loadKDString("请配置决策项，决策项不允许为空。", "MytaskListPlugin_40", "ssc-task-formplugin", new Object[0]));
			return;
		}
		for (int m = 0; m < taskIds.size(); m++) {
			Long id=taskIds.get(m);
			DynamicObjectCollection col=TaskQueryServiceHelper.getDataMyTasklist(id,false);
			for (int i = 0; i < col.size(); i++) {
				String billid=((DynamicObject)col.get(i)).get("billid").toString();
				long billtypeid=(long) ((DynamicObject)col.get(i)).get("billtype");
	        	String tasktypeid=((DynamicObject)col.get(i)).getString("tasktypeid");
	        	String personid=((DynamicObject)col.get(i)).getString("personid");
	        	String state=((DynamicObject)col.get(i)).getString("state");
	        	Object bizdata_tag = ((DynamicObject)col.get(i)).get("bizdata_tag");
	        	String bizdata = null;
	        	if(bizdata_tag!=null) {
	        		String bizdataString = bizdata_tag.toString();
		        	if(!StringUtils.isEmpty(bizdataString)) {
		        		bizdata = bizdataString;
		        	}
	        	}
	        	Map<String,String> map=new HashMap<String,String>(16);
	        	DynamicObjectCollection collection=TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
	        	String isEmed=((DynamicObject)col.get(i)).getString("billtype.isembed");
	        	if(collection.size()>0) {
	        		for (int j = 0; j < collection.size(); j++) {
						String billType=(String)((DynamicObject)collection.get(j)).get("bindbill.number");
						String erpNumber= ((DynamicObject)collection.get(j)).getString("externalerp.number");
						DynamicObject dataEntity = null;
						// When the task holds serialized bill data, the bill is rebuilt from that
						// snapshot instead of being loaded by bill id.
						if (bizdata == null) {
							ORM orm =ORM.create();
							dataEntity = orm.getById(billType, Long.parseLong(billid));
						}else {
							DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
									(DynamicObjectType)ORM.create().getDataEntityType(billType));
							DcJsonSerializer jser = new DcJsonSerializer(binder);
							dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
						}
						map.put("billtypeid", billtypeid+"");
						map.put("billTypeKey", billType);
						map.put("billid", billid+"");
						map.put("taskID", id+"");
						map.put("innermsg", innermsg);
						map.put("opinion", opinion);
						map.put("isEmbed", isEmed);
						// Only the first decision item is sent, even when several are passed.
						map.put("decisionitemid", String.valueOf(decisionItemIds.get(0)));
						map.put("itemId", (String) formView.getPageCache().get("nodeItemId"));
						map.put("erpNumber", erpNumber);
						map.put("tasktypeid", tasktypeid);
						map.put("personid", personid);
						map.put("state", state);
						map.put("origin", "tasklist");
						if (!CollectionUtils.isEmpty(withdrawalids)) {
							map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));
						}
						// Only these three page actions set a decision code; any other action
						// leaves "decisionitem" absent from the map.
						String action = (String) formView.getPageCache().get("action");
						if ("bd_nopass".equals(action)) {
							map.put("decisionitem", "1");//驳回
						} else if ("repulse".equals(action)) {
							map.put("decisionitem", "2");//返回上一环节
						} else if ("repulse_both".equals(action)) {
							map.put("decisionitem", "4");
						} 
						TaskApprevalUtil.doApproveOperation(key,dataEntity,map, formView,null,null,false);
	        		}
	        	}else {
	        		formView.showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29", "ssc-task-formplugin", new Object[0]));
	        	}
			}
			// The list is refreshed after every task unless batch processing is on, in which case
			// it is not refreshed here.
			if(!isBatchProcessing) {
				this.refreshBillListAp(true);
			}
		}
	}
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String formId = this.getView().getFormShowParameter().getFormId();//当前页面
		// Listed pages keep the default hyperlink handling; everywhere else the default is
		// cancelled and only the subject field opens a form.
		if(needSkipPages.contains(formId)) return;
		args.setCancel(true);
		String fielldName = args.getHyperLinkClickEvent().getFieldName();//当前字段名称
		if("subject".equals(fielldName)){
			showFormApprovalTask();//显示任务单据
		}
	}
	/**
	 * 在任务详情页面显示审批单据
	 */
	private void showFormApprovalTask() {
		ListSelectedRow selectedRowInfo = ((BillList)this.getControl("billlistap")).getCurrentSelectedRowInfo();
		String poolType = this.getPageCache().get("pooltype");
		if(selectedRowInfo == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return ;
		}
		// The key goes through its string form, so both Long and String keys parse.
		long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
		boolean isHisTask = true;
		String entityName = "task_taskhistory";
		CloseCallBack closeCallBack = null;
		// The history entity is read only for the COMPLETE pool; any other pool type, including
		// none cached, is treated as an active task and gets a close callback.
		if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
			isHisTask = false;
			entityName = "task_task";
			//未完成的任务添加关闭回调
			closeCallBack = new CloseCallBack(this, "action_billhandling1");
		}
		QFilter idFilter = new QFilter("id", "=", taskId);
		DynamicObject simpleTaskObj = QueryServiceHelper.queryOne(entityName, "id, personid.id, qualitysamplelibrary.id", new QFilter[] {idFilter});
		if(simpleTaskObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("任务已删除，请刷新任务列表。", "MytaskListPlugin_52", "ssc-task-formplugin", new Object[0]));
			return ;
		}
		// An active task may be opened only by its current owner unless the list shows the
		// to-be-tracked state; a different owner means the task was reassigned after the list
		// loaded.
		if (!isHisTask && !TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"))
				&& RequestContext.get().getCurrUserId() != simpleTaskObj.getLong("personid.id")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("此任务已重分配，请刷新页面。", "MytaskListPlugin_0", "ssc-task-formplugin", new Object[0]));
			return ;
		}
		// Quality-check tasks carry a sample library id above zero and get their own close
		// callback, replacing the earlier one, so even history tasks opened here report back on
		// close.
		if(simpleTaskObj.getLong("qualitysamplelibrary.id") > 0) {
			//如果是质检任务，则跳到质检页面
			closeCallBack = new CloseCallBack(this, "action_doquatask_msg");
			boolean isTracked = TaskStateEnum.TO_BE_TRACKED.getValue().equals(this.getPageCache().get("state"));
			TaskApprevalHelper.showFormToQualityCheck(this.getView(), taskId, isHisTask, closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), isTracked);
		}else {
			TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask, closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
		}
		
	}
	/**
	 * Requires "taskid" in the page cache. For rescan and resend the opinion must be non-null,
	 * since its length is read.
	 */
	private void updateTaskMsg(String msg,String opinion,String operation) {
		Long taskid=Long.valueOf(this.getPageCache().get("taskid"));
		DynamicObject obj=BusinessDataServiceHelper.loadSingle(taskid, "task_task", "id,state,apprevalmessage,innerMsg");
		if(operation.equals("5")) {//退扫
        	obj.set("state", TaskStateEnum.RESCAN.getValue());
        	// The opinion is cut to its first 2000 characters, e.g. a 2500-character opinion keeps
        	// characters 0 to 1999.
        	obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        }else if(operation.equals("20")) {//再次送扫
        	//更改任务审批状态
        	obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        	obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }else {
        	obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
		// An empty message keeps the stored internal message rather than clearing it.
		if(!StringUtils.isEmpty(msg)) {
			obj.set("innerMsg",msg);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}
	/**
	 * Bill type and task type come from the first selected row, while the job id comes from the
	 * cached "taskid"; both refer to the same task only when checkTaskState ran on the same
	 * selection.
	 */
	private void insertStateChange(String rescanmsg,String innermsg,String operation) {
		Long taskid=Long.valueOf(this.getPageCache().get("taskid"));
		ListSelectedRowCollection selectedRows= ((BillList)this.getControl("billlistap")).getSelectedRows();
		Long id=Long.valueOf(selectedRows.get(0).getPrimaryKeyValue()+"");
		DynamicObjectCollection col=TaskQueryServiceHelper.getDataMyTasklist(id,false);
		long billtypeid=(long) ((DynamicObject)col.get(0)).get("billtype");
		long tasktypeid=(long) ((DynamicObject)col.get(0)).get("tasktypeid");
		Timestamp changetime = new java.sql.Timestamp(System.currentTimeMillis());
		long operatorid=Long.parseLong(RequestContext.get().getUserId());
		ORM orm=ORM.create();
		DynamicObject stateChangeobj =orm.newDynamicObject("task_statechange");
		stateChangeobj.set("message",rescanmsg);
		stateChangeobj.set("innermsg",innermsg);
		stateChangeobj.set("operatorid",operatorid);
		stateChangeobj.set("operation",operation);
		stateChangeobj.set("changetime",changetime);
		stateChangeobj.set("jobid",taskid);
		stateChangeobj.set("tasktype",tasktypeid);
		stateChangeobj.set("billtype",billtypeid);
        // Old and new states are recorded only for rescan and resend; other operations leave both
        // fields unset.
        if("5".equals(operation)) {
        	stateChangeobj.set("oldjobstate",TaskStateEnum.TO_BE_AUDIT.getValue());
        	stateChangeobj.set("newjobstate",TaskStateEnum.RESCAN.getValue());
        }else if("20".equals(operation)) {
        	stateChangeobj.set("oldjobstate",TaskStateEnum.RESCAN.getValue());
        	stateChangeobj.set("newjobstate",TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(stateChangeobj);
	}

	/**
	 * Only the first selected row is checked, and its id is cached as "taskid" for updateTaskMsg
	 * and insertStateChange, so this must run before either of them.
	 */
	private boolean checkTaskState(String operation) {
		ListSelectedRowCollection selectedRows= ((BillList)this.getControl("billlistap")).getSelectedRows();
		if (selectedRows.size()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return false;
		}
		// The primary key is cast straight to Long here, so a key of another type throws instead
		// of being parsed.
		Long taskid =(Long) selectedRows.get(0).getPrimaryKeyValue();
		this.getPageCache().put("taskid", taskid.toString());
		ORM orm =ORM.create();
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};
        DynamicObjectCollection collection = orm.query("task_task", "id, state", filters);
		if(collection==null||collection.size()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("任务不存在。", "MytaskListPlugin_43", "ssc-task-formplugin", new Object[0]));
			return false;
		}
		DynamicObject obj = (DynamicObject) collection.get(0);
		String taskState = obj.getString("state");
		// Rescan ("5") is allowed from to-be-audited or image-reupload state; every other
		// operation, such as resend ("20"), requires the task to be in rescan state.
		if(operation.equals("5")) {//点击退扫
	        if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(taskState)
	        		|| TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(taskState)) {
				return true;
			}else {
				//上面的条件任务不是待审核
				this.getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的审单任务才可以退扫。", "MytaskListPlugin_44", "ssc-task-formplugin", new Object[0]));
				return false;
			}
		}else {
			if(TaskStateEnum.RESCAN.getValue().equals(taskState)) {
				return true;
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择退扫状态的任务。", "MytaskListPlugin_45", "ssc-task-formplugin", new Object[0]));
				return false;
			}
		}	

	}
	/**
	 * Returns an empty list when nothing is selected; keys are parsed through their string form.
	 */
	private List<Long> getSelectedRowIds() {
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		List<Long> selectedRowIds = new ArrayList<>();
		
		for (ListSelectedRow listSelectedRow : selectedRows) {
			Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
			selectedRowIds.add(selectedRowId);
		}
		return selectedRowIds;
	}
	
		
	private void openDecisionItemDialog(IFormView view, String operationKey, List<Long> taskIds, List<Object> selectRows, List<Object> selectWithDrawals, String opinion, String innermsg){
		ListShowParameter para = new ListShowParameter();
		para.setFormId("task_approvaldecisionitem");
		para.setMultiSelect(false);//单选
		para.getOpenStyle().setShowType(ShowType.Modal);//打开模式：模态。
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);//是否有操作权限
		
		//查出其对应的决策项
		List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(operationKey, taskIds);
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		if (!CollectionUtils.isEmpty(relationIds)) {
			ListFilterParameter filter = new ListFilterParameter();
			filter.setFilter(new QFilter("id", "in", relationIds));
			//按共享中心过滤基础资料
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
			filter.setFilter(baseDataFilter);
			para.setListFilterParameter(filter);
			
			//设置默认选中项
			if (CollectionUtils.isEmpty(selectRows)) {
				para.setSelectedRow(relationIds.get(0));
			} else {
				para.setSelectedRow(selectRows.get(0));
			}
		}
		
		//默认选中驳回决策项
		if ("bd_nopass".equalsIgnoreCase(operationKey) && !CollectionUtils.isEmpty(selectRows)) {
			para.setSelectedRows(selectRows.toArray());
		}
		//操作key
		para.setCustomParam("taskids", taskIds);
		para.setCustomParam("operationkey", operationKey);
		para.setCustomParam("withdrawalids", selectWithDrawals);
		para.setCustomParam("opinion", opinion);
		para.setCustomParam("innermsg", innermsg);
		
		// The dialog's result comes back through this callback key.
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_decisionitemdialog");
		para.setCloseCallBack(closeCallBack);
		view.showForm(para);
	}
	
	/**
	 * 决策项选择框关闭后的处理
	 */
	private void decisionItemDialogAction(Map<String, Object> dataMap){
		List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
		List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
		List<Long> taskids = (List<Long>)dataMap.get("taskids");
		String operationkey = (String)dataMap.get("operationkey");
		// Missing values stay null instead of becoming the text "null".
		String opinion = dataMap.get("opinion")==null?null:dataMap.get("opinion").toString();
		String innermsg = dataMap.get("innermsg")==null?null:dataMap.get("innermsg").toString();
		String nodeItemId = dataMap.get("nodeItemId")==null?null:dataMap.get("nodeItemId").toString();
	    
		// Only rejection continues to the withdrawal dialog; other operation keys end here.
		if("bd_nopass".equalsIgnoreCase(operationkey)){//如果是驳回打开撤回选择框
			openWithDrawalDialog(this.getView(), operationkey, taskids, decisionItemIds, withdrawalids, opinion, innermsg, nodeItemId);
		} 
		
	}
	
}
