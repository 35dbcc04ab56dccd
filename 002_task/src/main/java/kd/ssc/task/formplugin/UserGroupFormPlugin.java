/*
 * Maintains a user group bill, where each member row's task limits are the group's current and
 * total task counts scaled by that row's ability. The form also switches fields between robot and
 * human groups and checks members before save. On Save, beforeDoOperation copies createorg into
 * orgfield and may cancel the save. After a successful save, afterDoOperation locks isrobots and
 * number and writes the saved key into each row's groupid. During import, beforeImportData checks
 * number and name for uniqueness within the file and fills the same derived values into the raw
 * JSON row.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * Also registered as a click listener, though all handling here comes through form and model
 * events.
 */
public class UserGroupFormPlugin extends AbstractBillPlugIn implements ClickListener {

	private static final Log log = LogFactory.getLog(UserGroupFormPlugin.class);
	
	private static final String FIELD_ISROBOTS = "isrobots";
	private static final String FIELD_REDISTRIBUTION = "redistributionnew";
	private static final String FIELD_CURTASKNUM  = "curtasknum";
	private static final String FIELD_TASKALLNUM  = "taskallnum";
	/**
	 * Per-row counterparts of the two header counts, each kept as row ability times the header
	 * value.
	 */
	private static final String FIELD_CURTASKNUM_E = "curtasknum_e";
	private static final String FIELD_TASKALLNUM_E = "taskallnum_e";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
		int rowCount = model.getEntryRowCount("entryentity");
		if (rowCount > 0){
			model.setValue("teamleader",Boolean.TRUE,0);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
		IDataModel model = this.getModel();
		boolean isRobot = (boolean)model.getValue(FIELD_ISROBOTS);
		view.setVisible(isRobot, new String[]{FIELD_REDISTRIBUTION});
		final OperationStatus opStatus = view.getFormShowParameter().getStatus();
		DynamicObject ssccenter = (DynamicObject) model.getValue("orgfield");
		// Without an orgfield value the edit-status locking below is skipped.
		if (ssccenter == null) {
			return;
		}
		// In edit status the org, robot flag and number are locked, and robot groups also hide the
		// workload panel and the per-row ability and limit columns.
		if (OperationStatus.EDIT.equals(opStatus)) {
			view.setEnable(Boolean.FALSE, new String[]{"orgfield", FIELD_ISROBOTS, "number"});
			if(isRobot){
				view.setVisible(Boolean.FALSE,new String[]{"workloadpanel","ability",FIELD_CURTASKNUM_E,FIELD_TASKALLNUM_E});
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		IDataModel model = this.getModel();
		// Only Save is handled; orgfield mirrors createorg before the member checks run.
		if (source instanceof Save) {
			Object createOrg = model.getValue("createorg");
			model.setValue("orgfield", createOrg);
			invalid(args);
		}
	}

	/**
	 * Cancels the operation when a row has no user, stopping at that row, or when no row is
	 * enabled. Example: three rows whose usestatus is false give abortCount 3 equal to rowCount,
	 * so the save is cancelled with the enable-a-member tip. An empty entry is cancelled the same
	 * way.
	 */
	private void invalid(BeforeDoOperationEventArgs evt) {
		IDataModel model = this.getModel();
		DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
		int abortCount = 0;
		int rowCount = model.getEntryRowCount("entryentity");
		for(int i = 0;i < rowCount;i++){
			if(model.getValue("userfield",i) == null){
				this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“用户”。","UserGroupFormPlugin_4", "ssc-task-formplugin", new Object[0]));
				evt.setCancel(true);
				break;
			}
			// Counts only rows scanned before any break, and expects usestatus to be non-null.
			if(!(boolean)model.getValue("usestatus",i)){
				abortCount++;
			}
		}
		if(rowCount == 0 || (rowCount > 0 && abortCount == rowCount)){
			this.getView().showTipNotification(ResManager.loadKDString("请至少启用一名用户组成员。","UserGroupFormPlugin_2", "ssc-task-formplugin", new Object[0]));
			evt.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (e.getSource() instanceof Save) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				this.getView().setEnable(Boolean.FALSE, new String[]{FIELD_ISROBOTS, "number"});
				List<Object> pkids = e.getOperationResult().getSuccessPkIds();
				// Only the first successful primary key is used for the groupid update.
				if (pkids != null && !pkids.isEmpty()) {
					Long pkid = (Long) pkids.get(0);
					updateGroupEntry(pkid);
				}
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	    super.propertyChanged(e);
	    String propName = e.getProperty().getName();
	    ChangeData[] changeData = e.getChangeSet();
	    Object newValue = changeData[0].getNewValue();
	    int rowIdx = changeData[0].getRowIndex();
	    IFormView view = this.getView();
	    IDataModel model = this.getModel();
	    if(FIELD_ISROBOTS.equals(propName)){
	    	isRobotsChanged(view,model,newValue);
	    }else if("ability".equals(propName)){
	    	abilityChanged(view,model,newValue,rowIdx);
	    }else if(FIELD_CURTASKNUM.equals(propName) || FIELD_TASKALLNUM.equals(propName)){
	    	taskNumChanged(view,model,newValue,propName);
	    }
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if ("entryentity".equals(name)) {
			RowDataEntity[] rowEntities = e.getRowDataEntities();
			int curTaskNum = (int)model.getValue(FIELD_CURTASKNUM);
			int taskAllNum = (int)model.getValue(FIELD_TASKALLNUM);
			int len = rowEntities.length;
			for(int i = 0;i < len;i++){
				int rowIdx = rowEntities[i].getRowIndex();
				BigDecimal ability = (BigDecimal)model.getValue("ability",rowIdx);
				model.setValue(FIELD_CURTASKNUM_E,ability.multiply(BigDecimal.valueOf(curTaskNum)).intValue(),rowIdx);
				model.setValue(FIELD_TASKALLNUM_E,ability.multiply(BigDecimal.valueOf(taskAllNum)).intValue(),rowIdx);
				if(rowIdx == 0){
					model.setValue("teamleader",Boolean.TRUE,0);
				}
			}
		}
	}
	
	private void isRobotsChanged(IFormView view,IDataModel model,Object newValue){
		// Robot groups show redistribution and hide workload and ability; human groups get the
		// reverse.
		final Boolean isRobots = (Boolean) newValue;
		view.setVisible(isRobots, new String[]{FIELD_REDISTRIBUTION});
		view.setVisible(!isRobots, new String[]{"workloadpanel","ability",FIELD_CURTASKNUM_E,FIELD_TASKALLNUM_E});
	}
	
	private void abilityChanged(IFormView view,IDataModel model,Object newValue,int rowIdx){
		// A cleared ability leaves the existing limits as they are.
		if(newValue != null){
			BigDecimal ability = (BigDecimal)newValue;
			int curTaskNum = (int)model.getValue(FIELD_CURTASKNUM);
			int taskAllNum = (int)model.getValue(FIELD_TASKALLNUM);
			model.setValue(FIELD_CURTASKNUM_E,ability.multiply(BigDecimal.valueOf(curTaskNum)).intValue());
			model.setValue(FIELD_TASKALLNUM_E,ability.multiply(BigDecimal.valueOf(taskAllNum)).intValue());
		}
	}
	
	/**
	 * Chooses the entry column that matches the changed header field, then rewrites it on every
	 * row as that row's ability times the new count.
	 */
	private void taskNumChanged(IFormView view,IDataModel model,Object newValue,String propName){
		final Integer newVal = (Integer)newValue;
		int rowCount = model.getEntryRowCount("entryentity");
		for(int i = 0;i < rowCount;i++){
			BigDecimal ability = (BigDecimal)model.getValue("ability",i);
			String entryPropName = null;
			if(FIELD_CURTASKNUM.equals(propName)){
				entryPropName = FIELD_CURTASKNUM_E;
			}else if(FIELD_TASKALLNUM.equals(propName)){
				entryPropName = FIELD_TASKALLNUM_E;
			}
			if(StringUtils.isNotEmpty(entryPropName)){
				model.setValue(entryPropName,ability.multiply(BigDecimal.valueOf(newVal)),i);
			}
		}
	}
	
	/**
	 * Reloads the saved bill by its key, stamps the key into every entry row's groupid and saves
	 * it again. Failures are only logged, so the save that already completed stands.
	 */
	private void updateGroupEntry(Long pkid) {
		try {
			DynamicObject groupInfo = BusinessDataServiceHelper.loadSingle(pkid, "task_usergroup");
			DynamicObjectCollection entrys = groupInfo.getDynamicObjectCollection("entryentity");
			for(DynamicObject dyo:entrys) {
				dyo.set("groupid", pkid);
			}
			SaveServiceHelper.save(new DynamicObject[] { groupInfo });
		} catch (Exception e) {
			log.error("同步更新分录groupid失败", e);
		}
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		JSONObject row = (JSONObject) e.getSourceData();
		
		// Uniqueness within the import file is checked before any filling; the name is read from
		// the multilingual object under the current request language code.
		TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
		TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);
		try {
			Map<String,Object> sourceDataMap = e.getSourceData();
			JSONObject sourceData = new JSONObject(sourceDataMap);
			// As on a form save, orgfield takes the createorg value.
			sourceData.put("orgfield", sourceData.get("createorg"));
			JSONArray userEntry = sourceData.getJSONArray("entryentity");
			// Every entry row gets the primary key of the bill model receiving the import as its
			// groupid.
			Object groupId = ((BillModel) e.getSource()).getPKValue();
			Boolean isRobot = sourceData.getBoolean(FIELD_ISROBOTS);
			// Robot groups drop the workload fields and each row's ability, so no limits are
			// filled for them.
			if(isRobot){
				sourceData.remove("workperiod");
				sourceData.remove(FIELD_TASKALLNUM);
				sourceData.remove(FIELD_CURTASKNUM);
				for (Object entryRow : userEntry) {
					JSONObject curEntry = (JSONObject) entryRow;
					curEntry.put("groupid", groupId);
					curEntry.remove("ability");
				}
			}else{
				// Missing header counts default to 10000 and a missing ability defaults to 1.
				// Limits are floored to whole numbers. Example: ability 0.75 and curtasknum 10
				// give 7.5, stored as 7; with nothing given a row gets 10000 for both.
				BigDecimal curTaskNum = (sourceData.getBigDecimal(FIELD_CURTASKNUM) != null) ? sourceData.getBigDecimal(FIELD_CURTASKNUM) : new BigDecimal("10000");
				BigDecimal taskAllNum = (sourceData.getBigDecimal(FIELD_TASKALLNUM) != null) ? sourceData.getBigDecimal(FIELD_TASKALLNUM) : new BigDecimal("10000");
				for (Object entryRow : userEntry) {
					JSONObject curEntry = (JSONObject) entryRow;
					curEntry.put("groupid", groupId);
					BigDecimal ability = (curEntry.getBigDecimal("ability") != null) ? curEntry.getBigDecimal("ability") : BigDecimal.ONE;
					curEntry.put(FIELD_CURTASKNUM_E,ability.multiply(curTaskNum).setScale(0, RoundingMode.FLOOR));
					curEntry.put(FIELD_TASKALLNUM_E,ability.multiply(taskAllNum).setScale(0, RoundingMode.FLOOR));
				}
			}
		} catch (Exception ex) {
			// A failure while filling is logged and not rethrown, so the import event goes on.
			log.error("Fail to fill data for import row", ex);
		}
	}
}
