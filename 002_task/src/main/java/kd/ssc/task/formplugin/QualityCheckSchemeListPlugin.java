/*
 * Backs the quality-check scheme list with three flows: a guarded delete, a batch run and
 * service-center-scoped filtering. For delete and batch run, an operation handler only validates
 * the selection and shows a confirm box, and confirmCallBack does the work when the user answers
 * Yes. Delete checks that every selected scheme is enabled and that no sample library blocks it,
 * then removes schemes, libraries in state "0" and unassigned tasks in one transaction. Batch run
 * sends the selected ids to a realtime background job, and closedCallBack reports its success and
 * failure counts. The filter handlers keep the chosen service center id in the page cache under
 * "qualityCheckScheme_sscid" so that later combo rebuilds and F7 lookups can be scoped to it.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * Instance fields hold per-view state that passes from one event to another, so handlers assume
 * they run on the same plugin instance for one list view.
 */
public class QualityCheckSchemeListPlugin extends AbstractListPlugin implements ItemClickListener {
    private static final Log log = LogFactory.getLog(QualityCheckSchemeListPlugin.class);
    private int sum = 0;

    /**
     * Base name for a page-cache flag, made per service center by CacheKey.getSSCKey; once the
     * flag is "true", later filterContainerInit calls skip the default-center scan.
     */
    private static final String KEY_QUALITYCHECKSCHEME_FIRSTROAD = "qualityCheckSchemeFirstRoad";
    /**
     * Set by filterContainerInit and read by filterContainerSearchClick; while it is null or
     * empty, a search click only caches the center id and leaves the combos as they are.
     */
    private List<FilterColumn> commonFilters;

    /**
     * 批量执行的任务class
     */
    private static final String QUALITYCHECK_SCHEME_BATCH_TASK_CLASS = "kd.ssc.task.business.task.QualityCheckSchemeBatchTask";

    /**
     * Passed to the job progress form through setClickClassName in
     * buildQualityCheckSchemeBatchFormInfo.
     */
    private static final String QUALITYCHECK_SCHEME_BATCH_TASK_CLICK_CLASS = "kd.ssc.task.business.task.QualityCheckSchemeBatchTaskClick";

    /**
     * 批量执行任务返回给列表值
     */
    private static final String QUALITYCHECK_SCHEME_BATCH_TASK_CLOSE_BACK_ACTIONID = "qualityCheckSchemeBatchTaskCloseBack";

    /**
     * Passes false to setNewFilter each time the filter container asks for its flat layout.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }


    /**
     * Handles only the "excutedonothing" key; any other operation goes through untouched. The real
     * batch dispatch waits for the "btnimplement" confirm callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if ("excutedonothing".equalsIgnoreCase(args.getVarMap().get("source.operateKey").toString())) {
            // The operation is cancelled before any check, so it never runs itself, whether
            // validation passes or fails; only a Yes in the confirm box starts work.
            args.setCancel(true);
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "QualityCheckSchemeListPlugin_0", "ssc-task-formplugin", new Object[0]));
                return;
            }

            // Caps one batch run at 100 schemes: 100 selected rows go to the confirm box, 101 only
            // raise this tip.
            if (selectedRows.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("质检方案批量执行数量不能超过100。",
                        "QualityCheckSchemeListPlugin_1", "ssc-task-formplugin", new Object[0]));
                return;
            }

            // The callback id "btnimplement" is the key confirmCallBack uses to route the answer
            // to the batch-dispatch branch.
            ConfirmCallBackListener  confirmCallBacks1 = new ConfirmCallBackListener  ("btnimplement", this);
            String strDeleteConfirmTip = ResManager.loadKDString("“立即执行”将产生质检任务，请确认执行？",
                    "QualityCheckSchemeListPlugin_2", "ssc-task-formplugin");
            this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
        }

    }

    /**
     * Reacts only after a successful "deletedonothing" operation; it deletes nothing here and only
     * asks for confirmation with callback id "deletescheme".
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess() && "deletedonothing".equalsIgnoreCase(e.getOperateKey())) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "QualityCheckSchemeListPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }

            ConfirmCallBackListener  confirmCallBacks1 = new ConfirmCallBackListener  ("deletescheme", this);
            String strDeleteConfirmTip = ResManager.loadKDString("确认删除当前记录？删除后无法恢复。",
                    "QualityCheckSchemeListPlugin_4", "ssc-task-formplugin");
            this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
        }

    }

    /**
     * Routes on the callback id: "deletescheme" from afterDoOperation and "btnimplement" from
     * beforeDoOperation. In both branches any result other than Yes does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {

        super.confirmCallBack(event);
        if ("deletescheme".equalsIgnoreCase(event.getCallBackId())) {

            if (MessageBoxResult.Yes.equals(event.getResult())) {
                //质检方案数据验证
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                // The same ids drive the scheme load, the sample library lookup and, through
                // filterId, the final scheme delete, so all three act on the current selection.
                Object[] ids = selectedRows.getPrimaryKeyValues();
                QFilter filterId = new QFilter("id", "in", ids);
                DynamicObject[] schemes = BusinessDataServiceHelper.load("task_qualitycheckscheme", "id,name,status,enable",
                        new QFilter[]{filterId});
                // If none of the selected ids load, the user gets an error and nothing is deleted.
                if (schemes == null || schemes.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您选择的质检方案数据不存在，删除失败。",
                            "QualityCheckSchemeListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                // Stops at the first disabled scheme and names it; one disabled scheme in the
                // selection blocks the delete for the whole selection.
                Boolean enable = Boolean.FALSE;
                String shemeName = "";
                for (DynamicObject item : schemes) {
                    enable = item.getBoolean("enable");
                    shemeName = item.getString("name");
                    if (!enable) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s：数据为禁用状态，不能删除。",
                                "QualityCheckSchemeListPlugin_11", "ssc-task-formplugin", new Object[0]), shemeName));
                        return;
                    }
                }


                //样本库没有待分配的质检任务时，不允许删除质检方案
                DynamicObject[] libs = QualityCheckSchemeUtil.getSampleLibrarysBySchemeId(ids);
                // Library state "1", "5" or "4" always blocks deletion. State "0" blocks only when
                // isExistProcessQualityCheckTask finds tasks for that library. Other states pass.
                // For example, libraries in states "0" (no such tasks) and "2" both pass and both
                // ids are collected, but only the "0" library is deleted later.
                List<String> processStateList = Arrays.asList("1", "5", "4");
                List<Long> libsId = new ArrayList<>();
                if (libs != null && libs.length > 0) {
                    for (DynamicObject item : libs) {
                        // Every library reached is added to libsId before its state check, so
                        // after the loop the list holds all libraries of the selected schemes.
                        Long libId = item.getLong("id");
                        libsId.add(libId);
                        Object state = item.get("state");
                        String number = item.getString("number");
                        String schemeName = item.getString("checkscheme.name");
                        if (processStateList.contains(state)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("质检方案名称“%1$s”生成的编号为“%2$s”的样本库没有“待分配”的质检任务,不允许删除。",
                                    "QualityCheckSchemeListPlugin_6", "ssc-task-formplugin", new Object[0]), schemeName, number));
                            return;
                        } else if ("0".equals(state)) {
                            //待分配样本库
                            if (QualityCheckSchemeUtil.isExistProcessQualityCheckTask(libId)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("质检方案名称“%1$s”生成的编号为“%2$s”的样本库没有“待分配”的质检任务,不允许删除。",
                                        "QualityCheckSchemeListPlugin_7", "ssc-task-formplugin", new Object[0]), schemeName, number));
                                return;
                            }
                        }
                    }
                }

                //验证通过
                TXHandle txHandle = TX.required(this.getClass().getName() + "delete");
                try {
                    //删除质检方案
                    DeleteServiceHelper.delete("task_qualitycheckscheme", new QFilter[]{filterId});

                    //删除待分配状态的样本库
                    QFilter filterLibId = new QFilter("id", "in", libsId);
                    // The state filter limits the library delete to state "0", even though libsId
                    // also holds libraries in other passing states.
                    QFilter filterState = new QFilter("state", "=", "0");
                    DeleteServiceHelper.delete("task_qualitysamplelibrary", new QFilter[]{filterLibId, filterState});

                    //删除待分配状态的质检任务
                    QFilter filterTaskLibId = new QFilter("qualitysamplelibrary", "in", libsId);
                    // Only tasks in those libraries whose qualitystate is "0" are removed; tasks
                    // in any other state stay.
                    QFilter filterUnassignedState = new QFilter("qualitystate", "=", "0");
                    DeleteServiceHelper.delete("task_task", new QFilter[]{filterTaskLibId, filterUnassignedState});
                    this.getView().showSuccessNotification(ResManager.loadKDString("质检方案删除成功。",
                            "QualityCheckSchemeListPlugin_8", "ssc-task-formplugin"));
                } catch (Throwable ex) {
                    txHandle.markRollback();
                    log.error("质检方案删除失败!", ex);
                    this.getView().showErrorNotification(ResManager.loadKDString("您选择的质检方案删除失败，请联系管理员。",
                            "QualityCheckSchemeListPlugin_9", "ssc-task-formplugin", new Object[0]));
                } finally {
                    if (txHandle != null) {
                        txHandle.close();
                    }
                }

                // Runs after both the success and the failure path, so the list always shows what
                // is in the database after the attempt.
                this.getView().invokeOperation("refresh");
            }

        } else if ("btnimplement".equalsIgnoreCase(event.getCallBackId())) {

            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // The "implement" button is disabled before the dispatch call and enabled again
                // after it, within this same callback.
                IListView view = (IListView) this.getView();
                //点击后禁用立即执行按钮，防止多次点击
                view.setEnable(Boolean.FALSE, "implement");
                /**
                 * 执行选择质检方案
                 */
                dispatchQualityCheckSchemeBatchTask();
                view.setEnable(Boolean.TRUE, "implement");
                this.getView().invokeOperation("refresh");
            }

        }

    }



    /**
     * On the first init for a page, takes the default service center from the "ssccenter.name"
     * column and rebuilds the task type and bill type combos for it. The combos use sscid and
     * sscidl as they stand when the loop reaches them, so they depend on "ssccenter.name" coming
     * earlier in the column list.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilters == null || commonFilters.size() == 0) {
            return;
        }

        String sscid = "";
        Long sscidl = 0L;
        String cacheSscKey = CacheKey.getSSCKey(KEY_QUALITYCHECKSCHEME_FIRSTROAD);
        // The flag is written only when a default center value is found; with no default value,
        // the next init scans the columns again.
        if (getPageCache().get(cacheSscKey) == null){
            for (FilterColumn filterColumn : this.commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;

                String fieldName = commonFilterColumn.getFieldName();
                if ("ssccenter.name".equals(fieldName)) {
                    Map<String, List<Object>> sscidMap = commonFilterColumn.getDefaultFilter();
                    if (sscidMap != null && sscidMap.size() > 0) {
                        List<Object> sscValueList = sscidMap.get("Value");
                        if (sscValueList != null && sscValueList.size() > 0){
                            // Takes only the first entry of the default filter's "Value" list as
                            // the center id, and also caches it for filterContainerBeforeF7Select.
                            sscid = (String)sscValueList.get(0);
                            sscidl =Long.valueOf(sscid);
                            getPageCache().put(cacheSscKey, "true");
                            getPageCache().put("qualityCheckScheme_sscid", sscid);
                        }
                    }
                }else if ("tasktype.name".equalsIgnoreCase(fieldName)) {
                    // Task type options are limited to records of this center whose qualityjudge
                    // is "0".
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                    QFilter idFilter = new QFilter("orgfield.id", "=", sscidl);
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_taskType",
                            commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscid, false);
                }else if ("taskbill.name".equalsIgnoreCase(fieldName)) {
                    // Bill type options are limited to the center through ssccenter.id.
                    QFilter filter = new QFilter("ssccenter.id", "=", sscidl);
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_billType",
                            commonFilterColumn, "task_taskbill", filter, sscid, false);
                }
            }
        }

    }

    /**
     * On each search, asks the helper for the selected ssccenter.id, handing it the two dependent
     * field ids. A non-null result becomes the cached center and drives the combo rebuild.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        List<String> nullFieldValues = Arrays.asList("tasktype.id", "taskbill.id");
        Object sscId = CommonFilterUtil.handleCommonFilterNullWhenClickSwitchSSC(args, "ssccenter.id", nullFieldValues);

        // Keeps the F7 filter in filterContainerBeforeF7Select in step with the center the user
        // last searched on.
        if(sscId != null){
            getPageCache().put("qualityCheckScheme_sscid", sscId.toString());
        }

        if (this.commonFilters == null || this.commonFilters.size() <= 0) {
            return;
        }

        for (FilterColumn filterColumn : this.commonFilters) {

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("tasktype.name".equalsIgnoreCase(fieldName)) {
                if (sscId != null){
                    // Goes through the value's string form, so the center id parses the same way
                    // whatever object type the helper returns.
                    Long sscidl =Long.valueOf(sscId +"");
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                    QFilter idFilter = new QFilter("orgfield.id", "=", sscidl);
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_taskType",
                            commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscId, false);
                }

            }else if ("taskbill.name".equalsIgnoreCase(fieldName)) {
                if (sscId != null) {
                    Long sscidl =Long.valueOf(sscId +"");
                    QFilter filter = new QFilter("ssccenter.id", "=", sscidl);
                    CommonFilterUtil.resetComboItems(getPageCache(), "qualityCheckScheme_billType",
                            commonFilterColumn, "task_taskbill", filter, sscId, false);
                }

            }
        }

    }

    /**
     * Widens any taskbill.id condition so schemes match on their single bill or on any row of the
     * multi-bill entry. For example, taskbill.id = 42 becomes taskbill.id = 42 OR
     * taskbillentry.multaskbill.id = 42. Rows are sorted newest first by createtime.
     */
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> filters = event.getQFilters();
        for (QFilter filter : filters) {
            if(filter.getProperty().equals("taskbill.id")){
                filter.or(new QFilter("taskbillentry.multaskbill.id", "=", filter.getValue()));
            }
        }
        event.setOrderBy("createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so that each page of rows gets a computed "taskbillname"
        // column.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // Adds the transient string property to the page's dynamic type first, because the
                // set calls below need the property to exist on that type.
                dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("taskbillname", String.class, null));
                List<Object> ids = dynObjs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                // Loads the full schemes for only the ids on the current page, which brings in the
                // taskbill reference and the taskbillentry collection that the list query rows
                // lack.
                DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("task_qualitycheckscheme"));
                // Rows are matched to schemes by primary key rather than by position.
                Map<Object, DynamicObject> schemeMap = new HashMap(16);
                Arrays.stream(schemes).forEach(scheme -> {
                    schemeMap.put(scheme.getPkValue(), scheme);
                });

                dynObjs.forEach(dyn -> {
                    DynamicObject scheme = schemeMap.get(dyn.getPkValue());
                    DynamicObjectCollection mulTaskBill = scheme.getDynamicObjectCollection("taskbillentry");

                    // An empty multi-bill entry falls back to the single taskbill name, and if
                    // taskbill is also null the column stays empty. Otherwise the entry names are
                    // joined with ";", so bills A and B show as "A;B".
                    if(CollectionUtils.isEmpty(mulTaskBill)){
                        Object taskBill = scheme.get("taskbill");
                        if(taskBill!=null){
                            dyn.set("taskbillname", ((DynamicObject)taskBill).get("name"));
                        }
                    }else {
                            dyn.set("taskbillname",
                                mulTaskBill.stream().map(taskBill -> taskBill.getString("multaskbill.name")).collect(Collectors.joining(";")));
                    }
                });
                return dynObjs;
            }
        });
    }

    /**
     * Only the "operate" column link is handled. It opens the sample library list for the clicked
     * scheme and passes the scheme id, the source tag "checkscheme" and that scheme's service
     * center id.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        String fileldName = args.getFieldName();
        if ("operate".equals(fileldName)) {
            ListSelectedRow selectedRow = ((BillList) this.getView().getControl("billlistap")).getCurrentSelectedRowInfo();
            if (selectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "QualityCheckSchemeListPlugin_17", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The scheme id is sent as a string, while the center lookup gets the raw primary key
            // value.
            String checkschemeid = selectedRow.getPrimaryKeyValue().toString();
            Map<String, Object> params = new HashMap<>();
            params.put("checkschemeid", checkschemeid);
            params.put("source", "checkscheme");
            params.put("ssccenterid", QualityCheckSchemeUtil.getSSCIDByQualityScheme(selectedRow.getPrimaryKeyValue()));
            navigateOtherForm(hyperlinkclickargs,params);
        }
    }

    /**
     * Cancels the platform's default link handling first, so only the sample library list opens,
     * in a new main tab, with the given map as its custom parameters.
     */
    private void navigateOtherForm(HyperLinkClickArgs args, Map<String, Object> map) {
        //取消默认的超链接处理
        args.setCancel(true);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCustomParams(map);
        //传入表格单据标识
        listShowParameter.setBillFormId("task_qualitysamplelibrary");
        //列表表单标识
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        listShowParameter.setCaption(ResManager.loadKDString("质检样本库",
                "QualityCheckSchemeListPlugin_18", "ssc-task-formplugin", new Object[0]));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Every "operate" cell shows the same fixed link text, whatever value it holds; other columns
     * keep their formatting.
     */
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("operate".equals(columnDesc.getKey())) {
                    e.setFormatValue(ResManager.loadKDString("查看质检样本库",
                            "QualityCheckSchemeListPlugin_19", "ssc-task-formplugin", new Object[0]));
            }
        }
    }

    /**
     * For the "taskbill.id" F7 only, limits choices to the cached service center when one exists,
     * and hides the show-disabled checkbox.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();
        // Filled by filterContainerInit or filterContainerSearchClick; when it is empty, no center
        // condition is added and bills from every center are offered.
        String sscId = getPageCache().get("qualityCheckScheme_sscid");
        if ("taskbill.id".equals(name)) {
            if(StringUtils.isNotEmpty(sscId)){
                qfilters.add(new QFilter("ssccenter","=", Long.valueOf(sscId)));
            }
            args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = "task_qualitycheckscheme";
        // With no license, the method returns before the permission check and does not cancel here
        // itself.
        boolean hasLicense = SscLicenseUtil.checkGroupLicense5_0(e, formId);
        if (!hasLicense) {
            return;
        }

        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId, e.getFormShowParameter().getAppId());

        // Cancels opening with a no-permission message when the current user has no service center
        // permitted for this form and app.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前菜单无权限。", "QualityCheckSchemeListPlugin_21", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 调用质检方案批量任务
     */
    private void dispatchQualityCheckSchemeBatchTask(){
        //定义执行任务参数
        JobInfo jobInfo = buildQualityCheckSchemeBatchJobInfo();
        //定义执行窗口参数
        JobFormInfo jobFormInfo = buildQualityCheckSchemeBatchFormInfo(jobInfo);
        //启动
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 构建质检方案批量任务信息
     */
    private JobInfo buildQualityCheckSchemeBatchJobInfo() {
        // Builds a realtime job that runs the batch task class as the current user in the current
        // language, with a fresh UUID as its id.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("质检方案批量执行",
                "QualityCheckSchemeListPlugin_23", "ssc-task-formplugin", new Object[0]));
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(QUALITYCHECK_SCHEME_BATCH_TASK_CLASS);
        jobInfo.setRunByLang(Lang.get());
        // The selection is read again when the job is built, after confirmation, and sent as
        // "selectedIds" in the job parameters.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Map<String, Object> params = new HashMap<>();
        params.put("selectedIds", primaryKeyValues);
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * 构建质检方案批量任务窗口
     * @param jobInfo 执行信息
     */
    private JobFormInfo buildQualityCheckSchemeBatchFormInfo(JobInfo jobInfo) {
        //添加执行完毕后的监听器
        CloseCallBack closeCallBack = new CloseCallBack(this, QUALITYCHECK_SCHEME_BATCH_TASK_CLOSE_BACK_ACTIONID);
        //创建配置
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        //设置标题
        jobFormInfo.setCaption(ResManager.loadKDString("质检方案批量执行进度",
                "QualityCheckSchemeListPlugin_24", "ssc-task-formplugin", new Object[0]));
        //设置执行完毕监听器
        jobFormInfo.setCloseCallBack(closeCallBack);
        //设置是否支持后台执行
        jobFormInfo.setCanBackground(true);
        //设置是否支持停止
        jobFormInfo.setCanStop(true);
        //设置点击监听类
        jobFormInfo.setClickClassName(QUALITYCHECK_SCHEME_BATCH_TASK_CLICK_CLASS);
        // The close callback carries the batch action id, which is how closedCallBack picks up
        // this job's result when the progress form closes.
        return jobFormInfo;
    }

    /**
     * Ignores closures with any other action id and hands this job's return data to taskCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if(kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(), QUALITYCHECK_SCHEME_BATCH_TASK_CLOSE_BACK_ACTIONID)) {
            //返回 TaskInfo DTO 进行数据的任务返回数据获取
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 获取任务执行完毕后返回数据
     * @param returnData 返回数据
     */
    private void taskCallBack(Object returnData){
        // Expects a Map whose "taskinfo" value is a JSON TaskInfo string; a null, a non-Map, a
        // missing or blank value, or a task that has not ended shows nothing.
        if(returnData == null){
            return;
        }
        if(returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            Object taskInfoObj = result.get("taskinfo");
            if (taskInfoObj != null) {
                String taskInfoStr = (String) taskInfoObj;
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    //判断任务是否执行完毕
                    if (taskInfo.isTaskEnd()) {
                        //如果任务完毕，获取返回数据。
                        String data = taskInfo.getData();
                        // The task data is JSON with successCount, failureCount and showMessage.
                        // For example, {"successCount":3,"failureCount":1} yields a summary with 3
                        // and 1, then a line break, then the showMessage text.
                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(data)) {
                            JSONObject dataObj = SerializationUtils.fromJsonString(data, JSONObject.class);
                            // fastjson's getIntValue returns 0 for a missing key, so an absent
                            // count shows as zero.
                            int successCount = dataObj.getIntValue("successCount");
                            int failureCount = dataObj.getIntValue("failureCount");

                            String message = String.format(ResManager.loadKDString("质检方案批量执行完成，成功%1$s条，失败%2$s条。",
                                    "QualityCheckSchemeListPlugin_25", "ssc-task-formplugin", new Object[0]), successCount,
                                failureCount);
                            StringBuilder showMessage = new StringBuilder();
                            showMessage.append(message);
                            showMessage.append("\r\n");
                            showMessage.append(dataObj.getString("showMessage"));
                            this.getView().showMessage(showMessage.toString());

                        }
                    }
                }
            }
        }
    }

}
