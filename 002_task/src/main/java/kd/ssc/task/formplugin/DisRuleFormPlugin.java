/*
 * Drives the distribution-rule form for one shared center. The form has three entries:
 * "entryentity" holds bill-type rows with their filter rules, "entryentity1" holds
 * user-group/organization-range card rows, and "entryentity2" lists the organizations of whichever
 * "entryentity1" row is current. Icon and button clicks open dialogs or F7 lists, and each close
 * callback writes results back according to its action id ("dis_user_org_add", "filterrule" or
 * "orgrangeSelected"). On import, initImportData preloads task types and bill types by number into
 * two maps, and beforeImportData then uses those maps to validate each source row and fill in ids.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * 分配规则模型
 */
public class DisRuleFormPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, BeforeF7SelectListener  {

	/**
	 * Key of the user-group/organization card entry, whose current row decides what "entryentity2"
	 * shows.
	 */
	private static final String ENTRYENTITY1 = "entryentity1";
	/**
	 * Key of the organization list shown for the current "entryentity1" row; its rows mirror that
	 * row's "orgrange" value.
	 */
	private static final String ENTRYENTITY2 = "entryentity2";
	/**
	 * Task types of the current shared center, keyed by number. initImportData fills this map and
	 * beforeImportData reads it, so it stays null until an import has been initialised.
	 */
	Map<String,DynamicObject> number2TaskTypeMap;
	/**
	 * Bill types ("task_taskbill") of the current shared center, keyed by number; it has the same
	 * lifecycle as number2TaskTypeMap.
	 */
	Map<String,DynamicObject> number2BillTypeMap;
	private static String ORGTYPE = "10";

	@Override
	public void initialize() {
		super.initialize();
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on the three icons are handled in click(), keyed by control key.
		addItemClickListeners("advcontoolbarap","advcontoolbarap1");
		addClickListeners("editusericon", "usergroupaddicon","closetip");
		//分录行点击事件绑定
		AbstractGrid grid = getView().getControl("entryentity");
		AbstractGrid grid1 = getView().getControl("entryentity1");
		grid.addRowClickListener(this);
		grid1.addRowClickListener(this);

		// Both F7 fields pass through beforeF7Select, which limits their lists to the selected
		// shared center.
		BasedataEdit tasktype = (BasedataEdit) this.getControl("tasktype");
		tasktype.addBeforeF7SelectListener(this);
		BasedataEdit billtype =  (BasedataEdit) this.getControl("billtype");
		billtype.addBeforeF7SelectListener(this);

		// The button on the filter-rule text field also reaches click() under the key "filterrule"
		// and opens the bill filter dialog.
		TextEdit priEdit = (TextEdit) this.getControl("filterrule");
		priEdit.addButtonClickListener(this);
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// This rule keeps the organization list from becoming empty. A count of 1 before
		// "deleteentry2" runs means the delete would remove the last row, so the operation is
		// cancelled.
		if(e.getSource() instanceof DeleteEntry){
			if(((DeleteEntry) e.getSource()).getOperateKey().equals("deleteentry2")){
				if(getModel().getEntryRowCount(ENTRYENTITY2)==1){
					this.getView().showTipNotification(ResManager.loadKDString("组织范围不允许为空。", "DisRuleFormPlugin_0", "ssc-task-formplugin", new Object[0]));
					e.cancel = true;
					return;
				}
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		switch (e.getOperateKey()) {
		case "deleteentry2":
			//删除选择的组织，重新设置组织列表
			DynamicObjectCollection bosOrgIDCol=getModel().getEntryEntity(ENTRYENTITY2);
			List<Long> orgIdList = new ArrayList<>();
			for(DynamicObject bosOrgDyObj:bosOrgIDCol){
				orgIdList.add(bosOrgDyObj.getDynamicObject("orgname").getLong("id"));
			}
			setOrgRangeSelected(orgIdList);
			break;
		case "save":

			if(e.getOperationResult()!=null && e.getOperationResult().isSuccess()){
				// After a successful save, the first user/organization card row is selected, and
				// the saved rule is passed to DisRuleDataSyncHelper.keepDataSync.
				if(this.getModel().getEntryEntity(ENTRYENTITY1).size()>0){
					AbstractGrid grid1 = this.getView().getControl("entryentity1");
					grid1.selectRows(0);
				}
				boolean isSuccess = e.getOperationResult().isSuccess();
				if(isSuccess){
					DynamicObject disRuleObj = this.getModel().getDataEntity();
					DisRuleDataSyncHelper dataSyncHelper = new DisRuleDataSyncHelper();
					dataSyncHelper.keepDataSync(disRuleObj);
				}
			}
			break;

		case "dis_user_org_add":

			// The input form opens only when the operation succeeds. The same key is reused as the
			// close-callback action id, so closedCallBack adds the returned data as a new card
			// row.
			if(e.getOperationResult()!=null && e.getOperationResult().isSuccess()){
				openAddOrgView();
			}

			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String changeProperty = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Only the first entry of the change set is examined.
		ChangeData changeData = e.getChangeSet()[0];
		if (changeProperty.equals("filterrule")) {//过滤规则
			Object newFilterRule = changeData.getNewValue();
			int changeIndex = changeData.getRowIndex();
			// When the filter text is blanked, both JSON tags of the same row are reset to an
			// empty filter with no rows, so that the stored conditions match the empty text.
			if (StringUtils.isBlank(newFilterRule + "")) {
				model.setValue("filterrule", "", changeIndex);
				model.setValue("filterrulejson_tag", "{\"filterRow\":[],\"forList\":false}", changeIndex);
				model.setValue("applycreditleveljoson_tag", "{\"filterRow\":[],\"forList\":false}", changeIndex);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
		// In edit mode the number and shared center are locked, and in add-new mode the number is
		// editable. Other statuses leave these fields as they are.
		if(opStatus.equals(OperationStatus.EDIT)){
			this.getView().setEnable(false, "number","ssccenter");
		}else if(OperationStatus.ADDNEW.equals(opStatus)){
			this.getView().setEnable(true, "number");
		}

		// selectRows(0) needs at least one card row, so the method returns early when there is
		// none.
		if(((DynamicObjectCollection)this.getModel().getValue(ENTRYENTITY1)).isEmpty()){
			return;
		}
		//设置缺省的第一行
		CardEntry entryentity = (CardEntry)getControl(ENTRYENTITY1);
		entryentity.selectRows(0);
	}
	/**
	 * 打开用户与组织配置的界面
	 */
	private void openAddOrgView() {
		// The shared-center id is passed as a custom parameter and is an empty string when no
		// center is chosen.
		String sscID = getSscID();
		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setCustomParam("sscid", sscID);
		parameEdit.setFormId("task_dis_org_user_input");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "dis_user_org_add");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}


	/**
	 * Returns the id of the "ssccenter" value as a string, or "" when none is set. Callers test
	 * for empty before converting it to a long.
	 */
	private String getSscID() {
		String sscID= "";
		Object ssc = this.getModel().getValue("ssccenter");
		if(ssc!=null){
			sscID=((DynamicObject)ssc).getString("id");
		}
		return sscID;
	}



	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if("filterrule".equals(key)){
			IDataModel model = getModel();
			// The filter belongs to the current bill-type row, and a bill type must be chosen
			// first because its bound bill decides what can be filtered.
			int index = model.getEntryCurrentRowIndex("entryentity");
			DynamicObject billType = (DynamicObject)model.getValue("billtype", index);
			if(billType == null){
				getView().showTipNotification(ResManager.loadKDString("请先选择业务单据。", "DisRuleFormPlugin_1", "ssc-task-formplugin", new Object[0]));
				return;
			}
			//单据过滤
			String taskBill = getTaskBill(billType);
			if (StringUtils.isEmpty(taskBill)) {
				//未查找到单据
				getView().showTipNotification(ResManager.loadKDString("未找到该业务单据绑定的单据，请确认该业务单据绑定的单据是否存在。", "DisRuleFormPlugin_2", "ssc-task-formplugin", new Object[0]));
				return;
			}

			getBillFilter(taskBill,index);

		}else if ("editusericon".equals(key)){
			//编辑修改
			int rowIndex =getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
			editSelectedOrgRange(rowIndex);

		}else if("usergroupaddicon".equals(key)){
			// Choosing organizations needs an existing card row, because the result is written to
			// the current row's "orgrange".
			DynamicObjectCollection entries = getModel().getEntryEntity(ENTRYENTITY1);
			if(entries==null || entries.size()==0){
				getView().showTipNotification(ResManager.loadKDString("请先点击用户组与组织配置的增加按钮，新增用户组织范围分录。", "DisRuleFormPlugin_3", "ssc-task-formplugin", new Object[0]));
				return;
			}
			int rowIndex =getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
			showSelecteOrgF7(rowIndex);

		}else if("closetip".equals(key)){
			getView().setVisible(false, new String[] {"tipflex"});
		}
	}

	/**
	 * Loads the "task_taskbill" record by the bill type's primary key and returns the number of
	 * its bound bill. It returns "" when no record is found, and click() treats an empty result as
	 * "no bound bill".
	 */
	private String getTaskBill(DynamicObject billType) {
		Object id = billType.getPkValue();
		QFilter qf = new QFilter("id", "=", id);
		DynamicObject dycBindBill = BusinessDataServiceHelper.loadSingle("task_taskbill", "bindbill", new QFilter[]{qf});
		if(dycBindBill==null){
			return "";
		}
		return dycBindBill.getString("bindbill.number");
	}

	/**
	 * Opens the non-modal filter dialog "task_disrulef7" with the row's stored filter JSON and
	 * credit-level JSON as its starting state. On close, closedCallBack stores the result on
	 * whichever "entryentity" row is current at that moment.
	 */
	private void getBillFilter(String taskBill,int index) {
		//弹出单据过滤框,返回filter
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("task_disrulef7");
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		showParameter.setCustomParam("taskBill", taskBill);
		//单据过滤参数
		showParameter.setCustomParam("json", getModel().getValue("filterrulejson_tag",index));
		//提单人信用等级
		showParameter.setCustomParam("creditleveljson", getModel().getValue("applycreditleveljoson_tag",index));
		showParameter.setCustomParam("fromWhere", "disrule");
		showParameter.setCustomParam("sscid", getSscID());//共享中心id
		CloseCallBack closeCallBack = new CloseCallBack(this, "filterrule");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A dialog closed without return data, for example when cancelled, changes nothing for any
		// action.
		if (null == e.getReturnData())
			return;
		// The head values are written before the organization list. Afterwards the last card row
		// is selected, in both the add case and the edit case.
		if(e.getActionId().equals("dis_user_org_add")){
			this.setOrgUserEntryHead(e);
			this.setOrgUserEntryBody(e);
			//默认选中最后一条
			int entryCount = getModel().getEntryRowCount(ENTRYENTITY1);
			CardEntry entryentity = (CardEntry)getControl(ENTRYENTITY1);
			entryentity.selectRows(entryCount-1);


		} else if ("filterrule".equals(e.getActionId())) {
			//单据过滤
			Map<String, String> ret = (Map<String, String>) e.getReturnData();
			IDataModel model = getModel();
			int rowIndex=model.getEntryCurrentRowIndex("entryentity");
			String filter = ret.get("filter");
			String filter1 = ret.get("filter1");
			String creditLevelJson = ret.get("filterCondition1");
			String andLogic="";
			String operateLogic="";
			StringBuffer sbFilter =new StringBuffer();

			// Builds the display text. With filter1 "A", a last credit-level row whose logic is
			// "0", and filter "B", the text is "(A)并且(B)". With filter empty, the text is "(A)并且"
			// until lastIndexOf finds "并且" at 3 > 0 and deletes it, leaving "(A)".
			if(StringUtils.isNotEmpty(filter1)&& StringUtils.isNotEmpty(creditLevelJson)){
				sbFilter=sbFilter.append('(').append(filter1).append(')');
				//最后一个操作符决定两个条件的运算方式
				FilterCondition fc2= SerializationUtils.fromJsonString(creditLevelJson, FilterCondition.class);
				List<SimpleFilterRow> filterRows = fc2.getFilterRow();
				// Only the logic of the last credit-level row joins the two parts: "0" gives the
				// "and" word, and any other value gives the "or" word.
				andLogic=filterRows.get(filterRows.size()-1).getLogic();
				if("0".equals(andLogic)){
					operateLogic=ResManager.loadKDString("并且", "DisRuleFormPlugin_4", "ssc-task-formplugin", new Object[0]);
				}else{
					operateLogic=ResManager.loadKDString("或者", "DisRuleFormPlugin_5", "ssc-task-formplugin", new Object[0]);
				}
				sbFilter.append(operateLogic);
			}
			// The "filter" part is appended only when creditLevelJson is also non-empty. Otherwise
			// a trailing logic word is trimmed, and when operateLogic is still "" the index is 0
			// for an empty buffer, so nothing is deleted.
			if(StringUtils.isNotEmpty(filter)&& StringUtils.isNotEmpty(creditLevelJson)){
				sbFilter.append('(').append(filter).append(')');
			}else{
				//判断是否需要删除末尾的运算符
				int startIndex = sbFilter.lastIndexOf(operateLogic);
				if(startIndex>0){
					sbFilter=sbFilter.delete(startIndex,sbFilter.length());
				}
			}

			// The display text and both serialized conditions are stored on the same row, so that
			// reopening the dialog starts from them.
			model.setValue("filterrule", sbFilter.toString(), rowIndex);
			model.setValue("filterrulejson_tag", ret.get("filterCondition") ,rowIndex);
			model.setValue("applycreditleveljoson_tag", ret.get("filterCondition1"),rowIndex);

		}else if("orgrangeSelected".equals(e.getActionId())){
			// The organization F7 returns selected rows. Their ids rebuild the visible list first
			// and then replace "orgrange" of the current card row.
			List<Long> disOrgIdList=getSelectedOrgIDs(e);
			buildOrgEntryCardByDisOrgIDs(disOrgIdList);
			setOrgRangeSelected(disOrgIdList);
		}
	}

	/**
	 * 设置选中的组织分录
	 * @param disOrgIdList
	 */
	private void setOrgRangeSelected(List<Long> disOrgIdList) {
		// Writes a multi-basedata value as an id-to-organization map on the current card row. An
		// empty id list gives an empty map, which clears the field.
		Map<Long,DynamicObject> orgRangeMap=buildMultBaseDataValue(disOrgIdList,"bos_org");
		int rowIndex= getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
		getModel().setValue("orgrange", orgRangeMap,rowIndex);
	}

	/**
	 * 设置组织列表
	 * @param e
	 */
	private void setOrgUserEntryBody(ClosedCallBackEvent e) {
		// Replaces every "entryentity2" row with one row per id in "orglist". The rows are created
		// in one batch between beginInit and endInit, and updateView then refreshes the grid.
		Map<String, Object> returnMap = (Map<String, Object>) e.getReturnData();

		List<Long> orgList = (List<Long>) returnMap.get("orglist");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		model.deleteEntryData(ENTRYENTITY2);
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("orgname", new Object[0]);
		for (Long key : orgList) {
			vs.addRow(new Object[] { key });
		}
		model.batchCreateNewEntryRow(ENTRYENTITY2, vs);
		model.endInit();
		this.getView().updateView(ENTRYENTITY2);
	}

	/**
	 * 重新根据选择的组织设置分录列表
	 * @param disOrgIdList
	 */
	private void buildOrgEntryCardByDisOrgIDs(List<Long> disOrgIdList) {
		// Same rebuild as setOrgUserEntryBody, but driven by an id list instead of the callback
		// map. The loop unboxes each id to a primitive long.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData(ENTRYENTITY2);
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("orgname", new Object[0]);
		for (long key : disOrgIdList) {
			vs.addRow(new Object[] { key });
		}
		model.batchCreateNewEntryRow(ENTRYENTITY2, vs);
		model.endInit();
		this.getView().updateView(ENTRYENTITY2);
	}

	/**
	 * 设置组织与用户头
	 * @param e
	 */
	private void setOrgUserEntryHead(ClosedCallBackEvent e) {
		Map<String, Object> returnMap = (Map<String, Object>) e.getReturnData();
		// The returned map must contain "usergroupid" and "remark", because toString is called on
		// both values.
		String userGroup = returnMap.get("usergroupid").toString();
		String remark = returnMap.get("remark").toString();
		Map<Long,DynamicObject> orgRangeMap=new HashMap<>();
		List<Long> orgIDList = buildIDList(returnMap);
		orgRangeMap=buildMultBaseDataValue(orgIDList,"bos_org");

		//设置内容到当前的分录
		int[] rows={0};
		Object rowNumber=returnMap.get("rowindex");
		if(rowNumber!=null){
			rows[0]= Integer.parseInt(rowNumber.toString());
		}else{
			rows= getModel().batchCreateNewEntryRow(ENTRYENTITY1, 1);
		}
		getModel().setValue("orgrange", orgRangeMap,rows[0]);
		getModel().setValue("usergroup", Long.valueOf(userGroup),rows[0]);
		getModel().setValue("remark", remark,rows[0]);
	}


	/**
	 * Returns the "orglist" entry of the callback map unchanged.
	 */
	private List<Long> buildIDList(Map<String, Object> returnMap) {
		return (List<Long>) returnMap.get("orglist");
	}

	/**
	 * 获取对象的多属性值
	 * @param orgIDList
	 * @param metaType  数据metatype
	 * @return
	 */
	private Map<Long,DynamicObject> buildMultBaseDataValue(List<Long> orgIDList, String metaType) {
		// Returns an empty map for a null or empty id list, or for a null metadata type. Otherwise
		// it queries id, number and name for the ids and keys the result by id, so duplicate ids
		// end up as one entry.
		Map<Long,DynamicObject> mulBaseDataValueMap = new HashMap<>();
		if(orgIDList==null||orgIDList.isEmpty()){
			return mulBaseDataValueMap;
		}
		if(StringUtils.isNull(metaType)){
			return mulBaseDataValueMap;
		}
		QFilter orgFilter = new QFilter("id", "in", orgIDList);
		ORM orm = ORM.create();
		DataSet orgset = orm.queryDataSet(this.getClass().getName() + ".query multbaseDataValue", metaType, "id,number,name",
				new QFilter[] { orgFilter });
		DynamicObjectCollection dycol=ORMUtil.toDynamicObjectCollection(orgset, metaType);
		for(DynamicObject orgOjb:dycol){
			mulBaseDataValueMap.put(orgOjb.getLong("id"), orgOjb);
		}
		return mulBaseDataValueMap;
	}

	/**
	 * 行单击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent arg0) {
		// A click on a card row rebuilds the organization list from that row's "orgrange". Because
		// the rebuild is only for display, the data-changed flag is restored when the form was
		// unchanged before the click.
		if ((arg0.getSource() instanceof CardEntry)
				&& (((CardEntry) arg0.getSource()).getKey().equals(ENTRYENTITY1))) {
			int rowIndex = arg0.getRow();
			List<Long> disOrgIDList = getOrgRangeListIDs(rowIndex);
			boolean isChanged= getModel().getDataChanged();
			buildOrgEntryCardByDisOrgIDs(disOrgIDList);
			//原本未修改时，保持未修改状态
			if(!isChanged){
				getModel().setDataChanged(false);
			}
		} 
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName=e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// Once the last card row is deleted, no row is left to own the organization list, so that
		// list is cleared too.
		if(ENTRYENTITY1.equals(entryName)){
			int rowCount = model.getEntryRowCount(ENTRYENTITY1);
			//如果用户组织分录全部行都删除了，关联的组织范围初始值也要删除
			if(rowCount==0){
				model.deleteEntryData(ENTRYENTITY2);
			}
		}
	}


	private void editSelectedOrgRange(int rowIndex) {
		// Packs the row's organization ids (as strings), user-group id, remark and index into
		// "dis_editmap" for the input form. The same "dis_user_org_add" callback later writes the
		// result back to this index.
		Map<String,Object> cusParamMap=new HashMap<>();
		String remark = getRemarkValue(rowIndex);
		List<Long> disOrgIDList = getOrgRangeListIDs(rowIndex);
		Long userGroupID =getUserGroupID(rowIndex);

		cusParamMap.put("orgrang", fromLongToStr(disOrgIDList));
		cusParamMap.put("usergroup",userGroupID);
		cusParamMap.put("remark", remark);
		cusParamMap.put("rowindex", rowIndex+"");

		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_dis_org_user_input");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("sscid", getSscID());
		parameEdit.setCustomParam("dis_editmap", cusParamMap);

		CloseCallBack closeCallBack = new CloseCallBack(this, "dis_user_org_add");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}


	private List<String> fromLongToStr(List<Long> LongList) {
		// Converts each id to its string form, keeping the original order.
		List<String> strList = new ArrayList<>(10);
		for (Long l : LongList) {
			strList.add(StringUtils.valueOf(Long.class, l));
		}
		return strList;
	}


	private Long getUserGroupID(int rowIndex) {
		// The result is -1 when the row has no user group.
		long userGroupID=-1;
		IDataModel model = getModel();
		DynamicObject userGroupDyObj =(DynamicObject) model.getValue("usergroup", rowIndex);
		if(userGroupDyObj!=null){
			userGroupID=userGroupDyObj.getLong("id");
		}
		return userGroupID;
	}

	private String getRemarkValue(int rowIndex) {
		String remark = "";
		IDataModel model = getModel();
		Object remarkObj =model.getValue("remark", rowIndex);
		// A null remark becomes "".
		remark=remarkObj==null?"":remarkObj.toString();
		return remark;
	}

	private List<Long> getOrgRangeListIDs(int rowIndex) {
		List<Long> disOrgIDList =new ArrayList<>();
		IDataModel model = getModel();
		// Each element of the multi-basedata "orgrange" collection carries the referenced
		// organization's id in "fbasedataid_id". A null value yields an empty list.
		DynamicObjectCollection disOrgCol =(DynamicObjectCollection) model.getValue("orgrange", rowIndex);
		if(disOrgCol==null){
			return disOrgIDList;
		}
		for(DynamicObject dyobj:disOrgCol){
			disOrgIDList.add(dyobj.getLong("fbasedataid_id"));
		}
		return disOrgIDList;
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Both F7 lists depend on the shared center. Without one, a tip is shown and no filter is
		// set.
		String sscID= getSscID();
		if(StringUtils.isEmpty(sscID)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。", "DisRuleFormPlugin_6", "ssc-task-formplugin", new Object[0]));
			return;
		}
		BasedataEdit edit = (BasedataEdit)e.getSource();
		String key =edit.getKey();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Task types are limited to those whose "orgfield" is the shared center.
		if("tasktype".equals(key)){
			QFilter orgFilter = new QFilter("orgfield","=",Long.valueOf(sscID));
			showParameter.getListFilterParameter().setFilter(orgFilter);
		}else if("billtype".equals(key)){
			ListFilterParameter parameter = showParameter.getListFilterParameter();
			// Bill types are limited to this center, to "effective" values "1" or "2", and to ids
			// not already used on any "entryentity" row, the current row included.
			QFilter billFilter = new QFilter("ssccenter", "=", Long.valueOf(sscID));
			// Each setFilter call may replace the previous filter, so all conditions are combined
			// into one filter and set once.
			billFilter = billFilter.and(new QFilter("effective","in", new String[]{"1", "2"}));

			DynamicObjectCollection  entries = this.getModel().getEntryEntity("entryentity");
			Set<Long> selectedIds = new HashSet<>(entries.size());
			for(DynamicObject dynObj : entries){
				// Null rows are skipped so that they add no id.
				if(dynObj==null){
					continue;
				}
				selectedIds.add(dynObj.getLong("billtype.id"));
			}

			if(selectedIds.size()>0){
				billFilter = billFilter.and(new QFilter("id","not in",selectedIds));
			}
			parameter.setFilter(billFilter);
		}
	}


	private void showSelecteOrgF7(int rowIndex) {
		// Opens the organization F7 for the shared center in multi-select mode (first argument
		// true). The current row's organizations are preselected, and the result returns under
		// "orgrangeSelected".
		Object objSSCCenter = getModel().getValue("ssccenter");
		if(objSSCCenter  == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。", "DisRuleFormPlugin_6", "ssc-task-formplugin", new Object[0]));
			return;
		}
		Long sscId = ((DynamicObject) objSSCCenter).getLong("id");
		ListShowParameter lsp = OrgF7ViewShowHelper.buildOrgShowFormParameter(true, null, sscId);
		List<Long> disOrgIDList =getOrgRangeListIDs(rowIndex);
		if(!disOrgIDList.isEmpty()){
			lsp.setSelectedRows(disOrgIDList.toArray());
		}
		lsp.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
		this.getView().showForm(lsp);
	}
	/**
	 * Each selected row's primary key is cast to Long, so the F7 must return Long keys.
	 */
	private List<Long> getSelectedOrgIDs(ClosedCallBackEvent e) {
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
		List<Long> orgIdList =new ArrayList<>();
		for (ListSelectedRow row : returnData) {
			Long id = (Long) row.getPrimaryKeyValue();
			orgIdList.add(id);
		}
		return orgIdList;
	}

	/**
	 * Collects every task-type and bill-type number across all source rows. It then resolves the
	 * shared center from the number held in SscDistributeCache and caches that center's id in the
	 * page cache for beforeImportData. The center must exist, because its id is read without a
	 * null check.
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		HashSet<String> taskTypeNumbers = new HashSet<>();
		HashSet<String> billTypeNumbers = new HashSet<>();

		for (Map<String, Object> rowMap : e.getSourceDataList()) {
			JSONObject row = (JSONObject) rowMap;
			taskTypeNumbers.add(row.getJSONObject("tasktype").getString("number"));
			for (Object obj : row.getJSONArray("entryentity")) {
				billTypeNumbers.add(((JSONObject) obj).getJSONObject("billtype").getString("number"));
			}
		}

		String sscNumber = SscDistributeCache.get("sscNumber");
		DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "id",
				(new QFilter("number", "=", sscNumber)).toArray());
		getPageCache().put("sscId",ssc.getString("id") );

		DynamicObject[] taskTypes = BusinessDataServiceHelper.load("task_tasktype", "id,number,enable",
				new QFilter[] {new QFilter("number", "in", taskTypeNumbers),
						new QFilter("orgfield", "=", ssc.getLong("id"))});
		// Collectors.toMap throws IllegalStateException if two loaded records share a number.
		number2TaskTypeMap = Arrays.stream(taskTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));

		DynamicObject[] billTypes = BusinessDataServiceHelper.load("task_taskbill", "id,number,effective",
				new QFilter[] {new QFilter("number", "in", billTypeNumbers),new QFilter("ssccenter", "=", ssc.getLong("id")) });
		number2BillTypeMap = Arrays.stream(billTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// Number and name (in the request's language) must each be unique within the imported
		// file.
		JSONObject row = (JSONObject) e.getSourceData();
		TaskImportHelper.checkUniqueForFieldInFile(this,"number",
				row.getString("number"), e);

		TaskImportHelper.checkUniqueForFieldInFile(this,"name",
				row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);

		//Json校验
		for (Object entryObj : row.getJSONArray("entryentity")) {
			JSONObject entry = (JSONObject) entryObj;
			try {
				entry.getJSONObject("filterrulejson_tag");
			}catch (Exception ex) {
				e.setCancel(true);
				e.addCancelMessage(0,-1,ResManager.loadKDString( "分配规则详情字段的JSON格式不正确。","DisRuleFormPlugin_17", "ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				entry.getJSONObject("applycreditleveljoson_tag");
			}catch (Exception ex) {
				e.setCancel(true);
				e.addCancelMessage(0, -1, ResManager.loadKDString("提单人信用等级详情字段的JSON格式不正确。", "DisRuleFormPlugin_18", "ssc-task-formplugin", new Object[0]));
				return;
			}
		}
		// This value relies on initImportData having put "sscId" into the page cache.
		long sscId = Long.parseLong(getPageCache().get("sscId"));
		// Each card row needs an organization range and a user group. The organizations must be
		// delegated to the center, and the user group must exist there and be enabled.
		for(Object entry : row.getJSONArray("entryentity1")){
			JSONObject orgRange = (((JSONObject) entry).getJSONObject("orgrange"));
			if(orgRange==null){
				e.setCancel(true);
				e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：组织范围不能为空", "DisRuleFormPlugin_8", "ssc-task-formplugin", new Object[0]), row.getString("number")));
				return;
			}
			checkOrg4Ssc(sscId,this, ((JSONObject) entry).getJSONObject("orgrange").getString("number"), e);

			JSONObject userGroup = ((JSONObject) entry).getJSONObject("usergroup");
			if(userGroup==null){
				e.setCancel(true);
				e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：用户组不能为空；", "DisRuleFormPlugin_9", "ssc-task-formplugin", new Object[0]), row.getString("number")));
				return;
			}
			checkUserGroup4Ssc(sscId,userGroup.getString("number"), e);
		}

		// A task type that is found and enabled gets its id written into the source JSON, so the
		// import binds to it by id. Otherwise the row is cancelled with a message.
		JSONObject taskType = row.getJSONObject("tasktype");
		DynamicObject taskTypeObj = number2TaskTypeMap.get(taskType.getString("number"));
		if(taskTypeObj==null){
			e.setCancel(true);
			e.addCancelMessage(0,-1, String.format(ResManager.loadKDString( "任务类型（%s）不存在；","DisRuleFormPlugin_10", "ssc-task-formplugin", new Object[0]), taskType.getString("number")));
		}else if(!taskTypeObj.getBoolean("enable")){
			e.setCancel(true);
			e.addCancelMessage(0,-1, String.format(ResManager.loadKDString( "任务类型（%s）已禁用；","DisRuleFormPlugin_11", "ssc-task-formplugin", new Object[0]), taskType.getString("number")));
		}else{
			taskType.put("id",taskTypeObj.getLong("id"));
		}

		JSONArray billTypeEntity = row.getJSONArray("entryentity");
		// Each bill-type row is resolved the same way: not found or not effective cancels the row,
		// and otherwise its id is written into the JSON.
		for(int i =0; i<billTypeEntity.size();i++){
			JSONObject billType = billTypeEntity.getJSONObject(i).getJSONObject("billtype");
			DynamicObject billTypeObj = number2BillTypeMap.get(billType.getString("number"));
			if(billTypeObj==null){
				e.setCancel(true);
				e.addCancelMessage(i,-1,String.format(ResManager.loadKDString( "业务单据（%s）不存在；","DisRuleFormPlugin_12", "ssc-task-formplugin", new Object[0]), billType.getString("number")));
			}else if(!billTypeObj.getBoolean("effective")){
				e.setCancel(true);
				e.addCancelMessage(0,-1,String.format(ResManager.loadKDString( "业务单据（%s）已失效；","DisRuleFormPlugin_13", "ssc-task-formplugin", new Object[0]), billType.getString("number")));
			}else{
				billType.put("id",billTypeObj.getLong("id"));
			}
		}




	}

	/**
	 * Splits the comma-separated organization numbers and checks them against the organizations
	 * delegated to the center. That list is cached in the form's custom parameter "orgList", so it
	 * is queried once per view. Numbers that match no organization raise no message, and the first
	 * organization not in the list cancels the row.
	 */
	private void checkOrg4Ssc(long sscId, AbstractFormPlugin plugin, String orgNumbers, BeforeImportDataEventArgs e) {
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(orgNumbers)){
			return;
		}
		FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
		Object orgListObj = formShowParameter.getCustomParam("orgList");
		List<Long> orgList ;
		if (orgListObj == null) {
			orgList = OrgRelationQueryHelper.getFromOrgList(sscId);
			formShowParameter.setCustomParam("orgList",orgList);
		}else{
			orgList =(List<Long>)orgListObj;
		}
		DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number",(new QFilter("number","in",orgNumbers.split(","))).toArray());
		for(DynamicObject org : orgs){
			if( !orgList.contains(org.getLong("id"))){
				e.setCancel(true);
				e.addCancelMessage(0,-1,String.format(ResManager.loadKDString( "组织范围中编码为%s的组织未委托该共享中心，请检查业务单元间协作关系。","DisRuleFormPlugin_14", "ssc-task-formplugin", new Object[0]), org.getString("number")));
				return;
			}
		}
	}

	/**
	 * A null number is skipped. The group is looked up by number among groups whose "createorg" is
	 * the center; a group that is missing or disabled cancels the row.
	 */
	private void checkUserGroup4Ssc(long sscId, String groupNumber, BeforeImportDataEventArgs e) {
		if (groupNumber == null)
			return;
		DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "id,number,enable",
				(new QFilter("number", "=", groupNumber)).and(new QFilter("createorg", "=", sscId)).toArray());
		if (group == null){
			e.setCancel(true);
			e.addCancelMessage(0,-1,String.format(ResManager.loadKDString("编码为%s的用户组不存在。","DisRuleFormPlugin_15", "ssc-task-formplugin", new Object[0]), groupNumber));
			return;
		}
		if (!group.getBoolean("enable")) {
			e.setCancel(true);
			e.addCancelMessage(0,-1,String.format(ResManager.loadKDString( "编码为%s的用户组已禁用。","DisRuleFormPlugin_16", "ssc-task-formplugin", new Object[0]), groupNumber));
		}
	}
}
