package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.bos.ext.ssc.util.CirculateUtil;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.enums.approveRebuild.PriorityDownAdjustEnum;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.MergeListColumn;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListUserConfig;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.TaskTypeUtil;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ViewCommonUtil;
import kd.bos.orm.ORM;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import java.sql.Timestamp;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;

/**
 * <p>
 * 我的任务列表页面插件
 * </p>
 *
 */
public class MytaskListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    private static final Log log = LogFactory.getLog(MytaskListPlugin.class);

    /**
     * 是否点击过滤后的标志
     */
    private static final String ISAFTERFIlTERCLICK = "is_after_filterclick";
    /**
     * 进入我的任务页面是否从业务处理
     */
    public static final String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";
    /**
     * 切换池类型标志
     */
    private static final String IS_POOTYPE_CHANGED = "is_pootype_changed";
    /**
     * 用于列表外部过滤面板
     */
    private List<FilterColumn> listFilter = new ArrayList<>();
    /**
     * 用于快速过滤面板
     */
    private List<FilterColumn> fastFilter = new ArrayList<>();
    /**
     * 用于排序过滤方案
     */
    private List<FilterColumn> schemeFilter = new ArrayList<>(16);
    /**
     * 列信息
     */
    private List<IListColumn> listColumns = new ArrayList<>();
    /**
     * 是否初始化了常用过滤面板
     */
    private boolean isFirstInitialForCommonFilter = false;
    /**
     * 是否初始化了隐藏列面板
     */
    private boolean isFirstInitialForHideColumn = false;
    /**
     * 是否质检任务
     */
    private static final String IS_TASKTYPE_QUALITYCHECK = "IS_TASKTYPE_QUALITYCHECK";
    /**
     * 是否切换任务
     */
    private static final String IS_TASKTYPE_SWITCH = "IS_TASKTYPE_SWITCH";

    /**
     * 需要跳过的页面ID的集合
     */
    private Set<String> needSkipPages = new HashSet<>(Arrays.asList("task_doqualitymanagement",
            "task_administrate", "task_administratemain"));

    /**
     * Form id of the decision item list; openDecisionItemDialog opens the same form by its literal
     * id.
     */
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";

    /**
     * Bill number of tasks that noPass refuses to handle; pass checks the same literal before any
     * voucher verification.
     */
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    /**
     * 审核通过按钮的apkey
     */
    private static final String OPERATIONKEY_PASS = "bar_pass";
    /**
     * 不通过
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";

    /**
     * Form id of the withdrawal reason list opened by openWithDrawalDialog, whose close callback
     * returns under action_reWithdrawal.
     */
    private static final String FORM_APPROVALWITHDRAWAL = "task_approvalwithdrawal";

    /**
     * 单次审核的任务数量
     */
    private static final int BATCHCOUNT = 20;

    /**
     * 重扫原因
     */
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";

    /**
     * 参数里传0，表示通过
     */
    private static final int PARAM_PASS = 0;
    /**
     * 参数里传1，表示驳回
     */
    private static final int PARAM_NOT_PASS = 1;

    /**
     * Maps a toolbar item key to the permission item id that permission() passes to
     * PermissionServiceHelper.checkPermission. A key missing from this map yields a null
     * permission id. It is filled once in the static block below and only read afterwards.
     */
    private static Map<String, String> permissionMap = new HashMap<>(7);
    static {
        permissionMap.put("mytask_viewphotocheck", "/KT4ZAX6VRY0");
        permissionMap.put("mytask_qingviewlist", "16G+83U7CY=/");
        permissionMap.put("mytask_statetracker", "18Z2TYQ4GNJH");
        permissionMap.put("mytask_exportexcel", "4730fc9f000004ae");
        permissionMap.put("mytask_viewflowchart", "0K6+MBJ9Z+KL");
        permissionMap.put("mytask_ask", "18Z30YS=8QED");
        permissionMap.put("checkvoucherbtn", "2DOB9V58MPL=");
        permissionMap.put("mytask_modifypriority", "18Z1RNEVY8S7");
    }

    /** 已经选中的任务的ID集合 */
    private static final String SELECTED_TASK_INFO = "selectedTaskInfo";

    /** 单据类型名称 */
    private static final String BILL_TYPE_JSON = "billTypeJson";

    /** 查看图片 */
    private static final String OPKEY_VIEWPHOTO = "viewphoto";

    /** 重扫 */
    private static final String OPKEY_RESCAN = "rescan";

    /**
     * Operation key matched in afterDoOperation to run cancelReScan after the platform operation
     * succeeds.
     */
    private static final String OPKEY_CANCELRESCAN = "cancelrescan";

    /** 审核通过 */
    private static final String OPKEY_PASS = "pass";

    /** 审核不通过 */
    private static final String OPKEY_REPULSE = "repulse";

    /** 财务审核 审批不通过 */
    private static final String OPKEY_REPULSE_BOTH = "repulse_both";

    /** 暂停 */
    private static final String OPKEY_PAUSE = "pause";

    /**
     * Operation key for cancelling a pause; afterDoOperation calls cancelPauseOp and then
     * refreshes the list at once, because no dialog follows.
     */
    private static final String OPKEY_CANCELPAUSE = "cancelpause";

    /**
     * Operation key that starts modifyTaskPriorityOp, which caches the selection and opens the
     * task level lookup.
     */
    private static final String OPKEY_MODIFYPRIORITY = "modifypriority";

    /**
     * Operation key that opens the task fetch form in audit mode; the quality variant uses
     * askqualitytask.
     */
    private static final String OPKEY_ASK = "ask";

    /** 询问*/
    private static final String OPKEY_ASKQUALITY_TASK = "askqualitytask";

    /**
     * Close callback id set by showFormApprovalTask for quality tasks; closedCallBack passes the
     * returned string to doQuaTaskMsgAction.
     */
    private static final String ACTION_DOQUATASK_MSG = "action_doquatask_msg";

    /** 重扫原因*/
    private static final String ACTION_RESCANREASON = "action_rescanreason";

    /** 审核不通过 */
    private static final String ACTION_BILLHANDLING1 = "action_billhandling1";

    /**
     * 审核通过确认
     */
    private static final String ACTION_PASS = "action_pass";

    /**
     * Shares its value with OPERATIONKEY_NOPASS. closedCallBack routes a close with this id to
     * noPassAction, and the decisionitem mapping in getTaskAndAppreval also compares the cached
     * action against it.
     */
    private static final String ACTION_NOPASS = "bd_nopass";

    /**
     * Close callback id of the pending reason form opened by openPendingDialog; its result goes to
     * pauseActionNew.
     */
    private static final String ACTION_REPENDING = "action_repending";

    /**
     * Close callback id of the quality pending form; closedCallBack hands the result to
     * QualityApprovalPendingHelper.qualityPauseAction and then refreshes.
     */
    private static final String ACTION_QC_REPENDING = "action_qc_repending";

    /**
     * Close callback id of the task level lookup; the returned selected rows go to
     * modifyPriorityAction.
     */
    private static final String ACTION_MODIFYPRIORITY = "action_modifypriority";

    /** 询问 */
    private static final String ACTION_ASKTASK = "action_asktask";

    /** 打开自定义弹窗 */
    private static final String ACTION_DECISIONITEMDIALOG = "action_decisionitemdialog";

    /** 重新提交 */
    private static final String ACTION_REWITHDRAWAL = "action_reWithdrawal";

    /**
     * Close callback id of the batch progress form built in getBatchForm; closedCallBack then
     * shows the completion message and refreshes.
     */
    private static final String ACTION_BATCHAUDIT = "action_batchAudit";

    @Override
    public void registerListener(EventObject e) {
        // The skip check comes first, so forms listed in needSkipPages get no sort listener at
        // all.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        // 按任务等级排序时改为按优先级排序
        final BillList billList = (BillList) this.getControl("billlistap");
        // The listener runs on each row sort and rewrites the entry state's sort info before the
        // list queries, so sorting by the level name actually sorts by the level's priority field.
        billList.addListRowSortListeners(new Consumer<ListRowSortEvent>() {
            @Override
            public void accept(ListRowSortEvent listRowSortEvent) {
                String sorInfo = billList.getEntryState().getSortInfo();
                if (StringUtils.isNotEmpty(sorInfo)) {
                    // The direction is inverted on the way: "tasklevelid.name desc" becomes
                    // "tasklevelid.priority asc" and "tasklevelid.name asc" becomes
                    // "tasklevelid.priority desc". Only the first matching branch runs, and
                    // replaceAll replaces every occurrence of that pattern.
                    if (sorInfo.contains("tasklevelid.name desc")) {
                        String newSortName = sorInfo.replaceAll("tasklevelid.name desc", "tasklevelid.priority asc");
                        billList.getEntryState().setSortInfo(newSortName);
                    } else if (sorInfo.contains("tasklevelid.name asc")) {
                        String newSortName = sorInfo.replaceAll("tasklevelid.name asc", "tasklevelid.priority desc");
                        billList.getEntryState().setSortInfo(newSortName);
                    }
                }
            }
        });
    }

    /**
     * 不使用新的过滤面板
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Keeps the older filter container layout. Unlike most handlers here, this one has no
        // needSkipPages check.
        args.setNewFilter(false);
    }

    /**
     * 数据包创建后按登陆人过滤并隐藏管理员按钮
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Skipped pages keep their own data; for other pages the page cache defaults are seeded
        // here, before setFilter and the filter container handlers read them.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        // 加载数据时根据登陆人进行条件过滤
        filterLoginPerson();
        // Hides admin and quality management toolbar items on each new data load. No visibility
        // method in this class shows these keys again.
        hideTaskAdministrateButton();
    }

    /**
     * 隐藏掉任务管理员类型的按钮
     */
    private void hideTaskAdministrateButton() {
        this.getView().setVisible(Boolean.FALSE,
                "admin_repulse", "admin_viewphoto", "admin_pause", "admin_redistribution",
                "admin_qingviewlist", "admin_assigntask", "admin_modifypriority", "admin_viewflowchart",
                "admin_back", "admin_cancleback", "admin_more", "maintenance", "identifyinginvoice",
                "quality_returnassigntask", "quality_delete", "quality_assignimme", "quality_assigntask", "quality_viewphoto", "quality_qingviewlist",
                "quality_export", "removemutexcache", "quality_recycle", "quality_cancelrecycle", "admin_checkvoucher",
                "refreshtime","quality_pause","quality_cancelpause","recalctime","quality_discard");
    }

    /**
     * 加载列表时加上默认的过滤条件
     *
     * @param e SetFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs on each list load, so every rule below is applied to each query the list issues.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        // The event's filter list is mutated in place; everything added or removed here changes
        // the query the list runs.
        List<QFilter> qFilters = e.getQFilters();// 获取过滤条件集合
        // Cancelled tasks are excluded on every load.
        QFilter notCancelledFilter = new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
        // 添加从业务处理首页进入时的过滤
        QFilter taskSalesIndexSalesQfilter = getTaskSalesIndexFilter(e);
        // One combined filter is added: the expirestate base filter, plus the index-entry or
        // quality-sample condition from getTaskSalesIndexFilter, AND not-cancelled.
        // getTaskSalesIndexFilter may already have cleared the list, so this filter and the ones
        // added later survive that clear.
        qFilters.add(taskSalesIndexSalesQfilter.and(notCancelledFilter));
        String pooltype = getPageCache().get("pooltype");
        // Finds the existing pooltype filter, if any, so that the to-be-tracked branch below can
        // force its value to the processing pool.
        Optional<QFilter> optional = qFilters.stream().filter(p -> p.getProperty().equals("pooltype")).findFirst();
        QFilter poolTypeFil = optional.isPresent() ? optional.get() : null;
        // filterContainerSearchClick sets isSchemeFilter to "true" when a scheme filter is
        // applied. It is consumed once here: the cached pool type is added as an explicit filter
        // and the flag goes back to "false".
        if ("true".equals(this.getPageCache().get("isSchemeFilter"))) {
            //如果需要查询过滤方案的数据，则从缓存中拿到pooltype然后通过他来查询
            if (StringUtils.isNotEmpty(pooltype)) {
                QFilter pTypeFilter = new QFilter("pooltype", "=", pooltype);
                qFilters.add(pTypeFilter);
            }
            this.getPageCache().put("isSchemeFilter", "false");
        }
        // An explicit Iterator is used so that the state filter can be removed during the
        // traversal without a ConcurrentModificationException.
        Iterator<QFilter> it = qFilters.iterator();
        QFilter toBeTracked = null;
        while (it.hasNext()) {
            QFilter qfilter = it.next();
            String property = qfilter.getProperty();
            if ("state".equals(property)) {
                Object value = qfilter.getValue();
                String filterValue = "";
                // A multi-select state arrives as an ArrayList and only its first element is
                // compared; for example ["x","y"] gives "x". A String is used as is, and any other
                // value leaves "".
                if (value instanceof ArrayList) {
                    if (((List<?>) value).size() > 0) {
                        filterValue = ((List<?>) value).get(0).toString();
                    }
                } else if (value instanceof String) {
                    filterValue = (String) value;
                }

                // 待我跟踪筛选
                if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(filterValue)) {
                    it.remove();
                    // 构建待我跟踪查询条件
                    toBeTracked = buildToBeTrackedFilter();
                    if (poolTypeFil != null) {
                        poolTypeFil.__setValue(TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }

            }
        }

        // 筛选待我跟踪
        if (toBeTracked == null) {
            // 添加登陆人过滤
            qFilters.add(getCurrentPersonFilter());
        } else {
            qFilters.add(toBeTracked);
        }
        // 清除缓存
        this.getPageCache().remove(IS_FIRSTTIME_FROM_INDEX);
    }

    /**
     * 根据登陆人进行任务的过滤
     */
    private void filterLoginPerson() {
        // Both flags are consumed by filterContainerInit, which does the one-time common filter
        // and fast filter setup only while they are true.
        isFirstInitialForCommonFilter = true;
        isFirstInitialForHideColumn = true;
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Map<String, String> cacheMap = new HashMap<>(8);
        // The flag is null on the first entry, so the index-entry branch below runs only once per
        // page even when this method is called again.
        final String source = this.getPageCache().get(IS_FIRSTTIME_FROM_INDEX);
        // Entry from the index page is recognised only by the custom param sources being
        // "TaskSalesIndexPlugin". paramMap can be null, which leads to the default branch.
        if (source == null && null != paramMap && "TaskSalesIndexPlugin".equals(paramMap.get("sources"))) {
            cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "TaskSalesIndexPlugin");
            // isSscid goes straight into the cache, while the other values are batched into
            // cacheMap and written together.
            this.getPageCache().put("isSscid", "true");
            if (paramMap.get("sscid") != null) {
                // The sscid param is cached as sscid.id; beforeItemClick, itemClick and the F7
                // filters read that value.
                cacheMap.put("sscid.id", String.valueOf(paramMap.get("sscid")));
            }
            String item = (String) paramMap.get("tasksaleindex_item");
            // Any tasksaleindex_item other than "3" or "9" opens the processing pool. For "3" or
            // "9" the completed pool with AUDIT_PASSED state is used and the grid switches to
            // task_taskhistory.
            if (!"3".equals(item) && !"9".equals(item)) {
                cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            } else {
                cacheMap.put("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
                cacheMap.put("state", TaskStateEnum.AUDIT_PASSED.getValue());
                // The cache is written before swichGridBillFormID because rebuildColumn reads
                // pooltype-dependent and state-dependent values (the cached state decides whether
                // unpassreasondesc shows in the completed pool).
                this.getPageCache().put(cacheMap);
                swichGridBillFormID("task_taskhistory", TaskPoolTypeEnum.COMPLETE.getValue());
            }
            // On this branch the tasksaleindex_item custom param must be present, because toString
            // is called on it directly; getTaskSalesIndexFilter later parses the cached copy as an
            // int.
            cacheMap.put("tasksaleindex_item", paramMap.get("tasksaleindex_item").toString());
        } else {
            // Every entry other than the index page starts in the processing pool.
            cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
        }
        // cacheIsPoolTypeChanged later overwrites this flag on each filter click;
        // filterContainerSearchClick uses it to drop a stale state filter.
        cacheMap.put(IS_POOTYPE_CHANGED, "false");
        this.getPageCache().put(cacheMap);
        // Must run after the pool type is cached, because setListOrder sorts only when the cached
        // pool is the completed one.
        setListOrder();
    }

    /**
     * 从业务处理首页进入时的过滤条件
     *
     * @param e SetFilterEvent
     * @return QFilter
     */
    private QFilter getTaskSalesIndexFilter(SetFilterEvent e) {
        // Base filter returned on every path; the other conditions are attached to it.
        QFilter taskSalesIndexSalesQfilter = new QFilter("expirestate", "<>", "-100");
        // Without the index-entry flag (which setFilter removes after the first load), only the
        // base filter applies.
        if (this.getPageCache().get(IS_FIRSTTIME_FROM_INDEX) == null) {
            return taskSalesIndexSalesQfilter;
        }
        // The cached item is parsed as an int. From 3 upward the serialized qfilter custom param
        // is attached; from 5 upward the event's existing filters are cleared first. For example,
        // item 4 keeps panel filters and adds the index filter, while item 6 discards them. Below
        // 3, quality sample tasks are excluded instead.
        if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 3) {
            if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 5) {
                // Clearing happens on the event's list before setFilter adds its own filters, so
                // only filters added after this call reach the query.
                e.getQFilters().clear();
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            Object indexQf = paramMap.get("qfilter");
            // A missing qfilter param is turned into an empty string before deserialization rather
            // than passing null.
            String indexQfilter = indexQf == null ? "" : indexQf.toString();
            taskSalesIndexSalesQfilter.and(QFilter.fromSerializedString(indexQfilter));
        } else {
            // 添加抽检任务过滤
            taskSalesIndexSalesQfilter.and(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        }
        return taskSalesIndexSalesQfilter;
    }

    /**
     * 获取当前人的过滤条件
     *
     * @return QFilter
     */
    private QFilter getCurrentPersonFilter() {
        RequestContext requestContext = RequestContext.get();// 获取当前上下文
        // The user id from the request context is a string and is parsed to Long so the personid
        // comparison uses a numeric value.
        Long currentUserId = Long.valueOf(requestContext.getUserId());// 获取当前登录用户
        return new QFilter("personid", "=", currentUserId);
    }

    /**
     * 构建待我跟踪过滤条件
     *
     * @return 过滤条件
     */
    private QFilter buildToBeTrackedFilter() {
        RequestContext requestContext = RequestContext.get();// 获取当前上下文
        Long currentUserId = Long.valueOf(requestContext.getUserId());// 获取当前登录用户

        // The tracked set is: tasks assigned to someone else (personid differs), with
        // qualityresult '0', where the current user is either orignalperson or reformperson. For
        // example, a task held by user 7 with orignalperson 5 matches for user 5 but not for user
        // 7.
        QFilter personFil = new QFilter("personid", "!=", currentUserId);
        QFilter quaResultFil = new QFilter("qualityresult", "=", '0');
        QFilter checkPersonFil = new QFilter("orignalperson", "=", currentUserId);
        QFilter reformPersonFil = new QFilter("reformperson", "=", currentUserId);

        // and binds tighter here than the or: the or of the two person filters is built first and
        // then ANDed with the other two conditions.
        return personFil.and(quaResultFil).and(checkPersonFil.or(reformPersonFil));

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before each toolbar click; setting cancel on the event stops the click before
        // itemClick or the operation runs.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        String itemKey = evt.getItemKey();
        String state = this.getPageCache().get("state");
        String poolType = this.getPageCache().get("pooltype");
        // The reassignment check is skipped in the completed pool, for passed or not-passed state
        // filters, and for refresh and mytask_ask, since those do not act on a task the user must
        // own.
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)
                && !TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state) && !"refresh".equals(itemKey)
                && !"mytask_ask".equals(itemKey)) {
            ListSelectedRowCollection selected = ((BillList) this.getControl("billlistap")).getSelectedRows();
            for (int i = 0; i < selected.size(); i++) {
                Long id = Long.valueOf(selected.get(i).getPrimaryKeyValue() + "");
                // For each selected row, a true result from isTaskforcurrentperson cancels the
                // click with the reassigned tip; the first such row stops the loop.
                if (TaskQueryServiceHelper.isTaskforcurrentperson(id)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("此任务已重分配，请刷新页面。",
                                    "MytaskListPlugin_0", "ssc-task-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
        // Permission checks run only when sscid.id is cached. Without it, these two items go
        // through unchecked here.
        String sscId = this.getPageCache().get("sscid.id");
        /*权限控制*/
        if (StringUtils.isNotEmpty(sscId)) {
            // Only mytask_ask and mytask_modifypriority are checked before the click; the other
            // permission-guarded items are checked in itemClick.
            switch (itemKey) {
                case "mytask_ask":
                    if (!permission(itemKey, Long.parseLong(sscId))) {
                        evt.setCancel(true);
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“获取任务”的权限。",
                                        "MytaskListPlugin_65", "ssc-task-formplugin", new Object[0]));
                    }
                    break;
                case "mytask_modifypriority":
                    if (!permission(itemKey, Long.parseLong(sscId))) {
                        evt.setCancel(true);
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("没有“我的任务”的“修改优先级”权限，请联系管理员。",
                                        "MytaskListPlugin_75", "ssc-task-formplugin", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void noPass(String operationKey) {
        // The original key ("repulse" or "repulse_both") stays only in the cache.
        // getTaskAndApprevalOld reads it to decide on rescan, and the approve paths read it to
        // choose the decisionitem value.
        this.getPageCache().put("action", operationKey);
        BillList billlistap = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // checkTaskState with the repulse key allows only TO_BE_AUDIT, RESCAN or REUPLOAD_IMAGE
        // tasks, and rejects quality tasks and empty selections.
        if (!checkTaskState(selectedRows, operationKey)) {
            return;
        }
        // Rejection handles one task at a time, so idList below always holds exactly one id.
        if (selectedRows.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一条任务处理。",
                            "MytaskListPlugin_6", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // From here the key is "bd_nopass" for the decision item lookup and the dialogs, whatever
        // toolbar key started the rejection.
        operationKey = OPERATIONKEY_NOPASS;
        Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
        List<Long> idList = Collections.singletonList(id);
        DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(idList, "task_task");
        if (!CollectionUtils.isEmpty(taskObjs)) {
            for (DynamicObject task : taskObjs) {
                String billnumber = task.getString("billnumber");
                if (FORM_DHC_INQUIRYBILL.equals(billnumber)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，不能处理，请重新选择。",
                                    "MytaskListPlugin_63", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // isembed is cached per task for noPassAction, which uses it to pick the old path
                // (embedded bills) or the new approve service path.
                boolean isEmbed = task.getBoolean("billtype.isembed");
                this.getView().getPageCache().put("isembed", String.valueOf(isEmbed));
            }

        }
        // If decision items are configured for bd_nopass, the decision dialog opens first and
        // leads on to the withdrawal dialog. Otherwise the withdrawal dialog opens directly.
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(operationKey, idList);
        if (relationList != null && 0 != relationList.size()) {
            openDecisionItemDialog(this.getView(), operationKey, idList, null, null, null, null);
        } else {
            // 如果配置的审批项没有配置审批不通过，则走重新提交界面
            openWithDrawalDialog(this.getView(), operationKey, idList, null, null, null, null, null);
        }
    }
	/**
	 * 不通过<br/>
	 */
	private void noPassAction(Map<String,Object> params) {
		// Handles the close of the opinion dialog opened by openOpinionsAndInnerMsg4Repulse. The
		// map carries the text fields, task ids, decision item ids, withdrawal ids and the pressed
		// button key.
		String opinion = params.get("opinion")==null ? null : params.get("opinion").toString();
		String innermsg = params.get("innermsg")==null ? null : params.get("innermsg").toString();
		String btnKey = params.get("btnkey")==null ? null : params.get("btnkey").toString();
		List<Long> taskids =  (List<Long>) params.get("taskids");
		List<Object> decisionitemids = (List<Object>) params.get("decisionitemids");
		String nodeItemId = (String) params.get("nodeItemId"); //当前操作按钮对应的审批子项标识
		// Cached for getTaskAndApprevalExt and getTaskAndApprevalNew, which read nodeItemId from
		// the page cache instead of receiving it as a parameter.
		this.getView().getPageCache().put("nodeItemId", nodeItemId);
		//退回原因
		List<Object> withDrawalIds =  (List<Object>) params.get("withdrawalids");
		// 获取选择的单据taskid
		List<Long> pkIds = getSelectedRowIds();
		// Both texts must be non-null; empty strings pass. A null value shows the opinion prompt
		// and ends the action.
		if((opinion!=null) && (innermsg!=null)) {
			// Each selected task's source bill must still exist. The missing bills' numbers are
			// joined with commas into the error, for example "B001,B002".
			List<String> notExistList = getNotExistsTaskData(pkIds);
			if(!CollectionUtils.isEmpty(notExistList)) {
				String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
				String noExistsTaskMsg = ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
						"MytaskListPlugin_59", "ssc-task-formplugin",new Object[]{join});
				getView().showErrorNotification(noExistsTaskMsg);
				return;
			}
			// btnup goes back to the withdrawal dialog with the entered opinion, message and
			// reasons, so the user can change them before submitting.
			if("btnup".equalsIgnoreCase(btnKey)) {
				this.openWithDrawalDialog(this.getView(), "bd_nopass", taskids, decisionitemids, withDrawalIds, opinion, innermsg, nodeItemId);
				return;
			}
			if(taskids==null||taskids.size()==0){
				return;
			}

			String withdrawal = ""; // 退回原因，需要通知提单人
			// Reason names are joined with ";" into one string that is passed to the approve call;
			// for example the names "A" and "B" become "A;B". When no reason is found, the string
			// stays empty.
			DynamicObjectCollection rejectInfos = QueryServiceHelper.query("task_withdrawal", "id,name", new QFilter[]{new QFilter("id", "in", withDrawalIds)});
			if (rejectInfos != null && rejectInfos.size() > 0) { //退回原因可能为空
				withdrawal = String.join(";", rejectInfos.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
			}

			String isEmbed = this.getView().getPageCache().get("isembed");
			// Embedded bills use the old approve path, which also handles rescan for repulse_both.
			// Other bills go through getTaskAndApprevalNew.
			if(StringUtils.isNotEmpty(isEmbed)&&Boolean.parseBoolean(isEmbed)) {  //内嵌单据按照旧的方式处理
				getTaskAndApprevalOld(opinion, innermsg, taskids, decisionitemids, withdrawal, withDrawalIds, pkIds);

			}else {//标准单据按照标准方式进行处理
				int totalSuccessCount = getTaskAndApprevalNew("bd_nopass", pkIds, opinion, innermsg, decisionitemids, withdrawal, withDrawalIds, this.getView());
				// The success tip shows only when every selected task succeeded;
				// getTaskAndApprevalNew stops at the first failure and returns the count reached
				// so far.
				if (!CollectionUtils.isEmpty(pkIds) && totalSuccessCount == pkIds.size()) {
					///提示操作成功
					String msg0 = ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "ssc-task-formplugin");
					getView().showSuccessNotification(msg0);
				}
				this.refreshBillListAp(true);
			}
		}else {
			String noteMsg =ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin");
			this.getView().showTipNotification(noteMsg);
		}
	}

	private void getTaskAndApprevalOld(String opinion, String innermsg, List<Long> taskids, List<Object> decisionitemids, String withdrawal, List<Object> withDrawalIds, List<Long> pkIds) {
		IFormView view = getView();
		DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskids, "task_task");
        String billnumber = null;
		String billNo = null;
		Long billid = 0L;
		// Tasks whose billid is not numeric are skipped. The first task whose voucher check fails
		// ends the whole rejection before any state changes.
		for (DynamicObject task : taskVoucherInfos) {
			if (!StringUtils.isNumeric(task.getString("billid")))
				continue;
			billid = task.getLong("billid");
			billnumber = task.getString("billnumber");
			billNo = task.getString("billNo");
			if (!VoucherUtil.voucherVerifyByReturn(billnumber, billid, view, null, billNo)) {
				return;
			}
		}

		// 检查重扫操作
		String action = getPageCache().get("action");
		// Only the repulse_both action triggers the image rescan. checkTaskState("5") must run
		// first, because it caches taskid, which checkRescan's helpers insertStateChange and
		// updateTaskMsg read.
		if ("repulse_both".equals(action)) {
			if (!this.checkTaskState("5")) {
				return;
			}

			try {
				// Any exception from the rescan is logged and shown, and the rejection stops
				// before reasons are saved or the approval runs.
				this.checkRescan(opinion, innermsg, withdrawal);
			} catch (Exception exception) {
				log.error("退扫通知出错：" + exception.getMessage(), exception);
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin"), exception.getMessage()));
				return;
			}
		}
		// Reasons are saved against the first task only; noPassAction has already returned when
		// taskids was empty. withDrawalIds must be non-null because saveUnPassResion calls size on
		// it.
		saveUnPassResion(withDrawalIds, taskids.get(0)); // 保存不通过原因
		// 参与决策活动
		if(decisionitemids!=null && decisionitemids.size()!=0) {
			this.getTaskAndApprevalExt("bd_nopass",opinion, innermsg, taskids, decisionitemids, withDrawalIds, this.getView(), false);
			return;
		}
		this.getTaskAndAppreval("bd_nopass", pkIds, opinion, innermsg, withDrawalIds, this.getView(), false);
	}

	private void pass() {
		IFormView view = getView();
		Long billtypeid = 0L;
		Long tasktypeid = 0L;
		String billnumber = "";
		String billid = "";
		BillList billlistap = this.<BillList> getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		// Clearing action means a previous rejection's key cannot leak into the decisionitem
		// values chosen by the approve paths.
		this.getPageCache().put("action", null);

		// 未对跨单据类型做数据处理，直接提示并return
		if (checkTaskState(selectedRows, "pass")) {
			List<Long> taskIdList = new ArrayList<>(10); // 存储taskId的集合
			Object[] ids = selectedRows.getPrimaryKeyValues();
			for (Object item : ids) {
				// The primary keys are cast to Long, so the list must hold Long keys.
				taskIdList.add((Long) item);
			}
			// All selected tasks must share one bill type and one task type, because the later
			// steps are configured per type.
			if (!TaskApprevalPluginUtil.beforeApprovalValidateBillType(taskIdList)) {
				getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同类型的业务单据,请选择同一类型的业务单据数据。", "MytaskListPlugin_7", "ssc-task-formplugin"));
				return;
			}
			if (!TaskApprevalPluginUtil.beforeApprovalValidateTaskType(taskIdList)) {
				getView().showTipNotification(ResManager.loadKDString("请选择相同任务类型的任务。", "MytaskListPlugin_8", "ssc-task-formplugin"));
				return;
			}

			DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(taskIdList, "task_task");
			boolean isEmbedFlag = false;

			// The loop checks each task; only the last task's bill type, task type, number and id
			// remain in the variables afterwards.
			if (taskObjs != null && taskObjs.size() > 0) {
				for (DynamicObject task : taskObjs) {
					billtypeid = task.getLong("billtype");
					tasktypeid = task.getLong("tasktypeid");
					billnumber = task.getString("billnumber");
					billid = task.getString("billid");

					if ("dhc_inquirybill".equals(billnumber)) {
						getView().showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，不能处理，请重新选择。", "MytaskListPlugin_63", "ssc-task-formplugin"));
						return;
					}
					// A non-numeric billid skips that task's voucher checks, which need
					// Long.parseLong.
					if (!StringUtils.isNumeric(billid))
						continue;

					boolean isEmbed = task.getBoolean("billtype.isembed");

					// Embedded bills get a blocking voucher check: a failure stops the pass. Other
					// bills only get a warning tip and processing continues.
					if(isEmbed) {  //内嵌单据类型处理方式
						if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, null)) {
							return;
						}
					}else {  //自定义单据和自定义任务类型的处理方式
						//弱校验，只给出提示，不影响后续的处理
						String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid));
						if (StringUtils.isNotEmpty(voucherMsg)) {
							getView().showTipNotification(String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"), voucherMsg));
						}
					}

					// isembed is cached from the first task that reached this point; passAction
					// reads it to choose the old or the new approve path.
					if(!isEmbedFlag) {   //暂存单据是否为内嵌
						this.getView().getPageCache().put("isembed", String.valueOf(isEmbed));
						isEmbedFlag = true;
					}
				}
			}
			//校验抽检环节，不满足时不允许审批
            if (!ArtiCheckPointUtil.isArtiCheckPointSelectedOfList(getView(), taskIdList)) {
                return;
            }
			// Opens the opinion dialog; its action_pass close callback leads to passAction.
			openOpinionsAndInnerMsg4Pass();
		}
	}
	/**
	 * Handles the close of the pass opinion dialog; the selection is read again from the list
	 * here.
	 */
	private void passAction(Map<String,Object> params) {
		String opinion = params.get("opinion")==null ? null : params.get("opinion").toString();
		String innermsg = params.get("innermsg")==null ? null : params.get("innermsg").toString();
		List<Long> taskids =  (List<Long>) params.get("taskids");
		List<Long> pkIds = getSelectedRowIds();
		if((opinion!=null) && (innermsg!=null)) {
			List<String> notExistList = getNotExistsTaskData(pkIds);
			if(!CollectionUtils.isEmpty(notExistList)) {
				String join = kd.bos.dataentity.utils.StringUtils.join(notExistList.toArray(), ",");
				String noExistsTaskMsg = ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
						"MytaskListPlugin_59", "ssc-task-formplugin",new Object[]{join});
				getView().showErrorNotification(noExistsTaskMsg);
				return;
			}

			// The selection can change while the dialog is open, so emptiness is checked again
			// here.
			if(pkIds.isEmpty()) {
				String noteMsg = ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin");
				this.getView().showTipNotification(noteMsg);
				return;
			}

			String isEmbed = this.getView().getPageCache().get("isembed");
			// BATCHCOUNT is 20. A selection of 20 or more (or 20 or more dialog task ids) opens
			// the batch progress form; for example 19 rows are approved inline and 20 go to the
			// batch form.
			if(isBatchProcessing(pkIds, taskids)){
				batchProcessing("bar_pass", opinion, innermsg, pkIds, taskids, null, null, isEmbed);
				return;
			}

			// The old path refreshes after each task; the new path refreshes once after the loop.
			if(StringUtils.isNotEmpty(isEmbed)&&Boolean.parseBoolean(isEmbed)) {//内嵌单据按照旧的方式处理
				this.getTaskAndAppreval("bar_pass",pkIds, opinion, innermsg, null, this.getView(), false);
			}else {//标准单据按照标准方式进行处理
				int totalSuccessCount = getTaskAndApprevalNew("bar_pass", pkIds, opinion, innermsg, null, null, null, this.getView());
				if (!CollectionUtils.isEmpty(pkIds) && totalSuccessCount == pkIds.size()) {
					///提示操作成功
					String msg0 = ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "ssc-task-formplugin");
					getView().showSuccessNotification(msg0);
				}
				this.refreshBillListAp(true);
			}
		}else {
			String noteMsg = ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin");
			this.getView().showTipNotification(noteMsg);
		}
	}

	private List<String> getNotExistsTaskData(List<Long> taskIds) {
		// Only tasks found in task_task are checked, so ids no longer in that entity never show up
		// in the result.
		QFilter filter = new QFilter("id", "in", taskIds);
		String selector = "id,billtype,billid,pooltype,billnumber";
		DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
		// buildTypeMap loads every task_taskbill row on each call, mapping a bill type id to the
		// number of its bound bill entity.
		Map<Long, String> billTypeMap = buildTypeMap();
		List<String> notExistList = new ArrayList<>(20);
		for (DynamicObject dyo : taskList) {
			// 单据类型
			String metaNum = billTypeMap.get(dyo.getLong("billtype.id"));
			Object billId = null;
			// A numeric billid is compared as a Long and anything else as a String, so the id
			// filter matches the key type of the source bill entity.
			if(StringUtils.isNumeric(dyo.getString("billid"))) {
				billId = dyo.getLong("billid");
			}else {
				billId = dyo.getString("billid");
			}
			QFilter idFilters = new QFilter("id","=", billId);
			// exists runs against the bound bill entity; a task whose source bill is gone
			// contributes its billnumber to the result.
			boolean exists = QueryServiceHelper.exists(metaNum, new QFilter[] {idFilters});
			if(!exists) {
				notExistList.add(dyo.getString("billnumber"));
			}
		}
		return notExistList;
	}
	private boolean checkTaskState(ListSelectedRowCollection selectedRows ,String operationKey) {

		// state is the value cached from the filter panel. Filtering the list to passed or
		// not-passed tasks blocks both pass and rejection.
		String state = getPageCache().get("state");
		String entityName = this.getTaskEntityFromCache();
		//检测选中行数
		if (selectedRows.size() == 0) {
			// An empty selection fails first, before any query.
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
			return false;
		}
		//已审批状态任务不再执行
		if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state) || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
			getView().showTipNotification(ResManager.loadKDString("“已完成”的任务，无需审批。","MytaskListPlugin_2", "ssc-task-formplugin"));
			return false;
		}

		Object[] ids =  selectedRows.getPrimaryKeyValues(); //获取当前页面选中行集合
		// Quality check tasks are rejected as a group: one quality task in the selection fails the
		// whole check.
		if(QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)){
			getView().showTipNotification(ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin"));
			return false;
		}

		// imageDisplayCtrl only chooses the tip text; the allowed states do not change with it.
		boolean displayImage = imageDisplayCtrl();
		for(int m =0; m<selectedRows.size();m++){//链表中检测需要的所有任务
			Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue()+"");
			// Each selected task is queried again, so the state check uses stored data rather than
			// what the grid shows.
			DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id,false);
			for (int i = 0; i < col.size(); i++) {
				String tempState = col.get(i).getString("state");

				//退回和重扫必须待处理、退扫或影像重传状态才能进行操作
				if("repulse".equals(operationKey) || "repulse_both".equals(operationKey)) {
					//待处理,退扫,影像重传
					if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.RESCAN.getValue().equals(tempState)
							&& !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
						if (displayImage) {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”、“退回重扫”、“影像重传”状态的任务才能进行“不通过”操作。", "MytaskListPlugin_81", "ssc-task-formplugin"));
						} else {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才能进行“不通过”操作。", "MytaskListPlugin_82", "ssc-task-formplugin"));
						}
						return false;
					}
				}else if("pass".equals(operationKey)){
					if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
						if (displayImage) {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”和“影像重传”状态的任务才能进行“通过”操作。", "MytaskListPlugin_4", "ssc-task-formplugin"));
						} else {
							getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才能进行“通过”操作。", "MytaskListPlugin_78", "ssc-task-formplugin"));
						}
						return false;
					}
				}

				// A task missing billid, billtype or tasktypeid fails, since the approve paths
				// read all three.
				if(col.get(i).get("billid") == null || col.get(i).get("billtype") == null ||col.get(i).get("tasktypeid") == null) {
					getView().showTipNotification(ResManager.loadKDString("此任务数据有误。","MytaskListPlugin_5", "ssc-task-formplugin"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 *  打开弹出框填写审批意见<br/>
	 *  通过打开普通表框
	 */
	private void openOpinionsAndInnerMsg4Pass() {
		BillList billlistap = this.<BillList> getControl("billlistap");
		// Only the focused row's id is sent to the dialog, while passAction works on the full
		// selection.
		ListSelectedRow selectedRowInfo = billlistap.getCurrentSelectedRowInfo(); //获取当前行信息
		long  taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));

		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_taskapprevalmessage");
		parameEdit.setCustomParam("taskids", Collections.singletonList(taskId));
		// ispass 0 tells the shared message form that this is a pass; the rejection dialog sends
		// 1.
		parameEdit.setCustomParam("ispass", 0);
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_pass");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}

	/**
	 * 打开审批意见及内部消息界面（驳回）
	 */
	private void openOpinionsAndInnerMsg4Repulse(String key, List<Object> decisionItemIds, List<Long> taskids,
			List<Object> withDrawalIds, String opinion, String innermsg, String nodeItemId) {
		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_taskapprevalmessage");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		parameEdit.setCloseCallBack(closeCallBack);
		// Null lists are replaced with empty ones, so the message form always receives list
		// params.
		if (decisionItemIds == null) {
			decisionItemIds = new ArrayList<>();
		}
		if (taskids == null) {
			taskids = new ArrayList<>();
		}
		if (withDrawalIds == null) {
			withDrawalIds = new ArrayList<>();
		}
		parameEdit.setCustomParam("decisionitemids", decisionItemIds);
		parameEdit.setCustomParam("nodeItemId", nodeItemId);
		parameEdit.setCustomParam("taskids", taskids);
		parameEdit.setCustomParam("withdrawalids", withDrawalIds);
		parameEdit.setCustomParam("opinion", opinion);
		parameEdit.setCustomParam("innermsg", innermsg);
		// The key is also the callback id. With "bd_nopass" the closed dialog is routed to
		// noPassAction.
		parameEdit.setCustomParam("key", key);
		parameEdit.setCustomParam("ispass", 1);
		this.getView().showForm(parameEdit);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// super runs before the skip check, so skipped forms still get the base handling.
		super.itemClick(evt);

		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}

		// Every item here, including refresh, runs only when sscid.id is cached.
		String sscId = this.getPageCache().get("sscid.id");
		if (StringUtils.isNotEmpty(sscId)) {
			String key = evt.getItemKey();
			switch (key) {
			case "mytask_viewflowchart":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.viewFlowchart();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看流程图”的权限。",
							"MytaskListPlugin_54", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_viewphotocheck":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.viewPhoto();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看影像”的权限。",
							"MytaskListPlugin_53", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_qingviewlist":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.qingView();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“轻分析”的权限。",
							"MytaskListPlugin_55", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_statetracker":
				if (this.permission(key, Long.parseLong(sscId))) {
					this.stateTracker();
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“状态跟踪”的权限。",
							"MytaskListPlugin_56", "ssc-task-formplugin", new Object[0]));
				}
				break;

			case "mytask_exportexcel":
				if (this.permission(key, Long.parseLong(sscId))) {
					// Export is started as a platform operation rather than handled by this
					// plugin.
					this.getView().invokeOperation("exportlistbyselectfields");
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“导出”的权限。",
							"MytaskListPlugin_57", "ssc-task-formplugin", new Object[0]));
				}
				break;

			// Refresh and the circulation items have no permission check.
			case "refresh":
				this.refreshBillListAp(true);
				break;

			case "checkvoucherbtn":
				if (this.permission(key, Long.parseLong(sscId))) {
					VoucherUtil.checkVoucher(this.getView());
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。",
							"MytaskListPlugin_62", "ssc-task-formplugin", new Object[0]));
				}
				break;
			case "btncirculation":
				circulate();
				break;
			case "circulatelog":
				circulatelog();
				break;
			default:
				break;
			}
		}
	}
	
	private void circulate() {
		String entityName = getTaskEntityFromCache();
		// Selected primary keys are cast to Long; exactly one row is required below.
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		List<Long> taskIds = new ArrayList<>();
		for (ListSelectedRow selectedRow : selectedRows) {
			taskIds.add((Long)selectedRow.getPrimaryKeyValue());
		}
		if (taskIds.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}
		// CirculateUtil returns canCirculate, msg and wfTaskId. When canCirculate is false, msg is
		// shown and nothing opens.
		Map<String, Object> result = CirculateUtil.checkTaskAndCirculateParam(taskIds.get(0),entityName);
		if(!(boolean) result.get("canCirculate")){
			this.getView().showTipNotification((String)result.get("msg"));
			return;
		}
		// The workflow task id, not the list task id, is passed to the circulation form.
		Long wfTaskId = (Long) result.get("wfTaskId");
		// 展示传阅界面
		showCirculationPage(wfTaskId);
	}
	 
	/**
	 * 展示传阅界面
	 */
	private void showCirculationPage(Long assignId) {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", assignId);

        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4",
                "ssc-task-formplugin", new Object[0]));
        para.setCustomParams(customParams);
        // The circulation form returns the number of recipients, which closedCallBack inserts into
        // its success message.
        CloseCallBack sortCallBack = new CloseCallBack(this, "showCirculationPage");
        para.setCloseCallBack(sortCallBack);
        this.getView().showForm(para);
    }
	
	
	private void circulatelog() {

		String entityName = getTaskEntityFromCache();

		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

		List<Long> taskIds = new ArrayList<>(8);

		for (ListSelectedRow selectedRow : selectedRows) {
			taskIds.add((Long) selectedRow.getPrimaryKeyValue());
		}

		if (taskIds.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		Object[] ids = selectedRows.getPrimaryKeyValues();
		// Circulation logs are only shown for audit tasks, so a quality task in the selection
		// stops here.
		if(QualityCheckSchemeUtil.isQualityCheckTask(ids,entityName)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择审单任务查询“传阅记录”。", "TaskCirculationPlugin_8",
					"ssc-task-formplugin", new Object[0]));
			return;
		}
	
		// The size check above already guarantees one id, so this block always runs.
		if (!taskIds.isEmpty()) {
			QFilter qFilter = new QFilter("id", "=", taskIds.get(0));
			DynamicObject dynamicObject;
			// The assign id is read from the entity of the current pool: task_task for open tasks,
			// task_taskhistory otherwise.
			if (entityName.equals("task_task")) {
				dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[] { qFilter });
			} else {
				dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[] { qFilter });
			}
			Long assignId = 0L;
			String assignIdStr = dynamicObject.getString("assignid");
			// A null or non-numeric assign id is logged and left at 0. The log form then opens
			// without a taskid param.
			try {
				assignId = Long.valueOf(assignIdStr);
			} catch (Exception e) {
				log.warn("错误的assignId：" + assignIdStr);
			}
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setFormId("task_taskcirculationlog");
			if (!(assignId == 0L)) {
				para.setCustomParam("taskid", assignId);
			}
			para.setCaption(ResManager.loadKDString("传阅记录", "MytaskListPlugin_77", "ssc-task-formplugin", new Object[0]));
			this.getView().showForm(para);

		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String formId = this.getView().getFormShowParameter().getFormId();
		if (this.needSkipPages.contains(formId)) {
			return;
		}

		// These handlers run only after the platform operation succeeded; a null or failed result
		// stops them.
		if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
			return;
		}

		switch (e.getOperateKey()) {
		case "viewphoto":
			this.viewPhoto();
			break;
		case "rescan":
			reScan();
			break;
		case "cancelrescan":
			cancelReScan();
			break;
		case "pass":
			this.pass();
			break;
		case "repulse":
		// Both rejection keys share noPass, which stores the key in the cache for the later steps.
		case "repulse_both":
			this.noPass(e.getOperateKey());
			break;
		case "pause":
			this.pauseOp();
			break;
		case "cancelpause":
			this.cancelPauseOp();
			// Cancel pause refreshes at once, while pause waits for its reason dialog and
			// refreshes in pauseActionNew.
			this.refreshBillListAp(true);
			break;
		case "modifypriority":
			this.modifyTaskPriorityOp();
			break;
		case "ask":
			this.askTaskOp();
			break;
		case "askqualitytask":
			this.askQualityTaskOp();
			break;
		default:
			break;
		}
	}

	private void viewPhoto() {
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();

		// A true result from showTips ends the method; the helper shows the message itself.
		if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
			return;
		}

		Long selectedRowId = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + "");
		DynamicObjectCollection selectedRowData = null;
		// Completed-pool tasks are read from history data, and the others from the live task list.
		if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
			selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, true);
		} else {
			selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
		}
		String imageNumber = selectedRowData.get(0).getString("imagenumber");
		String billid = selectedRowData.get(0).getString("billid");
		String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
		String pooltype = selectedRowData.get(0).getString("pooltype");
		String state = selectedRowData.get(0).getString("state");
		String qualitysamplelibrary = selectedRowData.get(0).getString("qualitysamplelibrary");

		// Images are editable only for processing-pool tasks in TO_BE_AUDIT or REUPLOAD_IMAGE
		// state that are not quality samples (qualitysamplelibrary null or "0"). isEdit is "1" in
		// that case and "0" otherwise.
		boolean condition = StringUtils.isNotEmpty(pooltype) && StringUtils.isNotEmpty(state)
				&& pooltype.equals(TaskPoolTypeEnum.PROCESSING.getValue())
				&& (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
						|| state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))
				&& (qualitysamplelibrary == null || qualitysamplelibrary.equals("0"));

		String isEdit;
		isEdit = condition ? "1" : "0";
		SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(), isEdit);
	}

	private void viewFlowchart() {
		ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		if (selectedRows.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "MytaskListPlugin_12",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		// The key is cast to Long before unboxing, so the grid must hold Long keys.
		long id = ((Long) selectedRows.get(0).getPrimaryKeyValue()).longValue();

		DynamicObjectCollection col = null;
		if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
			col = TaskQueryServiceHelper.getDataMyTasklist(id, true);
		} else {
			col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
		}

		// Embedded bills get the flowchart URL from their ERP facade; other bills use the workflow
		// viewers.
		boolean isEmbed = col.get(0).getBoolean("billtype.isembed");

		if (isEmbed) {
			this.openEmbBillFlowChart(col);
		} else {
			this.openNoEmbBillFlowChart(col);
		}
	}

	private void doQuaTaskMsgAction(String msg) {
		// The quality page's return string picks one of five success messages, each shown for 5000
		// ms. Unknown strings show nothing, but the list is refreshed either way.
		if ("submit".equals(msg)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MytaskListPlugin_30",
					"ssc-task-formplugin", new Object[0]), Integer.valueOf(5000));
		} else if ("haschecked".equals(msg)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("任务已发送给整改人进行整改。", "MytaskListPlugin_31", "ssc-task-formplugin", new Object[0]),
					Integer.valueOf(5000));
		} else if ("hasreturnorignalperson".equals(msg)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("任务已发送给质检员进行复核。", "MytaskListPlugin_32", "ssc-task-formplugin", new Object[0]),
					Integer.valueOf(5000));
		} else if ("returncheck".equals(msg)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("任务已退回给整改人进行再次整改。", "MytaskListPlugin_33", "ssc-task-formplugin",
							new Object[0]),
					Integer.valueOf(5000));
		} else if ("hasreviewd".equals(msg)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("任务已完成质检。", "MytaskListPlugin_34",
					"ssc-task-formplugin", new Object[0]), Integer.valueOf(5000));
		}
		this.refreshBillListAp(true);
	}

	private void openEmbBillFlowChart(DynamicObjectCollection col) {
		String url = getEmbWFCharUrl(col);

		// An empty URL from the facade shows an error instead of opening a blank page.
		if (StringUtils.isEmpty(url)) {
			this.getView().showErrorNotification(ResManager.loadKDString("嵌入单据的“流程图url”为空。", "MytaskListPlugin_72",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		this.getView().openUrl(url);
	}

	private String getEmbWFCharUrl(DynamicObjectCollection col) {

		Long taskId = col.get(0).getLong("id");

		String pooltype = col.get(0).getString("pooltype");

		boolean isHis = false;
		// The history flag is set when the task's pool type equals the completed pool value,
		// ignoring case.
		if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
			isHis = true;
		}

		String erpNumber = col.get(0).getString("billtype.externalerp.number");

		// The facade is chosen by the bill type's external ERP number.
		TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
		log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl taskID:" + taskId + ";isHis:" + isHis);

		String url = taskFacade.getEmbedWFUrl(taskId, isHis);

		log.info("kd.ssc.task.formplugin.MytaskListPlugin.getEmbWFCharUrl end");

		return url;
	}

	private void openNoEmbBillFlowChart(DynamicObjectCollection col) {
		String billid = (String) col.get(0).get("billid");
		// billid is cast to String and billtype to Long, so the query must return those types.
		long billtypeid = ((Long) col.get(0).get("billtype")).longValue();
		// The ERP number decides the viewer: the literal matched here uses ViewFlowchartUtil, and
		// every other number uses WorkflowServiceHelper with this page's id.
		if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
			ViewFlowchartUtil.viewFlowchart(log, this.getView(), billid);
		} else {
			WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billid);
		}
	}

	private void askTaskOp() {
		FormShowParameter parameEdit = new FormShowParameter();
		String sscIDStr = this.getPageCache().get("sscid.id");
		// Without a cached sscid.id, the fetch form cannot be scoped, so a confirm box is shown
		// instead.
		if (sscIDStr == null) {
			this.getView()
					.showConfirm(ResManager.loadKDString("未维护共享中心，无法获取任务。", "MytaskListPlugin_13",
							"ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
			return;
		}
		parameEdit.setFormId("task_taskask");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("sscid.id", sscIDStr);
		// isQuality "false" marks audit task fetching; askQualityTaskOp opens the same form with
		// "true", and both return through action_asktask.
		parameEdit.setCustomParam("isQuality", "false");
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_asktask");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}

	private void askQualityTaskOp() {
		FormShowParameter parameEdit = new FormShowParameter();
		String sscIDStr = this.getPageCache().get("sscid.id");
		if (sscIDStr == null) {
			this.getView()
					.showConfirm(ResManager.loadKDString("未维护共享中心，无法获取任务。", "MytaskListPlugin_13",
							"ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
			return;
		}
		parameEdit.setFormId("task_taskask");
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("sscid.id", sscIDStr);
		parameEdit.setCustomParam("isQuality", "true");
		CloseCallBack closeCallBack = new CloseCallBack(this, "action_asktask");
		parameEdit.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameEdit);
	}

	private static final String KEY_TASK_ID = "taskid";

	private void askTaskAction(Map<String, StringBuffer> dataMap) {
		// The keys are checked in the order success, parent, local, and only the first one present
		// is shown. The operation log is written whenever a map came back, even when none of those
		// keys is present.
		if (dataMap != null) {
			if (dataMap.containsKey("success")) {
				StringBuffer successRsMap = dataMap.get("success");
				this.getView().showSuccessNotification(successRsMap.toString(), 3000);
			} else if (dataMap.containsKey("parent")) {
				StringBuffer sucessMsg = dataMap.get("parent");
				this.getView().showTipNotification(sucessMsg.toString(), 3000);
			} else if (dataMap.containsKey("local")) {
				StringBuffer local = dataMap.get("local");
				this.getView().showTipNotification(local.toString(), 3000);
			}
			MultiLangEnumBridge opName = new MultiLangEnumBridge("获取任务", "MytaskListPlugin_71", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("获取任务操作。", "MytaskListPlugin_70", "ssc-task-formplugin");
			OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null, "task_task", "askTask", opName, opDes);
			LogServiceHelper.addLog(opLogAppInfo);
		}
		// The list is refreshed even when the fetch form returned nothing.
		this.refreshBillListAp(true);
	}

	/**
	 * 状态追踪
	 */
	private void stateTracker() {
		String entityName = this.getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return;
		}
		//选中行的id集合
		Set<Long> taskIds = new HashSet<>(8);
		for (ListSelectedRow selectedRow : selectedRows) {
			taskIds.add((Long)selectedRow.getPrimaryKeyValue());
		}

		if (taskIds.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "MytaskListPlugin_12", "ssc-task-formplugin", new Object[0]));
			return;
		}

		if (QualityCheckSchemeUtil.isQualityCheckTask(taskIds.toArray(), entityName)) {
			this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含\u201c质检任务\u201d，请选择非“质检任务”进行处理。", "MytaskListPlugin_3",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		List<Long> taskidList = new ArrayList<>(taskIds);

		FormShowParameter parameterEdit = new FormShowParameter();
		parameterEdit.setFormId("task_statechangeshow");
		// The single id is sent as a list under the taskdis param, with the pool type and a marker
		// naming this page as the caller.
		parameterEdit.setCustomParam("taskdis", taskidList);
		//当前任务池标识
		parameterEdit.setCustomParam("state_trace_pooltype", this.getPageCache().get("pooltype"));
		parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_mytask");
		parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameterEdit);
	}

	/**
	 * 退回重扫按钮。[打开退回重扫页面]
	 */
	private void reScan() {
		String entityName = this.getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
		//校验选中行
		if (SscImageServiceUtil.showTips(selectedRows, getView())) {
			return;
		}

		Object[] ids = selectedRows.getPrimaryKeyValues();
		if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
			this.getView().showTipNotification(ResManager.loadKDString("选择的任务中包含\u201c质检任务\u201d，请选择非“质检任务”进行处理。", "MytaskListPlugin_3",
					"ssc-task-formplugin", new Object[0]));
			return;
		}
		// checkTaskState("5") accepts only TO_BE_AUDIT or REUPLOAD_IMAGE tasks and caches taskid,
		// which openRescanDialog and the later state updates read.
		if (checkTaskState("5")) {
			long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
			DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
			String billid = (String)col.get(0).get("billid");
			String imageEntityName = "billimagemaintain";
			String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
			QFilter qFilter = new QFilter("billid", "=", billid);
			DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[] {
					qFilter });
			String imageNumber = null;
			// A bill without an image record leaves the number null and gets the upload tip.
			if (image != null) {
				imageNumber = image.get("imagenumber").toString();
			}
			if (StringUtils.isEmpty(imageNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10",
						"ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
                // Only imagestate "2" or "4" opens the reason dialog; any other state shows the
                // same no-image tip.
                if (imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4")) {
                    this.openRescanDialog();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10",
                            "ssc-task-formplugin", new Object[0]));
                }

			} catch (Exception e) {
				// Any exception from the image lookup is logged and shown as an error, and no
				// dialog opens.
				log.error("退扫更新表出错：" + e.getMessage(), e);
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("退扫更新表出错：%s。", "MytaskListPlugin_16",
								"ssc-task-formplugin", new Object[0]), new Object[] { e.getMessage() }));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void reScanAction(Map<String, Object> dataMap) {
		List<Long> rescanids = (List<Long>)dataMap.get("rescanids");
		RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
		// The chosen reason ids are turned into text that is used both as the rescan reason and as
		// the task's rescan opinion.
		String rescan = rescanSelectorUtil.transformRescan(rescanids);
		List<Long> selectedRowIds = this.getSelectedRowIds();
		// Without a selected row there is nothing to rescan, and the returned reasons are dropped
		// silently.
		if (selectedRowIds.isEmpty()) {
			return;
		}
		Long taskId = selectedRowIds.get(0);
		DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(taskId, false);
		if (CollectionUtils.isEmpty(col)) {
			return;
		}
		String billid = (String)col.get(0).get("billid");
		String imageEntityName = "billimagemaintain";
		String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
		QFilter qFilter = new QFilter("billid", "=", billid);
		DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields,
				new QFilter[] { qFilter });
		String imageNumber = "";

		// A missing image record leaves the number as "", which is still passed to the image
		// service below.
		if (image != null) {
			imageNumber = image.get("imagenumber").toString();
		}
		try {
			log.info("--imagenumber：" + imageNumber + " billid:" + billid);
			// The order is: image service rescan, a state change record for operation "5", the
			// image account update to "3", then the task set to RESCAN with the opinion.
			// insertStateChange and updateTaskMsg read the cached taskid set by checkTaskState.
			SscImageServiceHelper.rescan(imageNumber, billid, rescan);
            insertStateChange(rescan, null, "5");
			SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
			updateTaskMsg(null, rescan, "5");
			// Only a single-row selection also stores the rescan opinion and approveop "4" on the
			// task itself.
			if (selectedRowIds.size() == 1) {
				Long taskid = selectedRowIds.get(0);
				QFilter toDisfilter = new QFilter("id", "in", taskid);
				DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("task_task",
						"pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,unpassreasonid,pendingopinion,rescanopinion,unpassreasondesc,unpassreasondata",
						new QFilter[]{toDisfilter});
				taskObj.set("rescanopinion", rescan);
				taskObj.set("approveop", "4");
				SaveServiceHelper.save(new DynamicObject[] { taskObj });
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功", "MytaskListPlugin_35",
					"ssc-task-formplugin", new Object[0]));
		} catch (Exception exception) {
			log.error("退扫通知出错：" +exception.getMessage()+"\n"+ ExceptionUtil.getStackTrace(exception));
			// Errors are rethrown as KDBizException with the stack trace in the message, so the
			// refresh below does not run in that case.
			throw new KDBizException(String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin", new Object[0]), exception.getMessage()+"\n"+ ExceptionUtil.getStackTrace(exception)));
		}

		this.refreshBillListAp(true);
	}

	/**
	 * 打开退回重扫对话框
	 */
	private void openRescanDialog() {
		IFormView view = this.getView();
		ListShowParameter para = new ListShowParameter();
		para.setFormId("task_approvalrescan");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);

		// The task id comes from the cache written by checkTaskState("5"); it must be present,
		// since Long.valueOf runs on it.
		String taskid = this.getPageCache().get(KEY_TASK_ID);
		//校验任务是否仍然存在
		boolean exists = QueryServiceHelper.exists("task_task", (new QFilter("id", "=", Long.valueOf(taskid))).toArray());
		if(!exists){
			view.showErrorNotification(ResManager.loadKDString("该任务已被审核或重分配，请刷新后重试。", "MytaskListPlugin_64", "ssc-task-formplugin", new Object[0]));
			return;
		}
		List<Long> taskIds = new ArrayList<>(1);
		taskIds.add(Long.valueOf(taskid));
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		//任务对应的单据类型与任务类型列表
		List<Long> billTypeList = (List)billInfo.get("billtype");
		List<Long> taskTypeList = (List)billInfo.get("tasktypeid");
		if (billTypeList != null && billTypeList.size() != 0) {
			if (taskTypeList != null && taskTypeList.size() != 0) {
				long billtype = billTypeList.get(0).longValue();
				long tasktypeid = taskTypeList.get(0).longValue();
				RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
				Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billtype, tasktypeid);
				ListFilterParameter filter = new ListFilterParameter();
				filter.setFilter(new QFilter("id", "in", idSet));
				// The reason list is limited to the ids configured for this bill type and task
				// type, intersected with the base data visible to the task's sscid.
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason",
						billInfo.get("sscid").get(0));
				filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter));
				para.setListFilterParameter(filter);
				para.setCloseCallBack(new CloseCallBack(this, "action_rescanreason"));
				view.showForm(para);
			} else {
				view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。", "TaskApprevalPlugin_54", "ssc-task-formplugin", new Object[0]));
			}
		} else {
			view.showErrorNotification(ResManager.loadKDString("未能打开“退扫原因列表”。错误原因：未查询到此任务的业务单据。", "TaskApprevalPlugin_53", "ssc-task-formplugin", new Object[0]));
		}
	}


	/**
	 * 打开挂起原因选择对话框
	 */
	private void openPendingDialog(List<Long> taskIds) {
		IFormView view = this.getView();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_pendingreasonsel");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);

		BillList  billListAp = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
		// An empty selection stops here, even though the caller has already passed a non-empty
		// taskIds.
		if(selectedRows.size()==0 ){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		// The first task's sscid is used for the whole selection and passed as a string.
		Long sscid = billInfo.get("sscid").get(0);
		para.setCustomParam("sscid", String.valueOf(sscid));
		para.setCloseCallBack(new CloseCallBack(this, "action_repending"));
		view.showForm(para);
	}

	/**
	 * 取消退扫按钮。
	 */
	private void cancelReScan() {
		String entityName = this.getTaskEntityFromCache();
		ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
		//校验选中行
		if (SscImageServiceUtil.showTips(selectedRows, getView())) {
			return;
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("选择的任务中包含\u201c质检任务\u201d，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
			return;
		}

		List<Long> selectedRowIds = new ArrayList<>(10);

		// checkTaskState("20") requires RESCAN state and caches taskid for the state updates
		// below.
		if (checkTaskState("20")) {
			long id = (Long)selectedRows.get(0).getPrimaryKeyValue();
			selectedRowIds.add(id);
			DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
			String billid = (String)col.get(0).get("billid");
			String imageEntityName = "billimagemaintain";
			String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
			QFilter qFilter = new QFilter("billid", "=", billid);
			DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields,
					new QFilter[] { qFilter });
			String imageNumber = "";
			if (image != null) {
				imageNumber = image.get("imagenumber").toString();
			}
			if (StringUtils.isEmpty(imageNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10",
						"ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				log.info("通知--imagenumber：" + imageNumber + "billid:" + billid);
				// The steps mirror reScanAction in reverse: image cancel, state change "20" with
				// an empty message, image account back to "2", task back to TO_BE_AUDIT with an
				// empty message, then approveop "1".
				SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
                insertStateChange("", null, "20");
				SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
				updateTaskMsg(null, "", "20");
				saveApproveop(selectedRowIds);
				this.getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "MytaskListPlugin_18",
						"ssc-task-formplugin", new Object[0]));
			} catch (Exception e) {
				log.error("取消退扫出错：" + e.getMessage(), e);
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("取消退扫出错，错误原因：%s。", "MytaskListPlugin_19",
								"ssc-task-formplugin", new Object[0]), new Object[] { e.getMessage() }));
			}
			this.refreshBillListAp(true);
		}
	}

	/**
	 * 打开轻分析页面
	 */
	private void qingView() {
		FormShowParameter showParameter = new FormShowParameter();
		String pageId = this.getView().getPageId();
		BillList list = (BillList)this.getControl("billlistap");
		//任务池类型
		String poolType = getPageCache().get("pooltype");
		// The entity for the cached pool is worked out before the grid switch below and is passed
		// on as billFormId.
		String entityName = this.getTaskEntityFromCache(poolType);
		// The grid is switched to task_task with the cached pool type, which also rebuilds the
		// columns for that pool.
		swichGridBillFormID("task_task", poolType);
		showParameter.setCustomParam("billFormId", entityName);
		//列表当前的过滤条件
		String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.getFilterParameter().getQFilters(), false);
		IFormView view = this.getView();
		showParameter.setFormId("task_administrateqing");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setCustomParam("qFilter", qFilter);
		showParameter.setCustomParam("pageId", pageId);
		showParameter.setCustomParam("personid", RequestContext.get().getUserId());
		showParameter.setCaption(ResManager.loadKDString("我的任务轻分析", "MytaskListPlugin_20",
				"ssc-task-formplugin", new Object[0]));
		FormShowParameter parent = this.getView().getFormShowParameter();
		// The new tab takes this view's parent page id, not this page's id.
		showParameter.setParentPageId(parent.getParentPageId());
		view.showForm(showParameter);
	}

    /**
     * 类功能描述:暂挂
     */
    private void pauseOp() {
        // 返回的是选中的行对象集合
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        Set<Long> taskList = new HashSet<>(8);
        // 统计所选任务中的质检任务、审核任务及其中状态不符的数量
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskList.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = selectedRowData.get(0);
            // A task counts as a quality task when qualitysamplelibrary is above 0; quality and
            // audit tasks have different pausable states.
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0L;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                        && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    abnormalAuditTask++;
                }
            }
        }
        // The ids come from a HashSet, so their order need not match the grid order.
        List<Long> taskIds = new ArrayList<>(taskList);
        // A mix of quality and audit tasks only shows a tip, because they use different pending
        // dialogs.
        if (hasQualityTask && hasAuditTask) {
            // 审核任务和质检任务不能同时进行暂挂操作
            getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务和质检任务。", "MytaskListPlugin_67",
                    "ssc-task-formplugin", new Object[0]));
        } else if (hasQualityTask) {
            // The quality dialog opens unless every selected quality task is in a state that
            // cannot be paused. For example, with 3 selected and 2 in such a state, it still opens
            // with all 3 ids.
            if (taskIds.size() == abnormalQualityTask) {
                getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改或待复核的质检任务。", "MytaskListPlugin_66",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            openQualityPendingDialog(taskIds);
        } else if (hasAuditTask) {
            // For audit tasks, a single task outside TO_BE_AUDIT or REUPLOAD_IMAGE blocks the
            // whole pause.
            if (abnormalAuditTask > 0) {
                boolean displayImage = imageDisplayCtrl();
                if (displayImage) {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。",
                            "MytaskListPlugin_25", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以暂挂。", "MytaskListPlugin_79",
                            "ssc-task-formplugin", new Object[0]));
                }
                return;
            }
            openPendingDialog(taskIds);
        }
    }

    private void openQualityPendingDialog(List<Long> taskIds) {
        // An empty id list opens nothing.
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = this.getView();
            FormShowParameter para = new FormShowParameter();
            para.setFormId("task_qcpendingreasonsel");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            para.setCloseCallBack(new CloseCallBack(this, "action_qc_repending"));

            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }

    private void pauseActionNew(Map<String, Object> dataMap) {
        // The selection is read again when the dialog closes; the ids given to the dialog are not
        // reused.
        List<Long> selectedRowIds = getSelectedRowIds();
        List<Long> pendingids = (List<Long>) dataMap.get("pendingids");
        String pending = (String) dataMap.get("reason");
        if (!CollectionUtils.isEmpty(selectedRowIds)) {
            for (Long taskId : selectedRowIds) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("taskId", taskId);
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("reason", pending);
                paramMap.put("pendingOpinionList", pendingids);
                paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
                // The pend service is called once per task. The first "false" result shows its
                // message by type and returns: an empty or WARN type gives a tip, ERROR an error,
                // and any other type nothing. Tasks already paused stay paused and the list is not
                // refreshed.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                        "task", "ITaskService", "taskApproveByPend", new Object[]{paramMap});
                String success = (String) resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String) resultMap.get("msg");
                    String msgType = (String) resultMap.get("msgType");
                    if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            // The refresh and success tip happen only when every task succeeded.
            refreshBillListAp(true);
            getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49",
                    "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 取消暂挂
     */
    private void cancelPauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;

        Set<Long> taskIdSet = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskIdSet.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = selectedRowData.get(0);
            // Quality and audit tasks are told apart the same way as in pauseOp.
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0L;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                // An audit task must be in PAUSE state to cancel its pause.
                if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskIdSet);
        if (hasQualityTask && hasAuditTask) {
            // 审核任务和质检任务不能同时进行取消操作
            getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务和质检任务。", "MytaskListPlugin_67",
                    "ssc-task-formplugin", new Object[0]));
        } else if (hasQualityTask) {
            // As with pausing, the quality branch proceeds unless every selected quality task is
            // outside the cancellable states.
            if (taskIds.size() == abnormalQualityTask) {
                getView().showTipNotification(ResManager.loadKDString("请选择“质检暂挂”、“整改暂挂”、“复核暂挂”的质检任务。",
                        "MytaskListPlugin_68", "ssc-task-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
            QualityApprovalPendingHelper.qualityCancelPauseAction(getView(), returnData);
        } else if (hasAuditTask) {
            if (abnormalAuditTask > 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂。", "MytaskListPlugin_27", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The service is called per task and stops at the first failure. afterDoOperation
            // refreshes the list after this method returns.
            for (Long taskId : taskIds) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("taskId", taskId);
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                        "task", "ITaskService", "taskApproveByCancelPend", new Object[]{paramMap});
                String success = (String) resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String) resultMap.get("msg");
                    String msgType = (String) resultMap.get("msgType");
                    if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * Sets approveop to "1" on each given task; cancelReScan uses this after a successful cancel.
     */
    private void saveApproveop(List<Long> selectedRowIds) {
        QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("task_task", "approveop",
                new QFilter[]{toDisfilter});
        for (DynamicObject taskObj : taskObjs) {
            taskObj.set("approveop", "1");
        }
        SaveServiceHelper.save(taskObjs);
    }

    /**
     * 类功能描述:修改任务优先级
     */
    private void modifyTaskPriorityOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 0.判断是否选中了任务为质检任务
        String entityName = getTaskEntityFromCache();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // The first check rejects quality tasks by entity lookup; the loop below checks the same
        // thing per task again.
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            getView().showTipNotification(
                    ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        Set<Long> selectedRowIds = selectedRows.stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + "")).collect(Collectors.toSet());
        // The per-task info maps supply qualitySampleLibrary, state and priority, which are read
        // under those keys.
        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
        Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());

        boolean displayImage = imageDisplayCtrl();
        for (Map<String, Object> map : myTaskListInfo) {
            Long qualitySampleLibrary = (Long) map.get("qualitySampleLibrary");
            if (qualitySampleLibrary != 0L) {
                // 判断选择的任务是否质检任务,包含质检任务则提示不可处理
                getView().showTipNotification(
                        ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // 判断任务状态是否待处理
            String state = (String) map.get("state");
            // Only TO_BE_AUDIT or REUPLOAD_IMAGE tasks can change priority, and the first task in
            // another state stops the whole action.
            if (!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                    && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                if (displayImage) {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以修改优先级。",
                            "MytaskListPlugin_28", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("只有“待处理”状态的任务才可以修改优先级。", "MytaskListPlugin_80", "ssc-task-formplugin", new Object[0]));
                }
                return;
            }
            // The priority values of the selected tasks become the ids the lookup may show, so
            // only those levels that are also enabled appear.
            Long priority = (Long) map.get("priority");
            // 获取选中的工单优先级id
            priorityIdSet.add(priority);
        }
        // 缓存之前选中的审核任务id,备用
        getPageCache().put("selectedTaskInfo", SerializationUtils.toJsonString(selectedRowIds));

        ListShowParameter para = new ListShowParameter();
        // A single-select lookup on task_tasklevel in a fixed 960 by 580 modal.
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        //强制设置弹窗大小，不使用默认配置
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setHasRight(true);
        para.setShowTitle(false);

        para.setCloseCallBack(new CloseCallBack(this, "action_modifypriority"));
        para.setIsolationOrg(false);
        // 添加前端过滤
        ListFilterParameter filter = new ListFilterParameter();
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);
        this.getView().showForm(para);
    }

    /**
     * 修改优先级
     *
     * @param selRowCollection
     */
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        // The lookup is single-select, so the first returned row is the target level.
        ListSelectedRow returnData = selRowCollection.get(0);
        Long targetLevelId = (Long) returnData.getPrimaryKeyValue();
        // 获取批量修改的审核任务id
        Set<Long> pkIdSet = SerializationUtils.fromJsonString(getPageCache().get("selectedTaskInfo"), Set.class);
        Map<String, Object> paramMap = new HashMap<>(8);
        List<Long> taskIdList = new ArrayList<>();
        // With no cached ids, taskIdList is not sent and a count of 0 is passed to the result
        // handler.
        if (!CollectionUtils.isEmpty(pkIdSet)) {
            taskIdList = new ArrayList<>(pkIdSet);
            paramMap.put("taskIdList", taskIdList);
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("targetLevelId", targetLevelId);
        paramMap.put("adjustSource", PriorityDownAdjustEnum.MY_TASK_LIST.getValue());
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskModifyPriority", new Object[]{paramMap});
        // TaskModifyPriority turns the service result and the task count into messages for the
        // user.
        TaskModifyPriority.taskModifyPriorityAction(getView(), resultMap, taskIdList.size());
        // 刷新列表
        refreshBillListAp(true);
    }

    /**
     * 类功能描述：重写双击行事件
     *
     * @param evt 事件参数
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            //跳过指定页面
            return;
        }
        // The default double-click handling is cancelled and replaced by the task approval or
        // quality page.
        evt.setCancel(true);
        showFormApprovalTask();
    }

    /**
     * 过滤F7字段的数据范围
     *
     * @param args 过滤条件
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        // 从缓存获取共享中心id
        String sscIDStr = getPageCache().get("sscid.id");
        // The bill type, task type and sscid lookups are narrowed only when sscid.id is cached.
        if (StringUtils.isNotEmpty(sscIDStr)) {
            if ("billtype.id".equals(name)) {
                args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                // Bill types are restricted to the cached sscid's ssccenter, and the
                // disabled-items checkbox is hidden.
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            } else if ("tasktypeid.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
            } else if ("sscid.id".equals(name) || "sscid.name".equals(name)) {
                // The sscid lookup is limited to the cached list of ids, filtered by app type in
                // filterSscBySscTpe.
                String myTaskListSscStr = getPageCache().get("myTaskListSscStr");
                if (StringUtils.isNotEmpty(myTaskListSscStr)) {
                    ArrayList<String> sscIdList = (ArrayList<String>) SerializationUtils.fromJsonStringToList(myTaskListSscStr, String.class);
                    HashSet<Long> sscIdLong = new HashSet<>(16);
                    filterSscBySscTpe(sscIdList, sscIdLong);
                    qfilters.add(new QFilter("id", "in", sscIdLong));
                }
            }
        }
        // The user group lookup uses the sscid.name values currently chosen in the filter, finds
        // bos_org ids by those names and limits createorg to them. If no org matches, the list is
        // empty.
        if ("usergroup.name".equals(name)) {
            List<Long> gids = new ArrayList<>(16);
            List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
            QFilter nameFilter = new QFilter("name", "in", sscNames);
            DynamicObjectCollection ids = QueryServiceHelper.query("bos_org", "id", new QFilter[]{nameFilter});
            if (ids != null && !ids.isEmpty()) {
                for (DynamicObject obj : ids) {
                    gids.add(obj.getLong("id"));
                }
            }
            qfilters.add(new QFilter("createorg", "in", gids));
        } else if ("orgid.id".equals(name)) {
            List<Long> selectedMainOrgIds = ((IListView) getView()).getSelectedMainOrgIds();
            // The first selected main org is passed on, so at least one main org must be selected.
            OrgF7ViewShowHelper.beforeFilterContainerF7(args, selectedMainOrgIds.get(0));
        }
    }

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
        // Throws and stops the search when a scheme filter on sscid.name uses any compare value
        // other than "110".
        this.extracted(schemelist);
        // Caches sscid.id, pooltype, state and is_pootype_changed before the custom-filter loop
        // below reads them.
        this.cacheClickFilter(args);
        String poolType;
        if (customlist != null) {
            Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
            List<Object> curFieldNames = curFilterField.get("FieldName");
            boolean isRequiredClear = false;
            boolean isRequiredClearState = false;

            // The field the user just changed decides the clearing. Changing sscid.id clears task
            // type and bill type and marks a switch. Changing pooltype clears the state. Changing
            // billtype.id caches the chosen ids.
            if ("sscid.id".equals(curFieldNames.get(0))) {
                isRequiredClear = true;
                this.getPageCache().put("IS_TASKTYPE_SWITCH", "true");
            } else if ("pooltype".equals(curFieldNames.get(0))) {
                isRequiredClearState = true;
            }else if("billtype.id".equals(curFieldNames.get(0))){

                //过滤后缓存选中的单据类型
                List<Object> objList=curFilterField.get("Value");
                // Only non-empty String values are kept and parsed as Long; for example
                // ["12","",5] caches [12]. imageDisplayCtrl reads this list.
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
                        // The state filter is removed when the pool type changed or the task type
                        // switched between quality and audit, since the old state may not exist in
                        // the new pool.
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
            // An empty scheme list returns before the filter rebuild, button update and selection
            // clear below.
            if (schemelist.size() == 0) {
                return;
            }
            // Consumed by setFilter, which adds the cached pool type as an explicit filter on the
            // next load.
            this.getPageCache().put("isSchemeFilter", "true");

            //设置任务或者历史
             poolType = this.getPageCache().get("pooltype");
            // The last pooltype entry in the scheme wins; with none, the cached pool type is used.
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

        // The quality flag picks the filter and button layout. Empty or "0" means the audit
        // layout, anything else the quality layout.
        String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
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
        // Selections are cleared because the grid may now show a different entity.
        list.clearSelection();


    }

    /**
     * 当状态切换到待跟踪时，任务池类型设置为任务池
     */
    private void setPooltypeFilterByState(FilterContainerSearchClickArgs args){
        List<QFilter> paramList = args.getSearchClickEvent().getFilterParameter().getQFilters();
        Optional<QFilter> optional = paramList.stream().filter(p->p.getProperty().equals("state")).findFirst();
        if(!optional.isPresent()){
            return;
        }
        QFilter stateQFil = optional.get();
        // Only a String state value can equal the to-be-tracked value here; a list value does not
        // match.
        if(TaskStateEnum.TO_BE_TRACKED.getValue().equals(stateQFil.getValue())){
            for (QFilter qfil : paramList) {
                if(qfil.getProperty().equals("pooltype")){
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
        // Only the completed pool gets an explicit order (completetime desc); the processing pool
        // keeps the list's default order.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)){
            list.setOrderBy("completetime desc");
        }
    }

    private void disposeForState(List<Object> listFieldName, List<Object> listValue, boolean isRequiredClear) {
        // Field names and values are read with the same index, so the values must line up with the
        // field names.
        int size = listFieldName.size();
        for (int j = 0; j < size; ++j) {
            Object fieldName = listFieldName.get(j);
            // A pool type change switches the grid, unless the cached state is to-be-tracked,
            // which keeps the processing pool.
            if ("pooltype".equals(fieldName)) {
                String state = this.getPageCache().get("state");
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
                    if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(val)) {
                        this.swichGridBillFormID("task_task", TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }
            } else if ("sscid.id".equals(fieldName)) {
                // The chosen sscid is cached right away, because the F7 filters and permission
                // checks read it.
                String key = (String) listValue.get(j);
                this.getPageCache().put("sscid.id", key);
            } else if ("tasktypeid.id".equals(fieldName)) {
                String key = (String) listValue.get(j);
                // The task type decides the quality flag: "1" for a quality check task type and
                // "0" otherwise. IS_TASKTYPE_SWITCH becomes "true" only when an earlier flag
                // existed and differs; for example "0" to "1" is a switch, while the first choice
                // is not.
                String oldVal = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");//页面判断条件1："0":非抽检"1"：抽检；
                String newVal = "1";
                if (TaskTypeUtil.isQualityCheckTaskType(key)) {
                    this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                } else {
                    newVal = "0";
                    this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", newVal);
                }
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
        // Nested conditions are flattened so that values inside compound filters are cached as
        // well.
        paramList = this.splitQFilters(paramList);
        for (QFilter qfilter : paramList) {

            // Placeholder values equal to "EMPTY" are ignored.
            if (qfilter.getValue() != null && kd.bos.dataentity.utils.StringUtils.equals(qfilter.getValue().toString(), "EMPTY")) {
                continue;
            }
            if (qfilter.getProperty().equals("sscid.id")) {
                this.cacheFilterWhenClick("sscid.id", qfilter.getValue() == null ? "" : qfilter.getValue().toString());
            }
            //判断是否切换了任务池或者历史池
            if (qfilter.getProperty().equals("pooltype")) {
                // The change is detected before the new pool type is cached, since
                // cacheIsPoolTypeChanged compares against the old cached value.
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
                        // For a list value, the first element is cached as the state.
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
        // When the search has no state condition, the cached state is removed so later checks do
        // not use a stale value.
        if( ! flag ) {
            this.getPageCache().remove("state");
        }

    }

    /**
     * 是否否切换任务池和历史池    　
     */
    private void cacheIsPoolTypeChanged(String newPoolType) {
        String oldPoolType = this.getPageCache().get("pooltype");
        // The old pool type must be cached, which filterLoginPerson guarantees on page creation.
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
        // Every cached filter value also sets is_after_filterclick to "true".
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
        // The first call only marks setListUserConfig. Later calls store the current page row
        // count under "my-task" and clear the page row cache, so setMetaData can restore that
        // count via ListUserConfig.retrieve.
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
        // Switching the grid rebuilds this.listColumns for the cached pool; that list is handed to
        // the platform below.
        this.swichGridBillFormID(entityName, poolType);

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
            // These states are removed from the state filter dropdown.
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
        // A non-empty quality flag other than "0" gives the quality layout: only needShowFields
        // stay visible, and merged columns containing personid.name are hidden. Otherwise the
        // audit layout hides needHideFields plus pool-specific columns.
        if (!StringUtils.isEmpty(isQualityCheck) && !"0".equals(isQualityCheck)) {
            //人工抽检
            for (IListColumn listColumn : this.listColumns) {
                if (listColumn instanceof MergeListColumn) {
                    List<Control> listColumnsMerges = ((MergeListColumn) listColumn).getItems();
                    for (Control listMergeColumn : listColumnsMerges) {
                        IListColumn listColumnMerge = (IListColumn) listMergeColumn;
                        String key = listColumnMerge.getListFieldKey();
                        if ("personid.name".equals(key)) {
                            listColumn.setVisible(ListColumnDisplay.hide.getValue());
                        }
                    }
                } else {
                    String key = listColumn.getListFieldKey();
                    if (needShowFields.contains(key)) {
                        listColumn.setVisible(ListColumnDisplay.show.getValue());
                    } else {
                        listColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                    //凭证列表字段显示控制
                    this.setColumnVisible(listColumn);
                }
            }
            // The quality layout hides both first receive columns, while the audit layout shows
            // firstreceivetime again.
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
                        // In the completed pool, unpassreasondesc is shown only when the cached
                        // state is AUDIT_NOTPASSED; resttime and taskcreatetime are hidden. For
                        // example, filtering completed tasks by not-passed shows the reason
                        // column.
                        if ("unpassreasondesc".equals(key) || "resttime".equals(key) || "taskcreatetime".equals(key)) {
                            if ("unpassreasondesc".equals(key) && TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(this.getPageCache().get("state"))) {
                                listColumn.setVisible(ListColumnDisplay.show.getValue());
                            } else {
                                listColumn.setVisible(ListColumnDisplay.hide.getValue());
                            }
                        }
                    } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
                        // In the processing pool, completion time and creation time are hidden.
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
        // Merged columns are left alone, and a dynamic text column only has schemename hidden.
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
            // The subject column becomes a hyperlink; billListHyperLinkClick opens the task from
            // it.
            listcolumn.setHyperlink(true);
        }
        final List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
        if (voucherFields.contains(key)) {
            String sscid = this.getPageCache().get("sscid.id");
            // Voucher columns are hidden when sscid.id is cached and notFISscType returns true,
            // and shown otherwise. This overrides the earlier hide in the quality layout.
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
        // Closing a task page opened for an unfinished task refreshes the list even without return
        // data, because the task may have changed.
        if ("action_billhandling1".equalsIgnoreCase(actionId)) {
            this.refreshBillListAp(true);
            return;
        }

        Object returnData = e.getReturnData();
        // Every other callback needs return data; a dialog closed without a result does nothing.
        if(returnData==null){
            return;
        }

        if ("action_doquatask_msg".equalsIgnoreCase(actionId)) {
            this.doQuaTaskMsgAction((String) returnData);
        } else if ("action_asktask".equalsIgnoreCase(actionId)) {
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
            this.refreshBillListAp(true);
        } else if ("showCirculationPage".equalsIgnoreCase(e.getActionId())) {
            //传阅结果提示
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin"), e.getReturnData()));
        }
    }

    
    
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
        // Uses the first selected row; getTaskAndApprevalOld calls this only after
        // checkTaskState("5") has cached taskid for the state updates.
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
        
        // Without an image the rescan is skipped silently (only logged), and the rejection
        // continues.
        if (StringUtils.isEmpty(imageNumber)) {
            log.info("单据无影像，请先上传影像" + billid);
                
            return;
        } else {           
            DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
            // Only imagestate "2" or "4" triggers the rescan, the state change record, the image
            // account update to "3" and the task update to RESCAN.
            if (imageInfo != null && (imageInfo.getString("imagestate").equals("2")
                    || imageInfo.getString("imagestate").equals("4"))) {
                try {
                    
                    SscImageServiceHelper.rescan(imageNumber, billid, rejectReason);
                    insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                    updateTaskMsg(innermsg, opinion, "5");
                    
                    
                } catch (Exception e) {
                    // The exception is passed to getTaskAndApprevalOld, which shows it and stops
                    // the rejection.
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
        // A null or empty name list leaves the filters unchanged.
        if (needRemoveColumnNameList == null || needRemoveColumnNameList.size() == 0) {
            return;
        }
        // Removes the matching columns in place from the given list.
        listFilter.removeIf(f -> needRemoveColumnNameList.contains(f.getFieldName()));
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String formId = getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            return;
        }
        // The panel column lists are kept so that later rebuilds and swichGridBillFormID work on
        // the same lists.
        this.listFilter = args.getFilterContainerInitEvent().getCommonFilterColumns();
        this.fastFilter = args.getFilterContainerInitEvent().getFastFilterColumns();
        this.schemeFilter = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        
        String isQualityCheck = this.getPageCache().get("IS_TASKTYPE_QUALITYCHECK");
        // The genvoucher item is hidden on every init.
        getView().setVisible(false, "genvoucher");
        // Common filter columns cannot be removed by the user.
        CommonFilterUtil.setCanRemove(this.listFilter, false);
        // The first init after afterCreateNewData sets up the layout once; filterLoginPerson sets
        // this flag.
        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<String> taskPropertyList =
                (List<String>)formShowParameter.getCustomParam("taskPropertyList");
            // to match the quality check task
            if (!CollectionUtils.isEmpty(taskPropertyList)
                && taskPropertyList.contains(TaskPropertyEnum.QUACHECKTASK.getValue())) {
               
                rebuildCommonFilterForCheck();
                hideButtonPoolTypeSwitchForCheck();
                List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
                hideColumnFilter(fastFilter, needRemoveColumnNameList);
                String poolType = getPageCache().get("pooltype");
                String entityName = getTaskEntityFromCache(poolType);
                this.getPageCache().put("IS_TASKTYPE_QUALITYCHECK", "1");
                swichGridBillFormID(entityName, poolType);
                return;
            }
            rebuildCommonFilter();
            hideButtonPoolTypeSwich();

            // isQualityCheck was read before any branch, so it reflects the cache as it stood when
            // init began.
            if (StringUtils.isEmpty(isQualityCheck) || "0".equals(isQualityCheck)) {
                List<String> needRemoveColumnNameList =
                    Arrays.asList("personid.name", "orignalperson.name", "reformperson.name");
                hideColumnFilter(fastFilter, needRemoveColumnNameList);
            } else {
                List<String> needRemoveColumnNameList = Arrays.asList("creator.name", "personid.name");
                hideColumnFilter(fastFilter, needRemoveColumnNameList);
            }

        }
        // On each other init, billno is removed from the fast filters.
        hideColumnFilter(fastFilter, Collections.singletonList("billno"));
        
    }
    
    /**
     * 重建抽检任务的通用过滤器
     */
    private void rebuildCommonFilterForCheck() {
        // Both rebuild methods remove the same columns; they differ in the field set and the
        // service call.
        List<String> needRemoveColumnNameList =
            Arrays.asList("taskcreatetime", "receivetime", "completetime", "expirestate",
                "qualitysamplelibrary.checkscheme.name", "qualitysamplelibrary.number", "qualitystate",
                "usergroup.name");

        hideColumnFilter(listFilter, needRemoveColumnNameList);

        for (FilterColumn filterColumn : listFilter) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            if (!TaskCommonFilterFactory.getCheckFieldSet().contains(commonFilterColumn.getFieldName())) {
                continue;
            }
            TaskCommonFilterService commonFilterService =
                TaskCommonFilterFactory.getFilterService(commonFilterColumn.getFieldName());

            CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(),
                this.getView(), this.getControl("filtercontainerap"));

            // The quality service adjusts the column through the DTO. A false isRight shows a
            // permission message and closes the view, but the loop still goes on.
            commonFilterService.invokeQuality(commonFilterDTO);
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
            // Only fields in the common field set get the audit service handling.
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
       
        // mytask_viewflowchart is in both lists; it is hidden first and then shown, so it ends
        // visible.
        List<String> hideBtns = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart", "mytask_more");
        getView().setVisible(false, hideBtns.toArray(new String[8]));
        getView().setVisible(true, btns.toArray(new String[5]));
        // In the completed pool, the analysis and pause items are hidden again; in the
        // to-be-tracked state, pause is hidden as well.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            getView().setVisible(false, "mytask_qingviewlist", "mytask_pause");
            
        }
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
        // The completed pool hides the action items and then shows flowchart and more again; in
        // the processing pool all are shown and the image setting picks mytask_nopass or
        // mytask_repulseonly.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            getView().setVisible(false, btns.toArray(new String[8]));
            getView().setVisible(true, btnsComplete.toArray(new String[3]));
            
        } else {
            getView().setVisible(true, btns.toArray(new String[8]));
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
        // The entity id is cleared before setMetaData copies the new one from the cached metadata.
        billList.setBillFormId(localBillFormId);
        billList.setEntityId("");
        // setMetaData replaces this.listColumns, so it must run before that list is passed to
        // switchEntryEntity.
        setMetaData(localBillFormId);
        
        Map<String, List<String>> entryFields = new HashMap<>(1);
        // billinfoentry entry fields are registered for the switched entity, together with the
        // current filter lists and columns.
        entryFields.put("billinfoentry", Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        switchEntryEntity.setFilterColumns(this.fastFilter, this.listFilter, this.schemeFilter);
        switchEntryEntity.setListColumns(this.listColumns);
        switchEntryEntity.switchAction(billList);
        
        // Visibility is applied to the new column list after the switch.
        rebuildColumn(pooltype);
        
       
    }
    
    private void setMetaData(String billFormId) {
        BillList billList = getControl("billlistap");
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        // Items and page rows are copied only when cached list metadata for the form exists.
        if (meta != null  && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList)ControlTypes.fromJsonString(strBillList);

            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
           
            // clear and add items
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());
            
            ListUserConfig userConfig = ListUserConfig.retrieve("my-task");
            if (userConfig != null) {
                // The stored user page row count overrides the metadata's count.
                billList.setPageRow(userConfig.getPageRows());
            }
        } 
        
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs =
            ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        // The regenerated columns become the plugin's column list for rebuildColumn and
        // beforeCreateListColumns.
        this.listColumns = beforeCreateListColumnsArgs.getListColumns();
    }
    
    
    private Map<Long, String> buildTypeMap() {
        DynamicObject[] billTypeDyObjs =
            BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);

        Map<Long, String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            // Bill types without a bound bill number are left out of the map.
            if (!StringUtils.isEmpty(billTypeNum)) {
                billTypeMap.put(billTypeID, billTypeNum);
            }
        }
        return billTypeMap;
    }
    
    public void getTaskAndAppreval(String key, List<Long> pkIds, String opinion, String innermsg,
        List<Object> withdrawalids, IFormView formView,boolean isBatchProcessing) {
        // The empty-selection tip is shown on this class's view, not on formView.
        if (pkIds == null || pkIds.size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        for (int m = 0; m < pkIds.size(); m++) {
            Long id = pkIds.get(m);
            // This path reads tasks through getDataTasklist, while the extended version uses
            // getDataMyTasklist.
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
            for (int i = 0; i < col.size(); i++) {
                String billid = col.get(i).get("billid").toString();
                long billtypeid = (long)col.get(i).get("billtype");
                String tasktypeid = col.get(i).getString("tasktypeid");
                String personid = col.get(i).getString("personid");
                String state = col.get(i).getString("state");
                Object bizdata_tag = col.get(i).get("bizdata_tag");
                String bizdata = null;
                // A non-empty bizdata_tag holds a serialized bill that is deserialized instead of
                // loading the bill by id.
                if (bizdata_tag != null) {
                    String bizdataString = bizdata_tag.toString();
                    if (!StringUtils.isEmpty(bizdataString)) {
                        bizdata = bizdataString;
                    }

                }
                Map<String, String> map = new HashMap<>();

                // One approve call is made for each configured operation row of the bill type;
                // with no rows the tip shows and nothing is approved.
                DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                String isEmed = col.get(i).getString("billtype.isembed");
                if (collection.size() > 0) {
                    for (int j = 0; j < collection.size(); j++) {
                        String billType = (String)(collection.get(j)).get("bindbill.number");
                        String erpNumber = collection.get(j).getString("externalerp.number");
                        DynamicObject dataEntity = null;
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
                        if (!CollectionUtils.isEmpty(withdrawalids)) {
                            map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));
                        }
                        String action = formView.getPageCache().get("action");

                        // The cached action maps to decisionitem: bd_nopass gives "1", repulse
                        // "2", repulse_both "4". After pass clears the action, no decisionitem is
                        // sent.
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
            // Outside batch mode the list is refreshed after each task.
            if (!isBatchProcessing) {
                refreshBillListAp(true);
            }
        }
        // dealSuccess is removed from formView's cache once all tasks are handled.
        formView.getPageCache().remove("dealSuccess");
    }
	
	public void getTaskAndApprevalExt(String key, String opinion, String innermsg, List<Long> taskIds,
			List<Object> decisionItemIds, List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {

		if(taskIds==null||taskIds.size()==0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return;
		}
		// An empty decision item list is rejected, because the first item is sent as
		// decisionitemid.
		if(decisionItemIds==null||decisionItemIds.size()==0){
			this.getView().showTipNotification(ResManager.loadKDString("请配置决策项，决策项不允许为空。", "MytaskListPlugin_40", "ssc-task-formplugin", new Object[0]));
			return;
		}
		for (int m = 0; m < taskIds.size(); m++) {
			Long id=taskIds.get(m);
			DynamicObjectCollection col=TaskQueryServiceHelper.getDataMyTasklist(id,false);
			for (int i = 0; i < col.size(); i++) {
				String billid=col.get(i).get("billid").toString();
				long billtypeid=(long) col.get(i).get("billtype");
	        	String tasktypeid=col.get(i).getString("tasktypeid");
	        	String personid=col.get(i).getString("personid");
	        	String state=col.get(i).getString("state");
	        	Object bizdata_tag = col.get(i).get("bizdata_tag");
	        	String bizdata = null;
	        	if(bizdata_tag!=null) {
	        		String bizdataString = bizdata_tag.toString();
		        	if(!StringUtils.isEmpty(bizdataString)) {
		        		bizdata = bizdataString;
		        	}
	        	}
	        	Map<String,String> map=new HashMap<String,String>(16);
	        	DynamicObjectCollection collection=TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
	        	String isEmed=col.get(i).getString("billtype.isembed");
	        	if(collection.size()>0) {
	        		for (int j = 0; j < collection.size(); j++) {
						String billType=(String)collection.get(j).get("bindbill.number");
						String erpNumber= collection.get(j).getString("externalerp.number");
						DynamicObject dataEntity = null;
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
						// Only the first chosen decision item is sent, together with the
						// nodeItemId cached by noPassAction.
						map.put("decisionitemid", String.valueOf(decisionItemIds.get(0)));
						map.put("itemId", formView.getPageCache().get("nodeItemId"));
						map.put("erpNumber", erpNumber);
						map.put("tasktypeid", tasktypeid);
						map.put("personid", personid);
						map.put("state", state);
						map.put("origin", "tasklist");
						if (!CollectionUtils.isEmpty(withdrawalids)) {
							map.put("withdrawalids", SerializationUtils.toJsonString(withdrawalids));
						}
						String action = formView.getPageCache().get("action");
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
			if(!isBatchProcessing) {
				this.refreshBillListAp(true);
			}
		}
	}
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String formId = this.getView().getFormShowParameter().getFormId();//当前页面
		if(needSkipPages.contains(formId)) return;
		// The default hyperlink handling is cancelled; only the subject field opens the task, and
		// other hyperlinks do nothing.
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
		long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
		boolean isHisTask = true;
		String entityName = "task_taskhistory";
		CloseCallBack closeCallBack = null;
		// For tasks outside the completed pool, task_task is used and a billhandling callback is
		// set, so closing the page refreshes the list.
		if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
			isHisTask = false;
			entityName = "task_task";
			//未完成的任务添加关闭回调
			closeCallBack = new CloseCallBack(this, "action_billhandling1");
		}
		QFilter idFilter = new QFilter("id", "=", taskId);
		DynamicObject simpleTaskObj = QueryServiceHelper.queryOne(entityName, "id, personid.id, qualitysamplelibrary.id", new QFilter[] {idFilter});
		// A deleted task gets a refresh tip instead of an empty page.
		if(simpleTaskObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("任务已删除，请刷新任务列表。", "MytaskListPlugin_52", "ssc-task-formplugin", new Object[0]));
			return ;
		}
		// Open tasks owned by someone else are refused, except in the to-be-tracked state, where
		// every listed task belongs to another person by the tracked filter.
		if (!isHisTask && !TaskStateEnum.TO_BE_TRACKED.getValue().equals(getPageCache().get("state"))
				&& RequestContext.get().getCurrUserId() != simpleTaskObj.getLong("personid.id")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("此任务已重分配，请刷新页面。", "MytaskListPlugin_0", "ssc-task-formplugin", new Object[0]));
			return ;
		}
		// Quality tasks open the quality page with the action_doquatask_msg callback, which
		// replaces the billhandling callback.
		if(simpleTaskObj.getLong("qualitysamplelibrary.id") > 0) {
			//如果是质检任务，则跳到质检页面
			closeCallBack = new CloseCallBack(this, "action_doquatask_msg");
			boolean isTracked = TaskStateEnum.TO_BE_TRACKED.getValue().equals(this.getPageCache().get("state"));
			TaskApprevalHelper.showFormToQualityCheck(this.getView(), taskId, isHisTask, closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), isTracked);
		}else {
			TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask, closeCallBack, TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
		}
		
	}
	private void updateTaskMsg(String msg,String opinion,String operation) {
		// The task id comes from the cache written by checkTaskState(String).
		Long taskid=Long.valueOf(this.getPageCache().get("taskid"));
		DynamicObject obj=BusinessDataServiceHelper.loadSingle(taskid, "task_task", "id,state,apprevalmessage,innerMsg");
		// Operation "5" sets RESCAN, "20" sets TO_BE_AUDIT, and each stores the opinion cut to
		// 2000 characters; for example a 2500-character opinion keeps its first 2000. Any other
		// code only resets the state. opinion must be non-null on the first two paths.
		if(operation.equals("5")) {//退扫
        	obj.set("state", TaskStateEnum.RESCAN.getValue());
        	obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        }else if(operation.equals("20")) {//再次送扫
        	//更改任务审批状态
        	obj.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        	obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }else {
        	obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
		// The inner message is written only when it is non-empty.
		if(!StringUtils.isEmpty(msg)) {
			obj.set("innerMsg",msg);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}
	private void insertStateChange(String rescanmsg,String innermsg,String operation) {
		// jobid is the cached task id, while the task and bill types are read from the first
		// selected row.
		Long taskid=Long.valueOf(this.getPageCache().get("taskid"));
		ListSelectedRowCollection selectedRows= ((BillList)this.getControl("billlistap")).getSelectedRows();
		Long id=Long.valueOf(selectedRows.get(0).getPrimaryKeyValue()+"");
		DynamicObjectCollection col=TaskQueryServiceHelper.getDataMyTasklist(id,false);
		long billtypeid=(long) col.get(0).get("billtype");
		long tasktypeid=(long) col.get(0).get("tasktypeid");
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
        // The old and new states are fixed per operation code: "5" records TO_BE_AUDIT to RESCAN,
        // and "20" RESCAN to TO_BE_AUDIT; other codes record neither.
        if("5".equals(operation)) {
        	stateChangeobj.set("oldjobstate",TaskStateEnum.TO_BE_AUDIT.getValue());
        	stateChangeobj.set("newjobstate",TaskStateEnum.RESCAN.getValue());
        }else if("20".equals(operation)) {
        	stateChangeobj.set("oldjobstate",TaskStateEnum.RESCAN.getValue());
        	stateChangeobj.set("newjobstate",TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(stateChangeobj);
	}

	private boolean checkTaskState(String operation) {
		ListSelectedRowCollection selectedRows= ((BillList)this.getControl("billlistap")).getSelectedRows();
		if (selectedRows.size()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
			return false;
		}
		// Caching taskid is a required side effect, because insertStateChange, updateTaskMsg and
		// openRescanDialog read it.
		Long taskid =(Long) selectedRows.get(0).getPrimaryKeyValue();
		this.getPageCache().put("taskid", taskid.toString());
		ORM orm =ORM.create();
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = {filter};
        // Only task_task is queried, so tasks in history report as not found.
        DynamicObjectCollection collection = orm.query("task_task", "id, state", filters);
		if(collection==null||collection.size()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("任务不存在。", "MytaskListPlugin_43", "ssc-task-formplugin", new Object[0]));
			return false;
		}
		DynamicObject obj = collection.get(0);
		String taskState = obj.getString("state");
		// Code "5" requires TO_BE_AUDIT or REUPLOAD_IMAGE; any other code requires RESCAN.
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
	private List<Long> getSelectedRowIds() {
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		List<Long> selectedRowIds = new ArrayList<>();
		
		for (ListSelectedRow listSelectedRow : selectedRows) {
			// Keys are converted through their text form, so any key whose text is numeric becomes
			// a Long.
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
			filter.setFilter(new QFilter("id", "in", relationIds).and(baseDataFilter));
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
		String opinion = dataMap.get("opinion")==null?null:dataMap.get("opinion").toString();
		String innermsg = dataMap.get("innermsg")==null?null:dataMap.get("innermsg").toString();
		String nodeItemId = dataMap.get("nodeItemId")==null?null:dataMap.get("nodeItemId").toString();
	    
		// Only bd_nopass continues to the withdrawal dialog, carrying the chosen decision items
		// along.
		if("bd_nopass".equalsIgnoreCase(operationkey)){//如果是驳回打开撤回选择框
			openWithDrawalDialog(this.getView(), operationkey, taskids, decisionItemIds, withdrawalids, opinion, innermsg, nodeItemId);
		} 
		
	}


    /*** 打开批退原因列表,并根据选择批量批退**/
    public void openWithDrawalDialog(IFormView view, String operationKey, List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalids,
                                     String opinion, String innermsg, String nodeItemId) {
        //使用弹窗的方式 列出批退原因 ,选择完成后 返回对应的批退原因
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalwithdrawal");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // A task without a bill type or task type shows an error, and the dialog does not open.
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开“批退原因列表”失败，未查询到此任务的业务单据。", "MytaskListPlugin_46", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询到此任务的任务类型。", "MytaskListPlugin_47", "ssc-task-formplugin", new Object[0]));
            return;
        }
        //1. 默认值选中传入的批退原因
        if (withdrawalids != null && withdrawalids.size() > 0) {
            para.setSelectedRows(withdrawalids.toArray());
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // Only reasons configured for the first bill type and task type are listed, limited to
        // base data visible to the first task's sscid.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));

        //只显示包含当前单据类型与当前任务类型的批退原因
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        //2.过滤共享中心以当前工单的共享中心为准
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter));
        para.setListFilterParameter(filter);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("decisionitemids", decisionItemIds);
        para.setCustomParam("nodeItemId", nodeItemId);
        // The cached bf value is passed through to the reason form as is.
        String bf = getPageCache().get("bf");
        para.setCustomParam("bf", bf);
        para.setCloseCallBack(new CloseCallBack(this, "action_reWithdrawal"));
        view.showForm(para);

    }


    //批量审核时，使用批退原因，对应的动作
    private void withDrawalDialogAction(Map<String, Object> dataMap) {
        String btnKey = dataMap.get("btnkey") == null ? null : dataMap.get("btnkey").toString();
        List<Long> taskids = (List<Long>) dataMap.get("taskids");
        List<Object> decisionItemIds = (List<Object>) dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>) dataMap.get("withdrawalids");
        String opinion = dataMap.get("opinion") == null ? null : dataMap.get("opinion").toString();
        String innermsg = dataMap.get("innermsg") == null ? null : dataMap.get("innermsg").toString();
        String nodeItemId = dataMap.get("nodeItemId") == null ? null : dataMap.get("nodeItemId").toString();
        // btnup goes back to the decision dialog, and btndown goes on to the opinion dialog, which
        // leads to noPassAction. Any other key only saves the reasons for the first task.
        if ("btnup".equalsIgnoreCase(btnKey)) {
            //未达标，未达标不完善
            openDecisionItemDialog(getView(), "bd_nopass", taskids, decisionItemIds, withdrawalids, opinion, innermsg);
        } else if ("btndown".equalsIgnoreCase(btnKey)) {
            //批退，提交打回修改
            openOpinionsAndInnerMsg4Repulse("bd_nopass", decisionItemIds, taskids, withdrawalids, opinion, innermsg, nodeItemId);
        } else {
            Long taskid = taskids.get(0);
            saveUnPassResion(withdrawalids, taskid);
        }
    }

    private void saveUnPassResion(List<Object> withdrawalids, Long taskid) {
        // The list must be non-null; an empty list saves nothing.
        if (withdrawalids.size() > 0) {
            WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
            List<Long> pkList = new ArrayList<>(10);
            for (Object item : withdrawalids) {
                pkList.add((Long) item);
            }

            // The writes run in a new transaction: old reasons are deleted, then saved to both
            // reason tables. An exception marks the transaction for rollback and is not rethrown,
            // so the caller continues without notice.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    //删除可能存在的批退原因
                    utils.deleteTaskWithdrawalUnpassById(taskid);
                    //保存到批退记录中 task_withdrawal_unpass
                    utils.saveTaskWithdrawalUnpass(pkList, taskid);
                    //保存到批退主表 task_unpass
                    utils.saveTaskUnpass(pkList, taskid);
                } catch (Exception excption) {
                    th.markRollback();
                }
            }
        }
    }

    private void batchProcessing(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds, String isEmbed) {

        // The batch form does the approval itself, in chunks of BATCHCOUNT; this page only opens
        // it.
        FormShowParameter showParameter = getBatchForm(opKey, opinion, innerMsg, pkIds, taskIds, decisionItemIds, withdrawalIds, isEmbed);
        getView().showForm(showParameter);

    }

    private void batchProcessedAction(Map<String, Object> params) {
        // The batch form's result content is not read; any non-null return shows completion and
        // refreshes.
        getView().showSuccessNotification(ResManager.loadKDString("批量审批完成", "MytaskListPlugin_50", "ssc-task-formplugin", new Object[0]));
        refreshBillListAp(true);
    }

    private FormShowParameter getBatchForm(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds,
                                           List<Object> decisionItemIds, List<Object> withdrawalIds, String isEmbed) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_approval_progress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opkey", opKey);
        showParameter.getCustomParams().put("opinion", opinion);
        showParameter.getCustomParams().put("innerMsg", innerMsg);
        // Id lists are sent as JSON strings in the custom params.
        showParameter.getCustomParams().put("pkIds", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(pkIds));
        showParameter.getCustomParams().put("taskIds", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(taskIds));
        showParameter.getCustomParams().put("decisionitemids", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(decisionItemIds));
        showParameter.getCustomParams().put("withdrawalids", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(withdrawalIds));
        showParameter.getCustomParams().put("batchcount", BATCHCOUNT);
        showParameter.getCustomParams().put("isEmbed", isEmbed);

        CloseCallBack closeCallBack = new CloseCallBack(this, "action_batchAudit");
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }


    private boolean isBatchProcessing(List<Long> pkIds, List<Long> taskIds) {
        // Example: 25 list rows, or 20 task ids from the dialog, give true; 19 of each give false.
        return (pkIds != null && pkIds.size() >= BATCHCOUNT) || (taskIds != null && taskIds.size() >= BATCHCOUNT);
    }

    private boolean permission(String operationKey, Long sscId) {
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) this.getView().getFormShowParameter().getCustomParam("cusAppId");
        // A cusAppId custom param overrides the form's app id for the check.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        String entityName = "task_task";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        // Only a result of 1 counts as permission granted.
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    private String getTaskEntityFromCache() {
        String poolType = getPageCache().get("pooltype");
        return getTaskEntityFromCache(poolType);
    }

    private String getTaskEntityFromCache(String poolType) {
        // Any pool type other than the completed one, including null, maps to task_task.
        return TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) ? "task_taskhistory" : "task_task";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = (FormShowParameter) e.getFormShowParameter();
        String billFormId = "task_tasklist";
        // A list show parameter supplies its own bill form id; otherwise "task_tasklist" is used.
        if ((fsp instanceof ListShowParameter)) {
            billFormId = ((ListShowParameter) fsp).getBillFormId();
        }
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), billFormId, e.getFormShowParameter().getAppId());
        // The page is cancelled before opening when the user has no permitted sscid for this bill
        // form and app.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "MytaskListPlugin_61", "ssc-task-formplugin", new Object[0]));
        }
    }

    private void hideVoucherBtn() {
        String sscid = getPageCache().get("sscid.id");
        // The voucher button follows the same sscid rule as the voucher columns in
        // setColumnVisible.
        if (StringUtils.isNotEmpty(sscid) && VoucherUtil.notFISscType(sscid)) {
            getView().setVisible(Boolean.FALSE, new String[]{"checkvoucherbtn"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"checkvoucherbtn"});
        }
    }

    /**
     * 刷新列表，参数为true时清除勾选行
     */
    private void refreshBillListAp(boolean isClearSelRows) {
        ((IListView) this.getView()).refresh();
        // The refresh always runs; the flag only decides whether the checked rows are also
        // cleared.
        if (isClearSelRows) {
            BillList list = (BillList) this.getControl("billlistap");
            list.clearSelection();
        }
    }

    //将Filter及其嵌套条件拆分为平铺的列表
    private List<QFilter> splitQFilters(List<QFilter> filters) {
        // Empty or null input gives an empty list.
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<>(0);
        }

        List<QFilter> filters_ = new ArrayList<>(8);

        for (QFilter qFilter : filters) {
            filters_.add(qFilter);
            // Each top-level filter is followed by all its nested filters; for example A with
            // nests B and C gives [A, B, C]. A keeps its nests, so callers match on each entry's
            // property.
            qFilter.getNests(true).forEach(p -> {
                filters_.add(p.getFilter());
            });
        }
        return filters_;
    }

    //共享中心名称过滤只允许“等于”比较符
    private void extracted(List<Map<String, List<Object>>> schemelist) {
        if (schemelist != null) {
            // Only scheme entries whose field names contain sscid.name are checked.
            List<Map<String, List<Object>>> collect = schemelist.stream().filter(p -> p.get("FieldName") != null && p.get("FieldName").contains("sscid.name")).collect(Collectors.toList());
            if (!collect.isEmpty() && collect.stream().anyMatch(p -> !p.get("Compare").contains("110"))) {
                String msg = ResManager.loadKDString("共享中心目前只支持“等于”比较符进行过滤。", "MytaskListPlugin_74", "ssc-task-formplugin", new Object[0]);
                throw new KDBizException(msg);
            }
        }
    }


    //循环审批调用
    public int getTaskAndApprevalNew(String key, List<Long> pkIds, String opinion, String innerMsg,
                                     List<Object> decisionItemIds, String withdrawal, List<Object> withdrawalIdList, IFormView formView) {
        int totalSuccessCount = 0;//返回成功审核的数据条数
        for (Long taskId : pkIds) {
            DynamicObject taskDo = TaskApproveHelper.getTaskDo(taskId);
            //1.BOS业务参数
            String operation = "";//操作
            // The key maps to operation "1" for pass and "2" for not pass; any other key leaves it
            // empty.
            if ("bar_pass".equals(key)) {
                operation = "1";
            } else if ("bd_nopass".equals(key)) {
                operation = "2";
            }
            //决策项
            String decisionItem = "";
            String action = formView.getPageCache().get("action");
            // Here only repulse and repulse_both give a decisionItem, while the old path also maps
            // a cached bd_nopass to "1".
            if ("repulse".equals(action)) {
                decisionItem = "2";
            } else if ("repulse_both".equals(action)) {
                decisionItem = "4";
            }
            Long curDecisionItem = null;
            // The first chosen decision item is sent as a Long.
            if (!CollectionUtils.isEmpty(decisionItemIds)) {
                curDecisionItem = (Long) decisionItemIds.get(0);
            }
            //批退原因
            String withdrawalId = "";
            // The JSON text decides whether the reason list is sent, and it is also passed to
            // afterApproveSuccess.
            if (!CollectionUtils.isEmpty(withdrawalIdList)) {
                withdrawalId = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(withdrawalIdList);
            }
            //退回环节
            String nodeItemId = formView.getPageCache().get("nodeItemId");

            //封装参数
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("taskId", taskId);//任务id
            paramMap.put("operation", operation);//操作
            long currUserId = RequestContext.get().getCurrUserId();
            paramMap.put("currentPersonId", currUserId);//当前人
            paramMap.put("decisionItem", decisionItem);//决策项
            paramMap.put("curDecisionItem", curDecisionItem);//当前决策项
            paramMap.put("opinion", opinion);//批注
            paramMap.put("withdrawal", withdrawal);//批退原因
            if (StringUtils.isNotEmpty(withdrawalId)) {
                paramMap.put("withdrawalIdList", withdrawalIdList);//批退原因
            }
            paramMap.put("innerMsg", innerMsg);//内部消息
            paramMap.put("nodeItemId", nodeItemId);//退回环节
            paramMap.put("origin", ApproveOriginEnum.LIST.getValue());//审批来源

            //2.源业务单据
            String billId = taskDo.getString("billid");
            String billType = taskDo.getString("billtype.bindbill.number");
            // The source bill is loaded for each task from its bound entity number and bill id.
            DynamicObject billData = TaskApproveHelper.geSourceBillData(billType, billId);
            paramMap.put("billData", billData);
            //视图层
            paramMap.put("view", formView);
            // Called from the list, so no model or sub view is available to the service.
            paramMap.put("model", null);
            paramMap.put("subView", null);


            TaskApproveService taskApproveService = new TaskApproveService();
            //3.调用审核
            Map<String, Object> resultMap = taskApproveService.taskApproveSubmit(paramMap);


            //4.判断结果
            String success = (String) resultMap.get("success");
            // The first failure shows its message by type (empty or WARN tip, ERROR error, POP
            // message box) and returns the count so far. For example, with 5 tasks and the third
            // failing, it returns 2 and leaves the last two untouched.
            if ("false".equals(success)) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    formView.showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    formView.showErrorNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo = ResManager.loadKDString("审核出错", "TaskApproveFormPlugin_14", "ssc-task-formplugin", new Object[0]);
                    formView.showMessage(errorInfo, msg, MessageTypes.Default);
                }
                return totalSuccessCount;
            }
            // Only "true" counts as success and runs the follow-up steps; any other value is
            // skipped and the loop goes on.
            if ("true".equals(success)) {
                //5.调用成功后执行
                afterApproveSuccess(taskId, operation, withdrawalId);
                totalSuccessCount++;
            }
        }
        return totalSuccessCount;
    }

    /**
     * 审批成功后操作：
     * 1：处理“工单核查点处理信息表”中的工单生成状态。
     * 2：工单工作流中设置批量批退原因
     * 3：工单扣分处理
     */
    private void afterApproveSuccess(Long taskId, String operation, String withdrawalId) {
        // The history record is loaded first and passed to the scoring step below.
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        //1：处理“工单核查点处理信息表”中的工单生成状态。
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, null, operation);

        //预处理变量
        HashMap<String, String> creditMap = new HashMap<>();
        creditMap.put("withdrawalids", withdrawalId);
        String barKey = "";
        // The operation code is mapped back to the bar key that creditSetWfVariable expects.
        if ("1".equals(operation)) {
            barKey = "bar_pass";
        } else if ("2".equals(operation)) {
            barKey = "bd_nopass";
        }
        //2：工单工作流中设置批量批退原因
        TaskApproveHelper.creditSetWfVariable(barKey, creditMap, taskId);
        //3：工单扣分处理
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }


    //按应用筛选共享中心：人力应用只保留人力共享中心，否则排除人力共享中心
    private void filterSscBySscTpe(ArrayList<String> sscIdList, HashSet<Long> sscIdLong) {
        String appId = getView().getFormShowParameter().getAppId();
        // A cusAppId custom param overrides the app id, as in permission().
        String cusAppId = (String) this.getView().getFormShowParameter().getCustomParam("cusAppId");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        for (String item : sscIdList) {
            Long sscId = Long.valueOf(item);
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            // In the HSTC app only HR-type ids are kept; in every other app HR-type ids are
            // dropped.
            if (AppTypeEnum.HSTC.getValue().equals(appId)) {
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            } else {
                if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            }
        }
    }


    private void setImageButton() {
        String poolType = getPageCache().get("pooltype");

        boolean displayImage = imageDisplayCtrl();

        // Both image buttons are hidden when images are off. In the completed pool only
        // mytask_viewphotocheck can show; otherwise only mytask_viewphoto.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            if (displayImage) {
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto"});
                getView().setVisible(Boolean.TRUE, new String[]{"mytask_viewphotocheck"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto", "mytask_viewphotocheck"});
            }
        } else {
            if (displayImage) {
                getView().setVisible(Boolean.TRUE, new String[]{"mytask_viewphoto"});
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphotocheck"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto", "mytask_viewphotocheck"});
            }
        }
    }

    private void setImageButtonForCheck() {

        boolean displayImage = imageDisplayCtrl();

        // The quality layout follows the completed-pool rule from setImageButton whatever the pool
        // type.
        if (displayImage) {
            getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto"});
            getView().setVisible(Boolean.TRUE, new String[]{"mytask_viewphotocheck"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"mytask_viewphoto", "mytask_viewphotocheck"});
        }
    }

    /*图片显示控制*/
    private boolean imageDisplayCtrl() {
        String sscIdStr = getView().getPageCache().get("sscid.id");
        Long sscId = null;
        // A missing sscid.id is logged and null is passed on to the helper.
        if (StringUtils.isNotEmpty(sscIdStr)) {
            sscId = Long.valueOf(sscIdStr);
        } else {
            log.info("imageDisplayCtrl()：当前共享任务中心id为空");
        }
        String billTypeJson = getView().getPageCache().get("billTypeJson");
        List<Long> billTypeIdList = new ArrayList<>();
        // An empty billTypeJson (filterContainerSearchClick writes "" when the sscid changes)
        // gives an empty bill type list.
        if (StringUtils.isNotEmpty(billTypeJson)) {
            billTypeIdList = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(billTypeJson, List.class);
        }

        return SscImageServiceUtil.imageDisplayCtrl(sscId, billTypeIdList);
    }

}
