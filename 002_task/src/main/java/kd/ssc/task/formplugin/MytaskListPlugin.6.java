package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.MergeListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.TaskTypeUtil;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    private List<FilterColumn> fastFilter = new ArrayList<>();
    private List<IListColumn> listColumns = new ArrayList<>();
    /**
     * Forms in this set share the plugin but bypass its filter, column and callback handling; each
     * overridden event checks the current form id against it first.
     */
    private Set<String> needSkipPages =new HashSet<>(Arrays.asList("task_doqualitymanagement","task_administrate","task_administratemain"));

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        String formId = this.getView().getFormShowParameter().getFormId();
        if(this.needSkipPages.contains(formId)){
            return;
        }
        //状态是待跟踪时，任务池类型设置为任务池
        setPooltypeFilterByState(args);
        Map<String, List<Map<String, List<Object>>>> map = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        this.extracted(schemelist);
        this.cacheClickFilter(args);
        String poolType;
        if (customlist != null) {
            Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
            List<Object> curFieldNames = curFilterField.get("FieldName");
            boolean isRequiredClear = false;
            boolean isRequiredClearState = false;

            // The first field name is the filter the user just changed; this assumes the list is
            // non-empty.
            if ("sscid.id".equals(curFieldNames.get(0))) {
                isRequiredClear = true;
                // Marks a sharing-center change so the loop below clears the task type and bill
                // type values and the cached bill type ids.
                this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
            } else if ("pooltype".equals(curFieldNames.get(0))) {
                isRequiredClearState = true;
            }else if("billtype.id".equals(curFieldNames.get(0))){

                //过滤后缓存选中的单据类型
                List<Object> objList=curFilterField.get("Value");
                // Only non-empty String values are kept, e.g. ["12", "", 5L] gives ["12"] and then
                // [12L].
                List<String> collect  = objList.stream().filter(s->s instanceof String).map(s -> s.toString()).filter(s->StringUtils.isNotEmpty(s)).collect(Collectors.toList());
                List<Long> billTypeIdList=collect.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
                this.getPageCache().put("billTypeJson", SerializationUtils.toJsonString(billTypeIdList));
            }

            //控制状态
            for (int i = customlist.size() - 1; i > -1;i--) {
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");

                disposeForState(listFieldName, listValue, isRequiredClear);
                if (listFieldName instanceof ArrayList) {
                    String isSwitch = this.getPageCache().get("IS_TASKTYPE_SWITCH");
                    Object fieldName = listFieldName.get(0);
                    if ("state".equals(fieldName)) {
                        // A state filter is dropped when the pool type changed or the task type
                        // switched between quality-check and non-quality-check, so a stale state
                        // does not carry into the other grid.
                        boolean expression = "true".equals(this.getPageCache().get("is_pootype_changed")) || StringUtils.isNotEmpty(isSwitch) && Boolean.parseBoolean(isSwitch);
                        if (expression) {
                            customlist.remove(i);
                            this.getPageCache().remove("IS_TASKTYPE_SWITCH");
                        } else if (isRequiredClearState) {
                            listValue.clear();
                            this.getPageCache().remove("state");
                        }
                    } else if (isRequiredClear && ("tasktypeid.id".equals(fieldName) || "billtype.id".equals(fieldName))) {
                        listValue.clear();
                        this.getPageCache().put("billTypeJson", "");
                    }
                }
            }

        } else if (schemelist != null) {
            // An empty scheme list returns here, so the column rebuild, ordering and selection
            // clearing below are skipped.
            if (schemelist.size() == 0) {
                return;
            }
            this.getPageCache().put("isSchemeFilter", "true");

            //设置任务或者历史
             poolType = this.getPageCache().get("pooltype");
            for(Map<String, List<Object>> map2:schemelist){
                List<Object> listFieldName= map2.get("FieldName");
                String fieldName = (String)listFieldName.get(0);
                if ("pooltype".equals(fieldName)) {
                    List<Object> listValue= map2.get("Value");
                     poolType = (String)listValue.get(0);
                }

            }

            String entityName = this.getTaskEntityFromCache(poolType);
            //切换列表
            this.swichGridBillFormID(entityName, poolType);
        }

        String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
        // A missing value counts as non-quality-check, the same as "0".
        if (StringUtils.isEmpty(isQualityCheck) ||"0".equals(isQualityCheck)) {
            //移除汇总 原节点 责任人
            this.rebuildCommonFilter();//重新创建公共过滤字段池类型
            List<String> needRemoveColumnNameList = Arrays.asList("personid.name", "orignalperson.name", "reformperson.name");
            this.hideButtonPoolTypeSwich();
            this.hideColumnFilter(this.fastFilter, needRemoveColumnNameList);

        } else {
            this.rebuildCommonFilterForCheck();//控制公共过滤字段池类型（抽检任务类型）
            this.hideButtonPoolTypeSwitchForCheck();
            List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name", "expenseitem","supplier");
            this.hideColumnFilter(this.fastFilter, needRemoveColumnNameList);
        }

        //控制列表排序
        setListOrder();
        //取消列表选择
        BillList list = (BillList)this.getControl("billlistap");
        list.clearSelection();


    }

    /**
     * 当状态切换到待跟踪时，任务池类型设置为任务池
     */
    private void setPooltypeFilterByState(FilterContainerSearchClickArgs args){
        List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
        // Only the first state filter is looked at, and only a value equal to the to-be-tracked
        // value triggers the rewrite.
        Optional<QFilter> optional = paramList.stream().filter(p->p.getProperty().equals("state")).findFirst();
        if(!optional.isPresent()){
            return;
        }
        QFilter stateQFil = optional.get();
        if(TaskStateEnum.TO_BE_TRACKED.getValue().equals(stateQFil.getValue())){
            for (QFilter qfil : paramList) {
                if(qfil.getProperty().equals("pooltype")){
                    // Changes the value inside the query filter itself, so the search runs against
                    // the processing pool whatever pool type was picked.
                    qfil.__setValue(TaskPoolTypeEnum.PROCESSING.getValue());
                    break;
                }
            }
        }
    }

    /**
     * 设置列表排序
     */
    private void setListOrder() {
        BillList list = (BillList) this.getControl("billlistap");
        String poolType = this.getPageCache().get("pooltype");
        // Only the complete pool gets an explicit order; other pools keep the list's existing
        // order.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)){
            list.setOrderBy("completetime desc");
        }
    }

    /**
     * Field names and values are parallel lists read with the same index j, so the value list must
     * have an entry at every index whose field name is handled.
     */
    private void disposeForState(List<Object> listFieldName, List<Object> listValue, boolean isRequiredClear) {
        int size = listFieldName.size();
        for (int j = 0; j < size; ++j) {
            Object fieldName = listFieldName.get(j);
            if ("pooltype".equals(fieldName)) {
                String state = this.getPageCache().get("state");
                // While the cached state is to-be-tracked, a pool type choice does not switch the
                // grid, because that state always uses the processing pool.
                if(!TaskStateEnum.TO_BE_TRACKED.getValue().equals(state)){
                    if (listValue.size() > 0) {
                        String key = (String) listValue.get(j);
                        if (TaskPoolTypeEnum.PROCESSING.getValue().equals(key)) {
                            this.swichGridBillFormID("task_task", key);
                        } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(key)) {
                            this.swichGridBillFormID("task_taskhistory", key);
                        }
                    }
                }
            } else if ("state".equals(fieldName)) {
                if (listValue.size() > 0) {
                    String val = (String) listValue.get(j);
                    // Choosing to-be-tracked forces the task grid with the processing pool type.
                    if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(val)) {
                        this.swichGridBillFormID("task_task", TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }
            } else if ("sscid.id".equals(fieldName)) {
                // Unlike the branches above, this one does not check the value list size before
                // reading it.
                String key = (String) listValue.get(j);
                this.getPageCache().put("sscid.id", key);
            } else if ("tasktypeid.id".equals(fieldName)) {
                String key = (String) listValue.get(j);
                String oldVal = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");//页面判断条件1："0":非抽检"1"：抽检；
                String newVal = "1";
                if (TaskTypeUtil.isQualityCheckTaskType(key)) {
                    this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                } else {
                    newVal = "0";
                    this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                }
                // A switch is flagged only when an earlier value exists and differs, e.g. "0" then
                // "1" gives true; the first selection gives false.
                if (StringUtils.isNotEmpty(oldVal) && !newVal.equals(oldVal)) {
                    this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
                } else {
                    this.getPageCache().put("IS_TASKTYPE_SWITCH", "false");
                }
            }
        }

    }

    /**
     * 缓存过滤condtion的的值
     */
    private void cacheClickFilter(FilterContainerSearchClickArgs args) {
        List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
        paramList = this.splitQFilters(paramList);
        for (QFilter qfilter : paramList) {

            // Conditions whose value is "EMPTY" are skipped, so the cached value from the previous
            // search is kept.
            if (qfilter.getValue() != null && kd.bos.dataentity.utils.StringUtils.equals(qfilter.getValue().toString(), "EMPTY")) {
                continue;
            }
            if (qfilter.getProperty().equals("sscid.id")) {
                this.cacheFilterWhenClick("sscid.id", qfilter.getValue() == null ? "" : qfilter.getValue().toString());
            }
            //判断是否切换了任务池或者历史池
            if (qfilter.getProperty().equals("pooltype")) {
                String newPoolType = qfilter.getValue() == null ? "" : (String) qfilter.getValue();
                this.cacheIsPoolTypeChanged(newPoolType);
                this.cacheFilterWhenClick("pooltype", newPoolType);
            }

            if (qfilter.getProperty().equals("state")) {
                String state = "";
                Object qfilterVal = qfilter.getValue();
                if(qfilterVal != null){
                    if(qfilterVal instanceof String){
                        state = (String)qfilterVal;
                    }else if(qfilterVal instanceof List){
                        // For a multi-value state condition only the first element is cached.
                        state = (String)((List<?>)qfilterVal).get(0);
                    }
                }
                this.cacheFilterWhenClick("state", state);
            }
        }
        //过滤条件中没有状态字段时，清除缓存的state
        boolean flag = false ;
        for ( QFilter  qfilter : paramList ) {
            if(qfilter.getProperty().equals("state")) {
                flag = true;
            }
        }
        if( ! flag ) {
            this.getPageCache().remove("state");
        }

    }

    /**
     * 是否否切换任务池和历史池    　
     */
    private void cacheIsPoolTypeChanged(String newPoolType) {
        String oldPoolType = this.getPageCache().get("pooltype");
        // Needs a pool type already in the page cache; an unchanged value resets the flag to
        // "false".
        if (oldPoolType.equals(newPoolType)) {
            this.getPageCache().put("is_pootype_changed", "false");
        } else {
            this.getPageCache().put("is_pootype_changed", "true");
        }
    }

    /**
     * 缓存公共过滤选择的条目
     */
    private void cacheFilterWhenClick(String itemName, String param) {
        this.getPageCache().put(itemName, param);
        // Every cached item also sets the after-filter-click flag.
        this.getPageCache().put("is_after_filterclick", Boolean.TRUE.toString());
    }

    /**
     * 初始化列字段
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if(this.needSkipPages.contains(formId)){
            return;
        }
        super.beforeCreateListColumns(args);
        // The first call only marks the cache; later calls store the current page row count under
        // "my-task" and clear this page's row cache.
        if (this.getPageCache().get("setListUserConfig") != null) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListUserConfig instance = new ListUserConfig();
            instance.setPageRows(billList.getPageRow());
            instance.store("my-task");
            PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
        } else {
            this.getPageCache().put("setListUserConfig", "1");
        }

        String poolType = this.getPageCache().get("pooltype");
        String entityName = this.getTaskEntityFromCache(poolType);
        this.swichGridBillFormID(entityName, poolType);

        // Read again after the grid switch; if the id is in the skip set, the computed columns are
        // not applied.
        formId = this.getView().getFormShowParameter().getFormId();
        if(this.needSkipPages.contains(formId)){
            return;
        }

        args.setListColumns(this.listColumns);
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String formId = this.getView().getFormShowParameter().getFormId();
        if(this.needSkipPages.contains(formId)){
            return;
        }
        String fieldKey = args.getListFieldKey();
        //去掉部分状态
        if("state".equals(fieldKey)){
            List<ValueMapItem> comboItems=args.getComboItems();
            // These states are removed from the state filter's drop-down list only; this does not
            // filter rows.
            final List<String> notNeedShowStates = Arrays.asList(TaskStateEnum.TO_UPLOAD_IMAGE.getValue(),TaskStateEnum.TO_BE_DIS.getValue(),TaskStateEnum.TO_BE_MANUAL_DIS.getValue(),TaskStateEnum.DIS_EXCEPTION.getValue(),TaskStateEnum.RECYCLE.getValue(),TaskStateEnum.FLOWBACK.getValue());
            comboItems.removeIf(p->notNeedShowStates.contains(p.getValue()));
        }
    }


    /**
     * 根据pooltype实现列的切换
     */
    private void rebuildColumn(String pooltype) {
        String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
        final List<String> needShowFields = Arrays.asList("fseq", "qualitysamplelibrary.checkscheme.name", "qualitysamplelibrary.number", "subject", "billtype.name", "taskcreatetime", "receivetime", "state", "qualitychecktime", "expirestate", "completetime", "qualityresult", "autoprocessforcheck");
        final List<String> needHideFields = Arrays.asList("qualitysamplelibrary.checkscheme.name", "qualitysamplelibrary.number", "billtype.name", "taskcreatetime", "predictdistime", "pooltype", "qualitychecktime", "qualityresult", "autoprocessforcheck", "tasklevelid.priority");
        // Non-empty and not "0" means quality check, the inverse of the test used in
        // filterContainerSearchClick.
        if (!StringUtils.isEmpty(isQualityCheck) && !"0".equals(isQualityCheck)) {
            //人工抽检
            for (IListColumn listColumn : this.listColumns) {
                if (listColumn instanceof MergeListColumn) {
                    List<Control> listColumnsMerges = ((MergeListColumn) listColumn).getItems();
                    for (Control listMergeColumn : listColumnsMerges) {
                        IListColumn listColumnMerge = (IListColumn) listMergeColumn;
                        String key = listColumnMerge.getListFieldKey();
                        if ("personid.name".equals(key)) {
                            // A merged column is hidden as a whole when any one of its items is
                            // the person column.
                            listColumn.setVisible(ListColumnDisplay.hide.getValue());
                        }
                    }
                } else {
                    String key = listColumn.getListFieldKey();
                    // In quality-check mode every column outside this list is hidden; in the other
                    // mode only the listed fields are hidden and the rest keep their current
                    // visibility.
                    if (needShowFields.contains(key)) {
                        listColumn.setVisible(ListColumnDisplay.show.getValue());
                    } else {
                        listColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                    //凭证列表字段显示控制
                    this.setColumnVisible(listColumn);
                }
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"firstreceivetime", "firstcostwaittime"});
        } else {
            //非人工抽检
            for (int i = 0; i < this.listColumns.size(); i++) {
                IListColumn listColumn = this.listColumns.get(i);
                if (listColumn instanceof MergeListColumn) {
                    List<Control> listColumnsMerges = ((MergeListColumn) listColumn).getItems();
                    for (Control listMergeColumn : listColumnsMerges) {
                        IListColumn listColumnMerge = (IListColumn) listMergeColumn;
                        String key = listColumnMerge.getListFieldKey();
                        if ("personid.name".equals(key) || "orignalperson.name".equalsIgnoreCase(key)) {
                            listColumn.setVisible(ListColumnDisplay.hide.getValue());
                        } else if ("reformperson.name".equalsIgnoreCase(key)) {
                            listColumn.setVisible(ListColumnDisplay.hide.getValue());
                        }
                    }
                } else {
                    String key = listColumn.getListFieldKey();
                    if (needHideFields.contains(key)) {
                        listColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                    if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                        if ("unpassreasondesc".equals(key) || "resttime".equals(key) || "taskcreatetime".equals(key)) {
                            // In the complete pool the not-passed reason is shown only when the
                            // cached state is audit-not-passed; the rest time and create time
                            // columns are always hidden there.
                            if ("unpassreasondesc".equals(key) && TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(this.getPageCache().get("state"))) {
                                listColumn.setVisible(ListColumnDisplay.show.getValue());
                            } else {
                                listColumn.setVisible(ListColumnDisplay.hide.getValue());
                            }
                        }
                    } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
                        if ("completetime".equals(key) || "taskcreatetime".equals(key)) {
                            listColumn.setVisible(ListColumnDisplay.hide.getValue());
                        }
                    }

                    //凭证列表字段显示控制
                    this.setColumnVisible(listColumn);
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"firstreceivetime"});

        }
    }

    /**
     * 凭证列表字段显示控制
     */
    private void setColumnVisible(IListColumn iListColumn) {
        // Merged columns are left untouched; for dynamic text columns only the schemename column
        // is hidden.
        if (iListColumn instanceof MergeListColumn) {
            return;
        } else if (iListColumn instanceof DynamicTextListColumn) {

            DynamicTextListColumn textListColumn = (DynamicTextListColumn) iListColumn;
            if (textListColumn.getKey().equals("schemename")) {
                textListColumn.setVisible(ListColumnDisplay.hide.getValue());
            }
            return;
        }

        IListColumn listcolumn = iListColumn;
        String key = listcolumn.getListFieldKey();
        if ("subject".equals(key)) {
            // The subject column is always rendered as a hyperlink.
            listcolumn.setHyperlink(true);
        }
        final List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
        if (voucherFields.contains(key)) {
            String sscid = this.getPageCache().get("sscid.id");
            // Voucher columns are hidden only when a sharing center id is cached and VoucherUtil
            // reports it as non-FI; with no cached id they are shown.
            if (StringUtils.isNotEmpty(sscid) && VoucherUtil.notFISscType(sscid)) {
                listcolumn.setVisible(ListColumnDisplay.hide.getValue());
            } else {
                listcolumn.setVisible(ListColumnDisplay.show.getValue());
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if(this.needSkipPages.contains(formId)){
            return;
        }
        String actionId = e.getActionId();
        // This action refreshes the list even when nothing is returned; every action below needs
        // non-null return data.
        if ("action_billhandling1".equalsIgnoreCase(actionId)) {
            this.refreshBillListAp(true);
            return;
        }

        Object returnData = e.getReturnData();
        if(returnData==null){
            return;
        }

        if ("action_doquatask_msg".equalsIgnoreCase(actionId)) {
            this.doQuaTaskMsgAction((String) returnData);
        } else if ("action_asktask".equalsIgnoreCase(actionId)) {
            // Each branch casts the returned data to the type that action's dialog returns; a
            // different type throws ClassCastException.
            this.askTaskAction((Map<String, StringBuffer>) returnData);
        } else if ("action_modifypriority".equalsIgnoreCase(actionId)) {
            this.modifyPriorityAction((ListSelectedRowCollection) returnData);
        } else if ("action_rescanreason".equals(actionId)) {
            this.reScanAction((Map<String, Object>) returnData);
        } else if ("action_repending".equals(actionId)) {
            this.pauseActionNew((Map<String, Object>) returnData);
        } else if ("action_pass".equals(actionId)) {
            this.passAction((Map<String, Object>) returnData);
        } else if ("bd_nopass".equals(actionId)) {
            this.noPassAction((Map<String, Object>) returnData);
        }
        //抽检撤回
        else if ("action_reWithdrawal".equalsIgnoreCase(actionId)) {
            this.withDrawalDialogAction((Map<String, Object>) returnData);
        } else if ("action_decisionitemdialog".equalsIgnoreCase(actionId)) {
            this.decisionItemDialogAction((Map<String, Object>) returnData);
        } else if ("action_batchAudit".equalsIgnoreCase(actionId)) {
            this.batchProcessedAction((Map<String, Object>) returnData);
        } else if ("action_qc_repending".equals(actionId)) {
            //抽检-重新挂起
            QualityApprovalPendingHelper.qualityPauseAction(this.getView(), (Map<String, Object>) returnData);
            // The list is refreshed after the quality-check pause so the changed rows show at
            // once.
            this.refreshBillListAp(true);
        } else if ("showCirculationPage".equalsIgnoreCase(e.getActionId())) {
            //传阅结果提示
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin"), e.getReturnData()));
        }
    }

}
