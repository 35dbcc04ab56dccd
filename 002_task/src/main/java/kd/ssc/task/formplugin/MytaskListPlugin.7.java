package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 
 * 功能描述:待办事宜插件
 * */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    
    private static final Log log = LogFactory.getLog(MytaskListPlugin.class);
    private List<FilterColumn> listFilter = new ArrayList<>();
    private List<FilterColumn> fastFilter = new ArrayList<>();
    private List<FilterColumn> schemeFilter = new ArrayList<>(16);
    private List<IListColumn> listColumns = new ArrayList<>();
    private boolean isFirstInitialForCommonFilter = false;
    private Set<String> needSkipPages = new HashSet<>(
        Arrays.asList("task_doqualitymanagement", "task_administrate", "task_administratemain"));

    
    
    /**
     * 退回重扫
     * 
     * @param opinion 退回理由
     * @param innermsg 退回说明
     * @param rejectReason 退回原因
     * @throws Exception 退回重扫接口抛出异常
     */
    private void checkRescan(String opinion, String innermsg, String rejectReason) throws Exception {

        BillList billListAP = getControl("billlistap");
        ListSelectedRowCollection checkedRows = billListAP.getSelectedRows();
        // Only the first selected row is used, and its primary key must be a Long or the cast
        // throws.
        long id = (Long)checkedRows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
        String billid = (String)col.get(0).get("billid");
        
        String imageEntityName = "billimagemaintain";
        String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
        QFilter qFilter = new QFilter("billid", "=", billid);
        DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[] {qFilter});
        String imageNumber = "";
        if (image != null) {
            imageNumber = image.get("imagenumber").toString(); 
        }
        
        // A bill without an image number only logs and returns, so the user sees no message.
        if (StringUtils.isEmpty(imageNumber)) {
            log.info("单据无影像，请先上传影像" + billid);
                
            return;
        } else {           
            DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
            // Rescan proceeds only for image states "2" and "4". Any other state, or no image
            // record, only logs.
            if (imageInfo != null && (imageInfo.getString("imagestate").equals("2")
                    || imageInfo.getString("imagestate").equals("4"))) {
                try {
                    
                    // The rescan call runs first, so if it throws, no state change, account update
                    // or task message is written. The exception is rethrown unchanged.
                    SscImageServiceHelper.rescan(imageNumber, billid, rejectReason);
                    // The state change and the task message both use "5", while the image account
                    // uses "3". These three writes follow a successful rescan in this order.
                    insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                    updateTaskMsg(innermsg, opinion, "5");
                    
                    
                } catch (Exception e) {
                    throw e;
                }
            } else {
                log.info("影像映射表的影像状态为退扫或重传，无法退回重扫" + billid);
            }
            
        }
        
        
    }
    
    /**
     * 根据字段名移除集合中不需要的列
     * @param listFilter 过滤条件集合
     * @param needRemoveColumnNameList 需要从集合中移除的字段名集合
     */
    private void hideColumnFilter(List<FilterColumn> listFilter, List<String> needRemoveColumnNameList) {
        // A null or empty removal list leaves the filter list untouched.
        if (needRemoveColumnNameList == null || needRemoveColumnNameList.size() == 0) {
            return;
        }
        // This removes matching columns from the given list object itself, so the caller's list
        // changes in place.
        listFilter.removeIf(f -> needRemoveColumnNameList.contains(f.getFieldName()));
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String formId = getView().getFormShowParameter().getFormId();
        // These forms keep the default filter setup and never capture the filter lists below.
        if (needSkipPages.contains(formId)) {
            return;
        }
        // These lists are kept so later in-place removals and the grid switch act on the filter
        // container's own columns.
        this.listFilter = args.getFilterContainerInitEvent().getCommonFilterColumns();
        this.fastFilter = args.getFilterContainerInitEvent().getFastFilterColumns();
        this.schemeFilter = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        
        // This is read before the quality-check branch writes "1", so it still holds the value
        // from an earlier initialisation.
        String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
        getView().setVisible(false, "genvoucher");
        CommonFilterUtil.setCanRemove(this.listFilter, false);
        // The rebuild block runs only while the flag is true and clears it first, so it runs once
        // per setting of the flag.
        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<String> taskPropertyList =
                (List<String>)formShowParameter.getCustomParam("taskPropertyList");
            // to match the quality check task
            if (!CollectionUtils.isEmpty(taskPropertyList)
                && taskPropertyList.contains(TaskPropertyEnum.QUACHECKTASK.getValue())) {
               
                // Filters and buttons are rebuilt before the cache flag is set and the grid is
                // switched to the pool's entity.
                rebuildCommonFilterForCheck();
                hideButtonPoolTypeSwitchForCheck();
                List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
                hideColumnFilter(fastFilter, needRemoveColumnNameList);
                String poolType = getPageCache().get("pooltype");
                String entityName = getTaskEntityFromCache(poolType);
                this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", "1");
                swichGridBillFormID(entityName, poolType);
                // Returning here skips the billno removal below, so quality-check tasks keep
                // billno in the fast filter.
                return;
            }
            rebuildCommonFilter();
            hideButtonPoolTypeSwich();

            // A missing value and "0" both count as not a quality check.
            if (StringUtils.isEmpty(isQualityCheck) || "0".equals(isQualityCheck)) {
                List<String> needRemoveColumnNameList =
                    Arrays.asList("personid.name", "orignalperson.name", "reformperson.name");
                hideColumnFilter(fastFilter, needRemoveColumnNameList);
            } else {
                List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
                hideColumnFilter(fastFilter, needRemoveColumnNameList);
            }

        }
        // Every other path removes billno from the fast filter.
        hideColumnFilter(fastFilter, Collections.singletonList("billno"));
        
    }
    
    /**
     * 重建抽检任务的通用过滤器
     */
    private void rebuildCommonFilterForCheck() {
        List<String> needRemoveColumnNameList =
            Arrays.asList("taskcreatetime", "receivetime", "completetime", "expirestate",
                "qualitysamplelibrary.checkscheme.name", "qualitysamplelibrary.number", "qualitystate",
                "usergroup.name");

        hideColumnFilter(listFilter, needRemoveColumnNameList);

        for (FilterColumn filterColumn : listFilter) {
            // Every common filter column must be a CommonFilterColumn, or this cast throws.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            if (!TaskCommonFilterFactory.getCheckFieldSet().contains(commonFilterColumn.getFieldName())) {
                continue;
            }
            TaskCommonFilterService commonFilterService =
                TaskCommonFilterFactory.getFilterService(commonFilterColumn.getFieldName());

            CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(),
                this.getView(), this.getControl("filtercontainerap"));

            // Quality-check tasks use invokeQuality, while ordinary tasks use invokeAudit against
            // a different field set.
            commonFilterService.invokeQuality(commonFilterDTO);
            // If any checked column fails the permission check, the user is told and the view is
            // closed.
            if (!commonFilterDTO.isRight()) {
                this.getView().showMessage(
                    ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61", "ssc-task-formplugin"));

                this.getView().close();
            }

        }
    }

    /**
     * 重建通用过滤器
     */
    private void rebuildCommonFilter() {
        List<String> needRemoveColumnNameList =
            Arrays.asList("taskcreatetime", "receivetime", "completetime", "expirestate",
                "qualitysamplelibrary.checkscheme.name", "qualitysamplelibrary.number", "qualitystate",
                "usergroup.name");// taskcreatetime创建时间,expirestate超期状态

        hideColumnFilter(listFilter, needRemoveColumnNameList);

        for (FilterColumn filterColumn : listFilter) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            if (!TaskCommonFilterFactory.getCommonFieldSet().contains(commonFilterColumn.getFieldName())) {
                continue;
            }
            TaskCommonFilterService service = TaskCommonFilterFactory.getFilterService(commonFilterColumn.getFieldName());

            CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(),
                this.getView(), this.getControl("filtercontainerap"));

            service.invokeAudit(commonFilterDTO);
            if (!commonFilterDTO.isRight()) {
                this.getView().showMessage(
                    ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61", "ssc-task-formplugin"));

                this.getView().close();
            }
        }

    }
    
    /**
     * 抽检任务下设置工具栏按钮的可见性
     */
    private void hideButtonPoolTypeSwitchForCheck() {
        List<String> btns = Arrays.asList("mytask_viewflowchart", "mytask_qingviewlist", "refresh", "close", "mytask_pause");
       
        List<String> hideBtns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart", "mytask_more");
        // Buttons are hidden first and then the shared buttons are shown. mytask_viewflowchart is
        // in both lists, so it ends up visible.
        getView().setVisible(false, hideBtns.toArray(new String[8]));
        getView().setVisible(true, btns.toArray(new String[5]));
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            getView().setVisible(false, "mytask_qingviewlist", "mytask_pause");
            
        }
        // Pause is also hidden for tasks in the to-be-tracked state.
        if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(this.getPageCache().get("state"))) {
            getView().setVisible(false, "mytask_pause");
        }
        hideVoucherBtn();
        setImageButtonForCheck();
    }
    
    private void hideButtonPoolTypeSwich() {
        List<String> btnsComplete = Arrays.asList("mytask_viewflowchart", "mytask_more");
        List<String> btns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart", "mytask_qingviewlist", "mytask_more");
        getView().setVisible(true, "refresh", "close");
        // Completed pools show only the flow chart and more buttons from the approval set.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            getView().setVisible(false, btns.toArray(new String[8]));
            getView().setVisible(true, btnsComplete.toArray(new String[3]));
            
        } else {
            getView().setVisible(true, btns.toArray(new String[8]));
            // Exactly one of nopass and repulseonly stays visible, chosen by the image display
            // setting.
            boolean displayImage = imageDisplayCtrl();
            if (displayImage) {
                getView().setVisible(true, "mytask_nopass");
                getView().setVisible(false, "mytask_repulseonly");
            } else {
                getView().setVisible(false, "mytask_nopass");
                getView().setVisible(true, "mytask_repulseonly");
            }
        }
        hideVoucherBtn();
        setImageButton();
    }
    
    private void swichGridBillFormID(String localBillFormId, String pooltype) {
        BillList billList = (BillList)getControl("billlistap");
        billList.setBillFormId(localBillFormId);
        // The entity id is cleared so that setMetaData can take it from the list metadata. Without
        // cached metadata it stays empty.
        billList.setEntityId("");
        setMetaData(localBillFormId);
        
        Map<String, List<String>> entryFields = new HashMap<>(1);
        entryFields.put("billinfoentry", Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        // The filter lists captured in filterContainerInit are handed over, so the switch edits
        // the same lists.
        switchEntryEntity.setFilterColumns(this.fastFilter, this.listFilter, this.schemeFilter);
        // listColumns must already be rebuilt by setMetaData, which is why setMetaData runs before
        // this line.
        switchEntryEntity.setListColumns(this.listColumns);
        switchEntryEntity.switchAction(billList);
        
        // Columns are rebuilt for the pool type only after the switch.
        rebuildColumn(pooltype);
        
       
    }
    
    private void setMetaData(String billFormId) {
        BillList billList = getControl("billlistap");
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        // Without cached list metadata, page size and items stay as they were and only the columns
        // are recreated.
        if (meta != null  && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList)ControlTypes.fromJsonString(strBillList);

            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
           
            // clear and add items
            billList.getItems().clear();
            // The items are replaced as a whole by the target bill's list items.
            billList.getItems().addAll(list.getItems());
            
            ListUserConfig userConfig = ListUserConfig.retrieve("my-task");
            if (userConfig != null) {
                // A saved "my-task" user config overrides the page size from the metadata.
                billList.setPageRow(userConfig.getPageRows());
            }
        } 
        
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs =
            ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        // This is stored for the later entry switch, which reads listColumns.
        this.listColumns = beforeCreateListColumnsArgs.getListColumns();
    }
    
    
    /**
     * This maps task bill id to bound bill number. Entries with an empty number are left out, so a
     * lookup on them returns null.
     */
    private Map<Long, String> buildTypeMap() {
        DynamicObject[] billTypeDyObjs =
            BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);

        Map<Long, String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            if (!StringUtils.isEmpty(billTypeNum)) {
                billTypeMap.put(billTypeID, billTypeNum);
            }
        }
        return billTypeMap;
    }
    
    /**
     * Every selected task is processed, and within it every task row and every configured
     * operation. One approval call is made per operation.
     */
    public void getTaskAndAppreval(String key, List<Long> pkIds, String opinion, String innermsg,
        List<Object> withdrawalids, IFormView formView,boolean isBatchProcessing) {
        // An empty selection is reported on this plugin's own view, not on formView.
        if (pkIds == null || pkIds.size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        for (int m = 0; m < pkIds.size(); m++) {
            Long id = pkIds.get(m);
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
            for (int i = 0; i < col.size(); i++) {
                String billid = col.get(i).get("billid").toString();
                long billtypeid = (long)col.get(i).get("billtype");
                String tasktypeid = ((DynamicObject)col.get(i)).getString("tasktypeid");
                String personid = col.get(i).getString("personid");
                String state = col.get(i).getString("state");
                Object bizdata_tag = col.get(i).get("bizdata_tag");
                String bizdata = null;
                if (bizdata_tag != null) {
                    String bizdataString = bizdata_tag.toString();
                    if (!StringUtils.isEmpty(bizdataString)) {
                        bizdata = bizdataString;
                    }

                }
                Map<String, String> map = new HashMap<>();

                DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                String isEmed = col.get(i).getString("billtype.isembed");
                // A bill type with no configured operation shows a tip and skips approval for that
                // row.
                if (collection.size() > 0) {
                    for (int j = 0; j < collection.size(); j++) {
                        String billType = (String)(collection.get(j)).get("bindbill.number");
                        String erpNumber = ((DynamicObject)(collection.get(j))).getString("externalerp.number");
                        DynamicObject dataEntity = null;
                        // A stored bizdata snapshot is used in place of loading the bill. Only
                        // then does the bill id have to parse as a long.
                        if (bizdata == null) {
                            ORM orm = ORM.create();
                            dataEntity = orm.getById(billType, Long.parseLong(billid));
                        } else {
                            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                (DynamicObjectType)ORM.create().getDataEntityType(billType));
                            DcJsonSerializer jser = new DcJsonSerializer(binder);
                            dataEntity = (DynamicObject)jser.deserializeFromString(bizdata, null);
                        }
                        map.put("billtypeid", billtypeid + "");
                        map.put("billTypeKey", billType);
                        map.put("billid", billid + "");
                        map.put("taskID", id + "");
                        map.put("innermsg", innermsg);
                        map.put("opinion", opinion);
                        map.put("isEmbed", isEmed);
                        map.put("erpNumber", erpNumber);
                        map.put("tasktypeid", tasktypeid);
                        map.put("personid", personid);
                        map.put("state", state);
                        map.put("origin", "tasklist");
                        // withdrawalids is added only when non-empty and is stored as JSON.
                        if (!CollectionUtils.isEmpty(withdrawalids)) {
                            map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));
                        }
                        String action = formView.getPageCache().get("action");

                        // bd_nopass maps to decision item 1, repulse to 2 and repulse_both to 4.
                        // Any other action sends no decisionitem.
                        if ("bd_nopass".equals(action)) {
                            map.put("decisionitem", "1");
                        } else if ("repulse".equals(action)) {
                            map.put("decisionitem", "2");
                        } else if ("repulse_both".equals(action)) {
                            map.put("decisionitem", "4");
                        }
                        TaskApprevalUtil.doApproveOperation(key, dataEntity, map, formView, null, null, false);
                    }
                } else {
                    formView.showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在。", "MytaskListPlugin_29",
                        "ssc-task-formplugin"));
                }
            }
            // Outside batch processing, the list is refreshed after each task.
            if (!isBatchProcessing) {
                refreshBillListAp(true);
            }
        }
        // dealSuccess is cleared once, after all tasks have been processed.
        formView.getPageCache().remove("dealSuccess");
    }
    
}
