/*
 * Form plugin for a credit board configuration that links a shared-center org to a bill type and
 * to one basedata field on that bill. The bill-type F7 list is limited to bill-form models that
 * have no configuration yet for the chosen org. Picking a new bill type clears the chosen field.
 * The field button opens a property tree through MetadataUtil, and the close callback checks the
 * picked field before storing its alias, key and base entity id. After a successful save, the
 * plugin publishes one queue message per page of matching ssc_creditboarddata entry rows.
 */
package kd.ssc.task.formplugin.board;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.message.CreditBoardMessage;
import kd.ssc.task.formplugin.util.MetadataUtil;
import kd.ssc.task.util.TaskParamControlUtil;

public class CreditBoardConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Fixed business-system id, used only as a filter on entry.bizsys when counting the board data
	 * rows to page over.
	 */
	private static final long bizSys=427215148743160832l;
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit billType = getControl("billtype");
		billType.addBeforeF7SelectListener(this);
		TextEdit bizTypeParam = (TextEdit)this.getView().getControl("fieldname");
        bizTypeParam.addButtonClickListener(this);
	}
	

	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit source = (BasedataEdit) e.getSource();
		String key = source.getKey();
		
			if ("billtype".equalsIgnoreCase(key)) {
				Object org = this.getModel().getValue("createorg");
				// With no shared center chosen, the method shows the tip and returns without
				// cancelling the event or adding any filter.
				if(org==null){
					getView().showTipNotification(
							ResManager.loadKDString("请先选择“共享中心”。", "CreditBoardConfigPlugin_2",
									"ssc-task-formplugin", new Object[0]));
					return;
				}
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
				qFilters.add(new QFilter("modeltype", "=", "BillFormModel"));
				QFilter filter = new QFilter("createorg", "=", ((DynamicObject) org).getPkValue());
				// Reads the existing configs of the same org from task_creditboardconfig_ so that
				// their bill types can be hidden from the picker.
				DynamicObjectCollection configs = QueryServiceHelper.query("task_creditboardconfig_", "id,billtype", new QFilter[]{filter});
				if (!configs.isEmpty()) {
					List<Object> billTypes = configs.stream().map(config -> config.get("billtype")).collect(Collectors.toList());
					// Added only when at least one config exists; for example, configs for bill
					// types 10 and 20 add id not in (10, 20).
					qFilters.add(new QFilter("id", "not in", billTypes));
				}
			}
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String changeProperty=e.getProperty().getName();
		// The chosen field belongs to the previous bill type, so its display name and key are
		// cleared, while fieldentitynumber keeps its old value.
		if("billtype".equalsIgnoreCase(changeProperty)) {
			this.getModel().setValue("fieldname", "");
			this.getModel().setValue("fieldnumber", "");
		}
	}
	/**
	 * 监听业务系统字段左侧字段选择按钮
	 * */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
        String key= ((Control) evt.getSource()).getKey();
        Object billTypeO = this.getModel().getValue("billtype");
        // Only the fieldname button is handled; the billtype check runs first and stops with a tip
        // when no bill type is set.
        if("fieldname".equals(key)) {
        	if(billTypeO==null) {
        		getView().showTipNotification(
						ResManager.loadKDString("请先选择“单据类型”。", "CreditBoardConfigPlugin_1",
								"ssc-task-formplugin", new Object[0]));
				return;
        	}
        	DynamicObject billType = (DynamicObject)this.getModel().getValue("billtype");
    		String entityNumber = billType.getString("number");
    		// Concatenating with "" always yields a String, which becomes the text "null" when the
    		// name is null.
    		String entityName = billType.getString("name") + "";
    		
    		 String errorInfo;
    	        try {
    	            // Loads the entity metadata only to check that it can be loaded; on any
    	            // exception the message is shown and the field tree is not opened.
    	            EntityMetadataCache.getDataEntityType(entityNumber);
    	        } catch (Exception e) {
    	            errorInfo = String.format(
    					ResManager.loadKDString(
    							"数据异常，请重新选择或联系管理员，异常信息：“%s”。",
    							"CreditBoardConfigPlugin_3", "ssc-task-formplugin", new Object[0]),
    	                    e.getMessage());
    	            this.getView().showMessage(errorInfo);
    	            return;
    	        }
    		
			// Hands the opening of the field selection to MetadataUtil, passing this plugin and
			// the field key; closedCallBack below handles a return whose action id is
			// propertyTree.
			MetadataUtil.getBillRule(entityNumber, entityName, key, this, getView(), "80");
        }
        
	}
	/**
	 * 接受用户左侧选择字段
	 * */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// When there is no return data, the form fields stay unchanged.
		Object returnData = e.getReturnData();
		if (returnData == null) {
            return;
        }
		 if (e.getActionId() != null) {
	            Map<String, String> ret = (Map)returnData;
	            if ("propertyTree".equalsIgnoreCase(e.getActionId())) {
                    if (ret.isEmpty()) {
                        return;
                    }
                    String fieldNumber = ret.get("key");
                    boolean isEntry = fieldNumber.contains(".");
                    // A head key has no dot and an entry key has one; for example,
                    // "entry.customer" splits into two parts and passes, while "a.b.c" splits into
                    // three and is rejected.
                    if(isEntry && fieldNumber.split("\\.").length>2) {
                    	getView().showTipNotification(
								ResManager.loadKDString("只能选择二级以内的属性。", "CreditBoardConfigPlugin_4",
										"ssc-task-formplugin", new Object[0]));
        				return;
                    }
                    // Metadata is read from the number of the bill type's basedatafield, not from
                    // the bill type number used in click.
                    DynamicObject billType = (DynamicObject)((DynamicObject)this.getModel().getValue("billtype")).get("basedatafield");
                    MainEntityType billTypeEntityType = MetadataServiceHelper.getDataEntityType(billType.getString("number"));
                    IDataEntityProperty property ;
        			if (isEntry) {
        				// For an entry key, finds the entry property by the first part, then finds
        				// the field in that entry's row type by the second part.
        				property = ((EntryProp)billTypeEntityType.getProperty(fieldNumber.split("\\.")[0])).getDynamicCollectionItemPropertyType().getProperty(fieldNumber.split("\\.")[1]);
        			}else {
        				property = billTypeEntityType.getProperty(fieldNumber);
        			}
    				// A key not found on the entity leaves the form unchanged; a found property is
    				// cast to BasedataProp, so only basedata fields are expected here.
    				if(property!=null) {
    					BasedataProp prop = (BasedataProp)property;
    					DataEntityPropertyCollection entityProperties = prop.getComplexType().getProperties();
    					boolean flag = false ;
    					// Scans the referenced basedata type for a property called name, and the
    					// field is accepted only if one exists.
    					for (IDataEntityProperty entityProperty : entityProperties ) {
							if("name".equals(entityProperty.getName())){
								flag = true;
							}
						}
    					if(flag){
    						String propertyEntityNumber = prop.getBaseEntityId();
        					// Stores the referenced base entity id, the tree's alias as the
        					// display name, and the full dotted key; updateCreditBoardBaseData
        					// later puts all three into the queue message.
        					getModel().setValue("fieldentitynumber", propertyEntityNumber);
        					getModel().setValue("fieldname", ret.get("alias"));
        					getModel().setValue("fieldnumber", fieldNumber);
    					} else {
    						getView().showTipNotification(
    								ResManager.loadKDString("请为单据配置引用基础资料属性name字段", "CreditBoardConfigPlugin_5",
    										"ssc-task-formplugin", new Object[0]));
    					}
    				}
	            }
		 }
	}
	
	
	

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	    // Publishing runs only after a save that reports success, so a failed save sends nothing.
	    if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            updateCreditBoardBaseData();
        }
	}
	void updateCreditBoardBaseData(){
		// Reads createorg and billtype without null checks, so both must be set when saving.
		Object sscId = ((DynamicObject)this.getModel().getValue("createorg")).getPkValue();
		String billTypeNumber = ((DynamicObject)this.getModel().getValue("billtype")).get("number")+"";
		String fieldName = this.getModel().getValue("fieldname")+"";
		String fieldNumber = this.getModel().getValue("fieldnumber")+"";
		Object fieldEntityNumber = this.getModel().getValue("fieldentitynumber");
		QFilter qFilter = new QFilter("sscid","=",sscId);
		//业务单据
		qFilter.and(new QFilter("entry.bizbill","=",billTypeNumber));
		qFilter.and(new QFilter("entry.bizsys","=",bizSys));
		DataSet queryDataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(),"ssc_creditboarddata", "id,entry.id", new QFilter[]{qFilter}, "");
		// Counts entry rows, not bill heads, that match the org, the bill number and bizSys; this
		// count drives the paging.
		int count = queryDataSet.count("entry.id", false);
		int pageIndex = 0;
		CreditBoardMessage message = new CreditBoardMessage(sscId,billTypeNumber,fieldNumber,fieldName,fieldEntityNumber);
		int maxDataSize = 1000;
		// The page size defaults to 1000 and can be overridden by the creditBoardConfigPageSize
		// SSC parameter, which must parse as an int.
		String configPageSize = TaskParamControlUtil.querySscParam("creditBoardConfigPageSize");
		if(configPageSize != null){
			maxDataSize = Integer.parseInt(configPageSize);
		}
		// Reuses one message and changes only its index and size on each page; for example, a
		// count of 2500 with size 1000 sends pages 0, 1 and 2 with sizes 1000, 1000 and 500, and a
		// count of 0 sends nothing.
		while (count > 0 && pageIndex <= count / maxDataSize) {
			int pageSize = maxDataSize;
			int sub = count - pageIndex * maxDataSize;
			if (sub < maxDataSize) {
				pageSize = sub;
			}
			message.setPageIndex(pageIndex);
			message.setPageSize(pageSize);
			CreditBoardConfigPlugin.updateCreditBoardBaseDataMQ(message);
		    pageIndex++;
		}
	}
	/**
	 * 发布更新信用看板基础数据的消息
	 *
	 * @param message 信用看板消息
	 */
	private static void updateCreditBoardBaseDataMQ(CreditBoardMessage message) {
		// Creates a new publisher for each message and closes it in finally whether publish
		// succeeds or throws; any exception is rethrown to the caller.
		MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_creditboard_queue");
		try {
			pub.publish(message);
		} catch (Exception ex) {
			throw ex;
		} finally {
			pub.close();
		} 
	}
}
