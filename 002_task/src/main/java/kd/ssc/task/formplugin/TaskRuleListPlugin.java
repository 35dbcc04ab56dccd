/*
 * Backs the task bill ("task_taskbill") list page with filter defaults, confirm-gated delete and
 * uneffective actions, classification adjustment and import-shaped export. The shared center id
 * chosen in the filter panel is kept as a string in the page cache under "sscid"; viewSynLog and
 * adjustClass read it later, so it must be set by filterContainerInit or
 * filterContainerSearchClick first. Deletion runs through itemClick, a confirm dialog, then
 * confirmCallBack, which removes each bill together with its child bills, their subjects and
 * linked opinion and coefficient records. The uneffective operation is cancelled once, then
 * re-invoked after confirmation using a one-shot cache flag. Export converts each bill and its
 * children into "task_taskbill4impt" objects so exported rows match the import template.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.helper.TaskBillClassifyHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;
import kd.ssc.task.partask.util.ParTaskFlowVerifyUtil;

/**
 * Also registered as an ItemClickListener, so toolbar clicks reach itemClick and its dialogs call
 * back into confirmCallBack and closedCallBack.
 */
public class TaskRuleListPlugin extends TaskAbstractListPlugin implements ItemClickListener {

    /**
     * Operation key checked in afterDoOperation; when it matches, the sync log list opens for the
     * cached shared center.
     */
    private static final String ITEM_KEY_LOG = "viewsynlog";

    /**
     * Page-cache key for the current shared center id, stored as a string. The same name is passed
     * as the custom parameter key to the sync log list.
     */
    private static final String CACHE_KEY_SSC = "sscid";

    /**
     * Page-cache flag set to "true" on the first non-lookup filter init, so filter defaults are
     * applied only once per page.
     */
    private static final String CACHE_KEY_OVER_CLICK = "overclick";

    /**
     * Used both as the toolbar item key for delete and as the confirm callback id that
     * confirmCallBack matches.
     */
    private static final String CALLBACK_DELETE = "delete";

    /**
     * Callback id of the uneffective confirmation dialog opened from beforeDoOperation.
     */
    private static final String CALLBACK_UNEFFECTIVE = "callback_uneffective";

    /**
     * One-shot page-cache flag. confirmCallBack sets it to "true" before re-invoking uneffective,
     * and beforeDoOperation removes it once that second pass goes through.
     */
    private static final String CACHE_CONFIRM_UNEFFECTIVE = "confirmUnEffective";


    @Override
    public void initialize() {
        super.initialize();


    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup pages are skipped, and so is any init after the first. The flag is written before
        // the loop, so a later re-init of the container will not reapply defaults even if this
        // pass caches no center.
        if (!isOverClick() && !formShowParameter.isLookUp()) {
            getPageCache().put(CACHE_KEY_OVER_CLICK, "true");
            // 设置默认值
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                if (filterColumn instanceof CommonFilterColumn) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String filterColumnField = commonFilterColumn.getFieldName();
                    // The center id comes from the first default value of the "ssccenter.id"
                    // filter. If no default is set, the first combo item is used instead. If
                    // neither exists, nothing is cached under "sscid".
                    if ("ssccenter.id".equals(filterColumnField)) {
                        List<Object> list = commonFilterColumn.getDefaultValues();
                        if (list.size() > 0) {
                            String sscId = (String) list.get(0);
                            getPageCache().put(CACHE_KEY_SSC, sscId);
                        } else { //当共享中心过滤值默认值未维护的时候,取共享中心过滤值列表的第一个值
                            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                            if (comboItems.size() > 0) {
                                ComboItem comboItem = comboItems.get(0);
                                String sscId = (String) comboItem.getValue();
                                getPageCache().put(CACHE_KEY_SSC, sscId);
                            }
                        }
                    } else if ("effective".equals(filterColumnField)) {
                        // 设置默认值
                        commonFilterColumn.setDefaultValue("1");
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        // Only the first field name of the current common filter is compared. When it is
        // "ssccenter.id", the first entry of "Value" is cached as the center id, so later sync log
        // and classification actions follow the center the user searched.
        if (currentCommonFilter != null && "ssccenter.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            getPageCache().put(CACHE_KEY_SSC, String.valueOf(currentCommonFilter.get("Value").get(0)));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Effective allows at most one selected row. With two or more rows a tip is shown and the
        // operation is cancelled; zero rows pass through to the operation itself.
        if ("effective".equals(opKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "TaskRuleListPlugin_6", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("uneffective".contains(opKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Selected bills whose effective value is "2" trigger the confirmation. If none of the
            // selected rows has that value, the operation runs without asking.
            QFilter existFilter = new QFilter("id", QCP.in, primaryKeyValues);
            existFilter.and(new QFilter("effective", QCP.equals, "2"));
            if (QueryServiceHelper.exists("task_taskbill", existFilter.toArray())) {
                // On the first pass the flag is absent, so the confirm dialog is shown and the
                // operation is cancelled. After the user answers Yes, confirmCallBack sets the
                // flag and invokes uneffective again. This branch then removes the flag and lets
                // the operation proceed, so the next uneffective asks again.
                String isConfirm = getPageCache().get(CACHE_CONFIRM_UNEFFECTIVE);
                if ("true".equals(isConfirm)) {
                    getPageCache().remove(CACHE_CONFIRM_UNEFFECTIVE);
                } else {
                    String confirmMsg = ResManager.loadKDString("请确认所有使用共享中心创建任务的在途流程均已结束，如仍有在途流程运行，取消在途使用标记后，可能造成创建任务失败或重复，确定要失效选择的业务单据吗？", "TaskRuleEditPlugin_21", "ssc-task-formplugin", new Object[0]);
                    getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_UNEFFECTIVE, this));
                    args.setCancel(true);
                }
            }
        } else if ("exportdetails".equals(opKey) || "importdetails".equals(opKey)) {
            // Detail export and import run against "task_taskbill4impt". afterQueryOfExport builds
            // objects of this entity type, so the operation's entity and the exported data agree.
            operate.setEntityId("task_taskbill4impt");
        }
    }


    private List<String> getSameBizBill(Long bizBillId, Long sscId, String sourceBillId) {
        List<QFilter> qFilters = getSameBizBillFilters(bizBillId, sscId, sourceBillId);
        DynamicObject[] sameBizBills = BusinessDataServiceHelper.load("task_taskbill", "name,number,bindbill", qFilters.toArray(new QFilter[0]));
        if (0 == sameBizBills.length) {
            return new ArrayList<>(0);
        }
        String sourceBillName = sameBizBills[0].getString("bindbill.name") + "";
        String bizBillNumber = sameBizBills[0].getString("number");
        String bizBillName = sameBizBills[0].getString("name") + "";
        List<String> tips = new ArrayList<>(3);
        tips.add(sourceBillName);
        tips.add(bizBillNumber);
        tips.add(bizBillName);
        return tips;
    }

    private List<QFilter> getSameBizBillFilters(Long bizBillId, Long sscId, String sourceBillId) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", QCP.not_equals, bizBillId));
        qFilters.add(new QFilter("bindbill", QCP.equals, sourceBillId));
        qFilters.add(new QFilter("ssccenter", QCP.equals, sscId));
        qFilters.add(new QFilter("effective", QCP.equals, "1"));
        return qFilters;
    }

    /**
     * 菜单点击事件
     *
     * @param evt 事件类
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        // Only the delete item is handled here. With no selected rows a message is shown.
        // Otherwise an OK/Cancel confirm opens, and its callback id "delete" routes the answer to
        // confirmCallBack, where the actual removal happens.
        String key = evt.getItemKey();
        if (CALLBACK_DELETE.equals(key)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择要删除的数据行。", "TaskRuleListPlugin_0", "ssc-task-formplugin", new Object[0]));
            } else {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_DELETE, this);
                this.getView().showConfirm(ResManager.loadKDString("删除当前记录后将无法恢复，请确认是否删除？", "TaskRuleListPlugin_1",
                        "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }

    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only hyperlinks in the "number" column are intercepted; other columns fall through to
        // the default handling.
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (StringUtils.equals(fieldName, "number")) {
            ListSelectedRow selectedRow = ((BillList)args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            Long selectId = (Long) selectedRow.getPrimaryKeyValue();

            // Reads the clicked bill's shared center, which ParTaskFlowVerifyUtil needs together
            // with the bill id.
            DynamicObject qryResult = QueryServiceHelper.queryOne("task_taskbill", "ssccenter", new QFilter[]{
                    new QFilter("id", QCP.equals, selectId)
            });

            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // When the list was opened from a quality check or smart check scheme, the default
            // hyperlink behaviour is always kept.
            Boolean fromQualityCheck = "task_qualitycheckscheme".equals(parentFormId) || "task_smartcheckscheme".equals(parentFormId);
            if(!fromQualityCheck && qryResult != null){
                // If the check reports the bill as on processing, the default open is cancelled.
                // The bill is then opened in edit status in a new main tab, with the custom
                // parameter "isExistParTaskOnProcessing" set to "true" for the opened form.
                // Otherwise the default open proceeds.
                if(ParTaskFlowVerifyUtil.isPartaskOnProcessing(qryResult.getLong("ssccenter"), selectId)){
                    args.setCancel(true);

                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setFormId("task_taskbill");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setPkId(selectId);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.getCustomParams().put("isExistParTaskOnProcessing", "true");
                    getView().showForm(showParameter);
                }
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callbackKey = e.getCallBackId();

        // For delete, each selected row's id is passed to getBillEntryData in selection order. The
        // list control is refreshed only once, after all rows are processed, so deleted rows
        // disappear together.
        if (CALLBACK_DELETE.equals(callbackKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (e.getResult() == MessageBoxResult.Yes) {
                for (int i = 0; i < selectedRows.size(); ++i) {
                    Long id = (Long) selectedRows.get(i).getPrimaryKeyValue();
                    getBillEntryData(id);

                }
                this.getView().updateView("billlistap");
            }

        } else if (CALLBACK_UNEFFECTIVE.equals(callbackKey) && e.getResult() == MessageBoxResult.Yes) {
            getPageCache().put(CACHE_CONFIRM_UNEFFECTIVE, "true");
            this.getView().invokeOperation("uneffective");
        }

    }


    /**
     * 当数据源被删除后，删除与之关联的数据
     *
     * @param id 任务单据的id
     */
    private void getBillEntryData(Long id) {
        // Removes one task bill and everything hanging off it, working bottom-up. For each entry
        // row, the child bill is read first to get its subject id, then the subject is deleted,
        // then the child. After all entries the parent bill is deleted, followed by its opinion
        // and coefficient records.
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", QCP.equals, id);
        // The query returns the bill matching the id. Its "entryentity" collection lists the child
        // bill ids in "childpkid", which drive the inner loop.
        DynamicObjectCollection col = orm.query("task_taskbill", "id,entryentity.id,entryentity.childpkid", filter.toArray());
        for (int i = 0; i < col.size(); i++) {
            DynamicObjectCollection entry = (DynamicObjectCollection) col.get(i).get("entryentity");
            for (int j = 0; j < entry.size(); j++) {
                // 获取到子单据的id
                Long taskRuleid = Long.valueOf(entry.get(j).get("childpkid") + "");
                QFilter filtersubject = new QFilter("id", QCP.equals, taskRuleid);
                DynamicObjectCollection subject = orm.query("task_taskbill_child", "id,tasksubjectid", filtersubject.toArray());
                // If no child bill exists for that id, the subject deletion is skipped. The child
                // id is still passed to deleteTaskRule.
                if (subject.size() > 0) {
                    // 获取到子单据下的主题id
                    Long subjectID = Long.valueOf(subject.get(0).get("tasksubjectid") + "");
                    // 根据主题id删除主题数据
                    deleteSubject(subjectID);
                }
                // 根据子数据的id删除子单据数据
                deleteTaskRule(Long.valueOf(entry.get(j).get("childpkid") + ""));
            }
        }
        // 根据父节点的id删除父节点
        orm.delete("task_taskbill", id);


        //删除意见单单据和影响系数单据
        deleteOpinionAndCoefficient(id);
    }

    /**
     * 根据id删除主题
     *
     * @param id 主题的id
     */
    private void deleteSubject(Long id) {
        // Uses a fresh ORM instance and deletes the "task_tasksubject" record with the given id.
        ORM orm = ORM.create();
        orm.delete("task_tasksubject", id);
    }

    /**
     * 根据id删除子数据
     *
     * @param id 子数据的id
     */
    private void deleteTaskRule(Long id) {
        // Uses a fresh ORM instance and deletes the "task_taskbill_child" record with the given
        // id. getBillEntryData passes the entry's childpkid here.
        ORM orm = ORM.create();
        orm.delete("task_taskbill_child", id);
    }


    /**
     * 当业务单据被删除后，删除与之关联的意见反馈单和影响系数单
     *
     * @param billtypeid 业务单据id
     */
    private void deleteOpinionAndCoefficient(Long billtypeid) {
        // Both lookups match records whose "basetype" equals the deleted bill's id. queryOne
        // fetches at most one record per entity, so at most one opinion record and one coefficient
        // record are removed per call. Each is deleted only when found.
        ORM orm = ORM.create();
        QFilter billTypeFilter = new QFilter("basetype", QCP.equals, billtypeid);
        DynamicObject opinionInfo = orm.queryOne("task_dealopinionsopen", "id", new QFilter[]{billTypeFilter});
        DynamicObject coefficientInfo = orm.queryOne("task_taskquantcoefficient", "id", new QFilter[]{billTypeFilter});

        if (opinionInfo != null) {
            orm.delete("task_dealopinionsopen", opinionInfo.getLong("id"));
        }
        if (coefficientInfo != null) {
            orm.delete("task_taskquantcoefficient", coefficientInfo.getLong("id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        // Both actions run after the operation completes. The sync log is opened with whatever
        // center id is cached, which is null if none was ever set.
        if (ITEM_KEY_LOG.equals(itemKey)) {
            viewSynLog(getPageCache().get(CACHE_KEY_SSC));
        }
        if ("adjustclass".equals(itemKey)) {
            adjustClass();
        }
    }

    /**
     * 查看同步日志
     *
     * @param ssc 共享中心
     */
    private void viewSynLog(String ssc) {
        // Opens the "task_synorglog" list in the generic list form, in the "tabap" tab target of
        // the main page. The cached center id is passed as custom parameter "sscid" for that list
        // to use.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("task_synorglog");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        parameter.setCustomParam(CACHE_KEY_SSC, ssc);
        this.getView().showForm(parameter);
    }

    /**
     * Opens a modal 960 by 580 single-select lookup over the "task_billclassify" tree list. Both
     * the list and the tree are limited to the cached shared center, and the list shows only leaf
     * classifications. The selection comes back through closedCallBack under action id
     * "adjustClass".
     */
    private void adjustClass(){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("task_billclassify");
        parameter.setLookUp(true);
        parameter.setFormId("bos_templatetreelistf7");

        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        String ssccenterId = getPageCache().get(CACHE_KEY_SSC);
        // Long.parseLong throws if no center is cached.
        listFilterParameter.setFilter(new QFilter("isleaf", "=", true).and(new QFilter("ssccenter", "=", Long.parseLong(ssccenterId))));
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setMultiSelect(false);
        TreeFilterParameter treeFilterParameter = parameter.getTreeFilterParameter();
        treeFilterParameter.setQFilters(Collections.singletonList(new QFilter("ssccenter", "=", Long.parseLong(ssccenterId))));
        parameter.setTreeFilterParameter(treeFilterParameter);
        parameter.setHasRight(true);
        parameter.setShowTitle(false);
        // The action id here must match the string compared in closedCallBack. Otherwise the
        // chosen classification would never be applied.
        parameter.setCloseCallBack(new CloseCallBack(this,"adjustClass"));
        getView().showForm(parameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Acts only for the "adjustClass" action, when the picker returned data and list rows are
        // still selected. Closing the picker without a choice gives no return data, so nothing
        // changes.
        if ("adjustClass".equals(actionId) && returnData != null && selectedRows.size() > 0) {
            ListSelectedRowCollection taskBillclassifys = (ListSelectedRowCollection) returnData;
            // The picker is opened single-select. More than one returned classification still
            // aborts the whole adjustment with a business exception, before any bill is updated.
            if (taskBillclassifys.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("调整分类只能选择一个业务单据分类。", "TaskRuleListPlugin_8", "ssc-task-formplugin", new Object[0]));
            }
            List<DynamicObject> updateDoList = new ArrayList<>();
            List<String> bindBillList = new ArrayList<>(8);
            Long newGroupId = (Long)taskBillclassifys.get(0).getPrimaryKeyValue();
            QFilter qFilter1 = new QFilter("id", QCP.equals, newGroupId);
            QFilter qFilter2 = new QFilter("enabletaskpool", QCP.equals, "1");
            // Reads the chosen classification only if its task pool is enabled ("1"). Each
            // returned row adds its non-null "taskpool.bill_new.FBasedataId" value to
            // bindBillList. If the classification is not found or its pool is disabled, parentId
            // stays null and bindBillList stays empty, so no source bill restriction applies
            // below.
            DynamicObjectCollection classifyDos = QueryServiceHelper.query("task_billclassify", "id,number,parent,taskpool.bill_new.FBasedataId", new QFilter[]{qFilter1,qFilter2});
            Long parentId = null;
            if(CollectionUtils.isNotEmpty(classifyDos)){
                parentId = classifyDos.get(0).getLong("parent");
                for (DynamicObject classifyDo : classifyDos) {
                    String bindBillItem = classifyDo.getString("taskpool.bill_new.FBasedataId");
                    if(bindBillItem != null){
                    bindBillList.add(bindBillItem);
                    }
                }
            }
            // The helper receives the chosen classification's parent id and returns a map from
            // classification id to a list of bind bill strings. This map is then checked against
            // each moved bill's source number.
            Map<Long, List<String>> bindBillListMap = TaskBillClassifyHelper.getAllUpBindBillMapByClassify(parentId);
            Set<Long> clearGroupIdSet = new HashSet<>();
            int totalTaskCount = selectedRows.size();
            StringBuilder errorMsg = new StringBuilder();
            // Each selected bill is loaded singly and its "bindbill_new" number is compared with
            // the allowed list. For example, with bindBillList ["A", "B"], a bill whose source
            // number is "C" gets an error line and is skipped. A bill with "A" is moved to the new
            // group.
            for (ListSelectedRow p : selectedRows) {
                Object pkId = p.getPrimaryKeyValue();
                QFilter qFilter = new QFilter("id", QCP.equals, pkId);
                DynamicObject taskBillDo = BusinessDataServiceHelper.loadSingle("task_taskbill", "id,number,bindbill_new,group", new QFilter[]{qFilter});
                String number = taskBillDo.getString("number");
                String bindBill = ((DynamicObject)taskBillDo.get("bindbill_new")).getString("number");
                if(CollectionUtils.isNotEmpty(bindBillList) && !bindBillList.contains(bindBill)){
                    String itemMsg = String.format(ResManager.loadKDString("%s：业务单据的来源单据，未在所选业务单据分类的自定义任务池来源单据范围内。", "TaskRuleListPlugin_9", "ssc-task-formplugin", new Object[0]), number);
                    errorMsg.append(itemMsg).append('\n');
                    continue;
                }
                taskBillDo.set("group", newGroupId);
                updateDoList.add(taskBillDo);
                Iterator<Map.Entry<Long, List<String>>> iterator = bindBillListMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<String>> next = iterator.next();
                    Long key = next.getKey();
                    List<String> bindBillListItem = next.getValue();
                    // For each successfully moved bill, every classification in the map whose list
                    // is non-empty and does not contain that bill's source number is collected.
                    // clearBindBillByClassify then receives the whole set after the save.
                    if (CollectionUtils.isNotEmpty(bindBillListItem) && !bindBillListItem.contains(bindBill)) {
                        clearGroupIdSet.add(key);
                    }
                }
            }
            // Saving, clearing and refreshing happen only if at least one bill passed the check.
            // The refresh is triggered by clicking the toolbar's "tblrefresh" item with the
            // "refresh" operation.
            if(CollectionUtils.isNotEmpty(updateDoList)){
                SaveServiceHelper.update(updateDoList.toArray(new DynamicObject[updateDoList.size()]));
                TaskBillClassifyHelper.clearBindBillByClassify(clearGroupIdSet);
                Toolbar toolbarap = (Toolbar) this.getControl("toolbarap");
                toolbarap.itemClick("tblrefresh", "refresh");
            }
            // Builds the summary from the counts. For example, 5 selected rows with 3 saved gives
            // totals of 5, 3 and 2 in the message. The per-bill error lines are shown as the
            // dialog's detail text, under a single OK button relabelled by btnNameMaps.
            int totalSuccessCount = updateDoList.size();
            String digest = ResManager.loadKDString("共%1$s条业务单据，调整分类成功%2$s条，失败%3$s条。", "TaskRuleListPlugin_10", "ssc-task-formplugin", new Object[0]);
            digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(MessageBoxResult.OK.getValue(), ResManager.loadKDString("我知道了", "TaskRuleListPlugin_11", "ssc-task-formplugin", new Object[0]));
            this.getView().showConfirm(digest,errorMsg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,null,btnNameMaps);
        }
    }

    /**
     * True once filterContainerInit has applied defaults on a non-lookup page. It stays true for
     * the rest of the page's cache lifetime.
     */
    private boolean isOverClick() {
        return "true".equals(getPageCache().get(CACHE_KEY_OVER_CLICK));
    }

    /**
     * 导出时将业务单据及其子单据转换为导入模板结构
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {

        // 获取当前列表对象
        BillList billList = (BillList) ((ListView) e.getSource()).getControl("billlistap");
        // 当前选中的列表
        Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
        // Exports only the selected rows when any are selected. Otherwise it uses the list's
        // current general filter, so every bill matching the visible filters is exported.
        QFilter[] qFilters;
        if (primaryKeyValues.length > 0) {
            qFilters = new QFilter("id", QCP.in, primaryKeyValues).toArray();
        } else {
            qFilters = billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]);
        }
        DynamicObject[] taskBills = BusinessDataServiceHelper.load("task_taskbill", "id,number,name,ssccenter,group,sscbillorgpar,bindbill,taskpool,applycond,externalerp,isembed,isneedimage,description,createtaskmodel,entryentity.childpkid,entryentityfield.fieldconfiguration,entryentityfield.sourcefieldname,bindbill_new", qFilters);
        // With no bills loaded, the event is left untouched and the platform's own query values
        // are exported.
        if(taskBills.length == 0) {
            return;
        }
        // 获取所有子单据id
        HashSet<Long> childIds = new HashSet<>();
        for (DynamicObject taskBill : taskBills) {
            DynamicObjectCollection children = taskBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject child : children) {
                childIds.add(child.getLong("childpkid"));
            }
        }
        DynamicObject[] childBills = BusinessDataServiceHelper.load("task_taskbill_child", "tasktype,taskoriginal,datainsightschema,entryentityarticheck.articheck,issame,pretasks", new QFilter("id", QCP.in, childIds).toArray());
        // 构建id->child映射
        Map<Long, DynamicObject> id2ChildBill = Arrays.stream(childBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // 查询结果
        DynamicObject[] queryValues = new DynamicObject[taskBills.length];
        int index = 0;
        // New objects are built with the import entity's type. The exported file then has the same
        // header fields and entry structure that detail import expects.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("task_taskbill4impt");
        for (DynamicObject taskBill : taskBills) {
            DynamicObject taskBill4Import  = new DynamicObject(type);

            // 复制表头数据
            taskBill4Import.set("number", taskBill.get("number"));
            taskBill4Import.set("name", taskBill.get("name"));
            taskBill4Import.set("ssccenter", taskBill.get("ssccenter"));
            taskBill4Import.set("group", taskBill.get("group"));
            taskBill4Import.set("sscbillorgpar", taskBill.get("sscbillorgpar"));
            taskBill4Import.set("bindbill", taskBill.get("bindbill"));
            taskBill4Import.set("taskpool", taskBill.get("taskpool"));
            taskBill4Import.set("applycond", taskBill.get("applycond"));
            taskBill4Import.set("externalerp", taskBill.get("externalerp"));
            taskBill4Import.set("isembed", taskBill.get("isembed"));
            taskBill4Import.set("isneedimage", taskBill.get("isneedimage"));
            taskBill4Import.set("description", taskBill.get("description"));
            taskBill4Import.set("createtaskmodel", taskBill.get("createtaskmodel"));
            taskBill4Import.set("bindbill_new", taskBill.get("bindbill_new"));

            // Source field configuration rows are copied one by one into the import object's field
            // entry, keeping their order.
            DynamicObjectCollection fieldEntity4Import = taskBill4Import.getDynamicObjectCollection("entryentityfield");
            DynamicObjectCollection fieldEntity = taskBill.getDynamicObjectCollection("entryentityfield");
            for (DynamicObject entry : fieldEntity) {
                DynamicObject curEntry = fieldEntity4Import.addNew();
                curEntry.set("fieldconfiguration", entry.get("fieldconfiguration"));
                curEntry.set("sourcefieldname", entry.get("sourcefieldname"));
            }

            // 复制子单据数据
            DynamicObjectCollection childEntity4Import = taskBill4Import.getDynamicObjectCollection("childbillentryentity");
            DynamicObjectCollection childEntity = taskBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject child : childEntity) {
                // Each parent entry row becomes one "childbillentryentity" row, filled from the
                // child bill that its childpkid points to.
                DynamicObject childBill = id2ChildBill.get(child.getLong("childpkid"));
                DynamicObject curEntry = childEntity4Import.addNew();
                // 子单据字段 仅导出下方内容
                curEntry.set("tasktype", childBill.get("tasktype"));
                curEntry.set("taskoriginal", childBill.get("taskoriginal"));
                curEntry.set("datainsightschema", childBill.get("datainsightschema"));

                DynamicObjectCollection artiChecks = childBill.getDynamicObjectCollection("entryentityarticheck");
                if(artiChecks != null && !artiChecks.isEmpty()) {
                    // Manual check rows of the child are copied into the multi-select
                    // "articheckpointconfig" collection, with one item per check whose
                    // "fbasedataid" holds the check value. The collection is left empty when the
                    // child has no checks.
                    DynamicObjectCollection artiCheckMulF7 = curEntry.getDynamicObjectCollection("articheckpointconfig");
                    for (DynamicObject dyo : artiChecks) {
                        DynamicObject dynamicObject = artiCheckMulF7.addNew();
                        dynamicObject.set("fbasedataid", dyo.get("articheck"));
                    }
                }
                curEntry.set("issame", childBill.get("issame"));
                curEntry.set("pretasks", childBill.get("pretasks"));
            }
            // queryValues is filled in the same order as taskBills, and every slot is used because
            // the array size equals the bill count.
            queryValues[index++] = taskBill4Import;
        }
        // The converted import-shaped objects replace the exported query results, and the custom
        // order flag is set on the event.
        e.setQueryValues(queryValues);
        e.setCustomOrder(true);
    }



}
