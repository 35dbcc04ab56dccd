/*
 * Backs the form that edits one organization-scope row of a dispatch rule. The form is opened with
 * the custom parameter "sscid" and, when an existing row is edited, "dis_editmap". Opening fills
 * the user group, the remark and a card entry of organizations. The row index and the original
 * remark go into the page cache, so later requests can return the row index and detect remark
 * edits. The org picker, opened from a toolbar button or an image, replaces the card entry with
 * its selection. OK validates the form and hands a result map to the parent, while the cancel item
 * asks for confirmation when there are unsaved changes.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;

/**
 * 分派规则组织范围编辑
 *
 */
public class DisRuleOrgUserInput extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log log = LogFactory.getLog(DisRuleOrgUserInput.class);
	private static String ORGTYPE="10";//组织类型

	/**
	 * Registers the toolbar, image and F7 listeners. Without them itemClick, click and
	 * beforeF7Select are never called for these controls.
	 */
	@Override
	public void initialize() {
		this.addItemClickListeners(new String[]{"toolbarap"});
		this.addItemClickListeners(new String[]{"advcontoolbarap"});
		this.addClickListeners(new String[]{"imgorginput"});
		BasedataEdit usergroup = (BasedataEdit) this.getControl("usergroup");
		usergroup.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The image and the "btnorginput" toolbar item open the same picker.
		if ("imgorginput".equalsIgnoreCase(key)) {
			showSelecteOrgF7();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e){
		String sscID =  (String)this.getView().getFormShowParameter().getCustomParam("sscid");
		// Without a shared center the form only shows a tip and leaves every field empty.
		if(StringUtils.isEmpty(sscID)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。","DisRuleOrgUserInput_8",
							"ssc-task-formplugin",  new Object[0]));
			return;
		}
		//指定为共享中心
		this.getModel().setValue("useorg",sscID);
		//回传编辑内容
		Object editMap = this.getView().getFormShowParameter().getCustomParam("dis_editmap");

		Map<String, Object> paramMap = (Map<String, Object>)editMap;
		// A non-null edit map means an existing row is being edited. It is expected to hold
		// remark, usergroup, orgrang (ids as strings) and rowindex. usergroup goes through
		// toString then Long.valueOf, so either a Long or a numeric string works.
		if (editMap!=null){
			this.getModel().setValue("remark1",paramMap.get("remark"));
			this.getModel().setValue("usergroup", Long.valueOf(paramMap.get("usergroup").toString()));

			List<String> orgRangeIDList = (List<String>) paramMap.get("orgrang");

			//填充组织范围分录
			buildOrgEntryCardByDisOrgIDs(fromLongToStr(orgRangeIDList));

			//记住分录行和备注，供回传和比较用
			this.getPageCache().put("rowindex", paramMap.get("rowindex").toString());
			this.getPageCache().put("remark", paramMap.get("remark").toString());
		}
	}
	//将列表类型的String转为Long
	private List<Long> fromLongToStr(List<String> LongList){
		List<Long>  longList = new ArrayList<Long>(10);
		// Each element goes through Long.valueOf, so a non-numeric string throws
		// NumberFormatException.
		for (String s:LongList){
			longList.add(Long.valueOf(s));
		}
		return longList;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = ((ItemClickEvent) evt).getItemKey();
		// Only "btnorginput", "btnok" and "baritemap1" are handled, and any other item key is
		// ignored.
		if (itemKey.equals("btnorginput")) {
			showSelecteOrgF7();
		} else if (itemKey.equals("btnok")) {
			if (!validateInput()) {
				return;
			}
			// The result map holds usergroupid as a string id, remark, and orglist as a
			// List<Long>. It holds rowindex only when the form was opened for editing, which is
			// how the parent can tell a new row from an edited one.
			Map<String, Object> returnParamMap = new HashMap<String, Object>();
			//用户组对象
			DynamicObject usergroupObj = (DynamicObject) this.getModel().getValue("usergroup");
			//备注
			String remark = this.getModel().getValue("remark1").toString();

			List<Long> orgUserList = getEntryCardInfo();
			//回传参数
			returnParamMap.put("usergroupid", usergroupObj.getString("id"));
			returnParamMap.put("remark", remark);
			returnParamMap.put("orglist", orgUserList);
			//返回所在行
			String rowindex = this.getPageCache().get("rowindex");
			if (rowindex!=null){
				returnParamMap.put("rowindex", rowindex);
			}
			// The data must be returned before close, or the parent receives nothing.
			this.getView().returnDataToParent(returnParamMap);
			this.getView().close();
		}else if(itemKey.equals("baritemap1")){
			// Cancel goes through the unsaved-change check instead of closing directly.
			closed();
		}
	}

	//获取组织用户分录
	private List<Long> getEntryCardInfo(){
		// 获取组织用户分录,所有行
		List<Long> orgList =  new ArrayList<Long>(10);
		CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
		// Reads every card row in order and collects the id of each row's orgname base data.
		int orgUserCardsize = cardEntry.getModel().getEntryRowCount("entryentity");
		for(int i = 0; i<orgUserCardsize; i++){
			DynamicObject org = (DynamicObject) cardEntry.getModel().getValue("orgname",i);
			orgList.add(org.getLong("id"));
		}
		return orgList;
	}

	/**
	 * First requires at least one organization row, then a user group with an id. The first check
	 * that fails shows a tip and returns false, so OK stops.
	 */
	private boolean validateInput() {
		CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
		int orgUserCardsize = cardEntry.getModel().getEntryRowCount("entryentity");
		if(orgUserCardsize<1){
			this.getView().showTipNotification(ResManager.loadKDString("组织范围不允许为空。","DisRuleOrgUserInput_0",
							"ssc-task-formplugin",  new Object[0]));
			return false;
		}
		DynamicObject usergroupObj = (DynamicObject) this.getModel().getValue("usergroup");
		if(usergroupObj==null ||usergroupObj.getString("id") ==null){
			this.getView().showTipNotification(ResManager.loadKDString("用户组不允许为空。","DisRuleOrgUserInput_1",
							"ssc-task-formplugin",  new Object[0]));
			return false;
		}
		return true;
	}


	private void showSelecteOrgF7() {
		String sscIdStr =  (String)this.getView().getFormShowParameter().getCustomParam("sscid");
		// The picker is scoped to the shared center from "sscid". The organizations already in the
		// entry are passed as selected rows so that reopening the picker keeps them.
		ListShowParameter lsp = OrgF7ViewShowHelper.buildOrgShowFormParameter(true,null,Long.parseLong(sscIdStr));
		List<Long> orgUserList = getEntryCardInfo();
		if(orgUserList.size()>0){
			lsp.setSelectedRows(orgUserList.toArray());
		}
		// The action id "orgrangeSelected" is what routes the picker's result to closedCallBack.
		lsp.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
		this.getView().showForm(lsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// When the picker closes without a selection, the entry stays unchanged.
		if (e.getReturnData() == null) {
			//点击右上角的X号窗口的返回值为null
			return;
		}
		String dimName = e.getActionId();
		if (dimName.equals("orgrangeSelected")) {
			List<Long> disOrgIdList = getSelectedOrgIDs(e);
			buildOrgEntryCardByDisOrgIDs(disOrgIdList);
		}
	}



	/**
	 * 填充组织范围分录
	 */
	private void buildOrgEntryCardByDisOrgIDs(List<Long> disOrgIdList) {
		// Replaces the entry rather than merging into it. Old rows are deleted first, so the entry
		// ends up equal to the given list. For example, [101, 102] gives exactly two rows. The
		// batch insert is wrapped in beginInit/endInit, and updateView then refreshes the card on
		// the page.
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		//先删除之前的分录行
		model.deleteEntryData("entryentity");
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("orgname", new Object[0]);
		for (Long l : disOrgIdList){
			long dptID = l;
			vs.addRow(new Object[]{Long.valueOf(dptID)});
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	private List<Long> getSelectedOrgIDs(ClosedCallBackEvent e) {
		// The picker returns list rows, and each row's primary key is taken as a Long organization
		// id.
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
		List<Long> orgIdList = new ArrayList<Long>();
		for (ListSelectedRow row : returnData) {
			Long id = (Long) row.getPrimaryKeyValue();
			orgIdList.add(id);
		}
		return orgIdList;
	}
	public void closed() {
		IDataModel model = this.getModel();
		// Closes at once only when the remark matches the cached one and the model reports no
		// changes. Otherwise it shows a confirm box whose Cancel button means back to editing and
		// whose Yes button means exit directly.
		if(!ischangeremark() && !model.getDataChanged()){
			closeView();
		}else{
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",this);
			Map<Integer, String> btnNameMaps = new HashMap<Integer,String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","DisRuleOrgUserInput_5",
							"ssc-task-formplugin",  new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","DisRuleOrgUserInput_6",
							"ssc-task-formplugin",  new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？","DisRuleOrgUserInput_7",
							"ssc-task-formplugin",  new Object[0]) + "\r\n" + ResManager.loadKDString("检测到您有更改的内容，确定不保存直接退出？若不保存，将丢失这些更改。","DisRuleOrgUserInput_9",
							"ssc-task-formplugin",  new Object[0]) ;
			this.getView().showConfirm(msg, "",
					options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);	
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e)
	{
		// Only Yes closes the form. Any other result keeps it open for editing.
		if(e.getResult() == MessageBoxResult.Yes)
		{
			closeView();
		}
	}
	
	public void closeView()
	{
		this.getView().close();
	}

	//判断备注是否与缓存中的原备注不同
	private boolean ischangeremark(){
		String remark1 =  this.getModel().getValue("remark1").toString();
		String remark = this.getPageCache().get("remark");
		// Two empty remarks count as unchanged. Otherwise the current and cached text are
		// compared, so a cached "a" against an empty current remark gives true.
		if (StringUtils.isEmpty(remark1) && StringUtils.isEmpty(remark)) {
			return false;
		}else {
			if (StringUtils.isEmpty(remark1)) {
				return !remark.equals(remark1);
			} else {
				return !remark1.equals(remark);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit edit = (BasedataEdit) e.getSource();
		String key = edit.getKey();
		// Limits the user group F7 to enabled user groups, and other fields are left unfiltered.
		if ("usergroup".equals(key)) {
			e.addCustomQFilter(new QFilter("enable", "=", EnableStatusEnum.Enable.getValue()));
		}

	}
}
