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

    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";

    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    /**
     * 审核通过按钮的apkey
     */
    private static final String OPERATIONKEY_PASS = "bar_pass";
    /**
     * 不通过
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";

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

    private static final String OPKEY_CANCELRESCAN = "cancelrescan";

    /** 审核通过 */
    private static final String OPKEY_PASS = "pass";

    /** 审核不通过 */
    private static final String OPKEY_REPULSE = "repulse";

    /** 财务审核 审批不通过 */
    private static final String OPKEY_REPULSE_BOTH = "repulse_both";

    /** 暂停 */
    private static final String OPKEY_PAUSE = "pause";

    private static final String OPKEY_CANCELPAUSE = "cancelpause";

    private static final String OPKEY_MODIFYPRIORITY = "modifypriority";

    private static final String OPKEY_ASK = "ask";

    /** 询问*/
    private static final String OPKEY_ASKQUALITY_TASK = "askqualitytask";

    private static final String ACTION_DOQUATASK_MSG = "action_doquatask_msg";

    /** 重扫原因*/
    private static final String ACTION_RESCANREASON = "action_rescanreason";

    /** 审核不通过 */
    private static final String ACTION_BILLHANDLING1 = "action_billhandling1";

    /**
     * 审核通过确认
     */
    private static final String ACTION_PASS = "action_pass";

    private static final String ACTION_NOPASS = "bd_nopass";

    private static final String ACTION_REPENDING = "action_repending";

    private static final String ACTION_QC_REPENDING = "action_qc_repending";

    private static final String ACTION_MODIFYPRIORITY = "action_modifypriority";

    /** 询问 */
    private static final String ACTION_ASKTASK = "action_asktask";

    /** 打开自定义弹窗 */
    private static final String ACTION_DECISIONITEMDIALOG = "action_decisionitemdialog";

    /** 重新提交 */
    private static final String ACTION_REWITHDRAWAL = "action_reWithdrawal";

    private static final String ACTION_BATCHAUDIT = "action_batchAudit";

    @Override
    public void registerListener(EventObject e) {
        // These forms share this plugin, and every handler returns early for them.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        // 按任务等级排序时改为按优先级排序
        final BillList billList = (BillList) this.getControl("billlistap");
        // Sorting by task level name is rewritten to sort by level priority with the direction
        // reversed. A descending name sort becomes an ascending priority sort, and the reverse.
        billList.addListRowSortListeners(new Consumer<ListRowSortEvent>() {
            @Override
            public void accept(ListRowSortEvent listRowSortEvent) {
                String sorInfo = billList.getEntryState().getSortInfo();
                if (StringUtils.isNotEmpty(sorInfo)) {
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
        // This keeps the list on the older filter container layout.
        args.setNewFilter(false);
    }

    /**
     * 数据包创建后按登陆人过滤并隐藏管理员按钮
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        // 加载数据时根据登陆人进行条件过滤
        filterLoginPerson();
        hideTaskAdministrateButton();
    }

    /**
     * 隐藏掉任务管理员类型的按钮
     */
    private void hideTaskAdministrateButton() {
        // This plugin shows only the personal task view, so the administrator and
        // quality-management toolbar items are hidden.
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
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        List<QFilter> qFilters = e.getQFilters();// 获取过滤条件集合
        QFilter statusCancer = new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
        // 添加从业务处理首页进入时的过滤
        QFilter taskSalesIndexSalesQfilter = getTaskSalesIndexFilter(e);
        qFilters.add(taskSalesIndexSalesQfilter.and(statusCancer));
        String pooltype = getPageCache().get("pooltype");
        // The pooltype filter is looked up before the loop so that choosing the to-be-tracked
        // state can switch it to the processing pool in place.
        Optional<QFilter> optional = qFilters.stream().filter(p -> p.getProperty().equals("pooltype")).findFirst();
        QFilter poolTypeFil = optional.isPresent() ? optional.get() : null;
        // This is a one-shot flag. It is reset right after use so that later loads do not add the
        // pooltype condition again.
        if ("true".equals(this.getPageCache().get("isSchemeFilter"))) {
            //如果需要查询过滤方案的数据，则从缓存中拿到pooltype然后通过他来查询
            if (StringUtils.isNotEmpty(pooltype)) {
                QFilter pTypeFilter = new QFilter("pooltype", "=", pooltype);
                qFilters.add(pTypeFilter);
            }
            this.getPageCache().put("isSchemeFilter", "false");
        }
        Iterator<QFilter> it = qFilters.iterator();
        QFilter toBeTracked = null;
        while (it.hasNext()) {
            QFilter qfilter = it.next();
            String property = qfilter.getProperty();
            if ("state".equals(property)) {
                Object value = qfilter.getValue();
                String filterValue = "";
                // A state value may arrive as a list, where only the first element is compared, or
                // as a string. Any other type leaves the value empty and never matches.
                if (value instanceof ArrayList) {
                    if (((List<?>) value).size() > 0) {
                        filterValue = ((List<?>) value).get(0).toString();
                    }
                } else if (value instanceof String) {
                    filterValue = (String) value;
                }

                // 待我跟踪筛选
                if (TaskStateEnum.TO_BE_TRACKED.getValue().equals(filterValue)) {
                    // The to-be-tracked choice is not a stored state, so its condition is removed
                    // and replaced by the filter built below.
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
            // A to-be-tracked query skips the current-person condition. Its filter requires the
            // task to belong to someone else, so adding personid = current user would return
            // nothing.
            qFilters.add(toBeTracked);
        }
        // 清除缓存
        this.getPageCache().remove(IS_FIRSTTIME_FROM_INDEX);
    }

    /**
     * 根据登陆人进行任务的过滤
     */
    private void filterLoginPerson() {
        // Both panel flags are raised whenever the page data is created.
        isFirstInitialForCommonFilter = true;
        isFirstInitialForHideColumn = true;
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Map<String, String> cacheMap = new HashMap<>(8);
        final String source = this.getPageCache().get(IS_FIRSTTIME_FROM_INDEX);
        // The index-page setup runs only on the first entry from TaskSalesIndexPlugin. Once the
        // flag is cached, later calls take the default processing-pool branch.
        if (source == null && null != paramMap && "TaskSalesIndexPlugin".equals(paramMap.get("sources"))) {
            cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "TaskSalesIndexPlugin");
            this.getPageCache().put("isSscid", "true");
            if (paramMap.get("sscid") != null) {
                cacheMap.put("sscid.id", String.valueOf(paramMap.get("sscid")));
            }
            String item = (String) paramMap.get("tasksaleindex_item");
            // Items "3" and "9" open the completed pool filtered to audit-passed tasks. Every
            // other item opens the processing pool.
            if (!"3".equals(item) && !"9".equals(item)) {
                cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            } else {
                cacheMap.put("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
                cacheMap.put("state", TaskStateEnum.AUDIT_PASSED.getValue());
                // The cache is written before the grid is switched so the switch sees the
                // completed pool and state. It is written again below with the remaining entries.
                this.getPageCache().put(cacheMap);
                swichGridBillFormID("task_taskhistory", TaskPoolTypeEnum.COMPLETE.getValue());
            }
            // The tasksaleindex_item parameter must be present here, because toString is called on
            // it directly.
            cacheMap.put("tasksaleindex_item", paramMap.get("tasksaleindex_item").toString());
        } else {
            cacheMap.put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
        }
        // Every path marks the pool type as unchanged on entry.
        cacheMap.put(IS_POOTYPE_CHANGED, "false");
        this.getPageCache().put(cacheMap);
        setListOrder();
    }

    /**
     * 从业务处理首页进入时的过滤条件
     *
     * @param e SetFilterEvent
     * @return QFilter
     */
    private QFilter getTaskSalesIndexFilter(SetFilterEvent e) {
        QFilter taskSalesIndexSalesQfilter = new QFilter("expirestate", "<>", "-100");
        // The index-page conditions apply only while this flag is cached. setFilter removes the
        // flag at its end, so they affect only the first load after arriving from the index page.
        if (this.getPageCache().get(IS_FIRSTTIME_FROM_INDEX) == null) {
            return taskSalesIndexSalesQfilter;
        }
        // Values of 3 and above append the serialized filter passed in by the index page. Values
        // of 5 and above first clear every filter already collected for this load. For example, 4
        // keeps the existing filters and 7 drops them. Values below 3 instead exclude
        // sampling-check tasks. The cached value must parse as an integer.
        if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 3) {
            if (Integer.parseInt(this.getPageCache().get("tasksaleindex_item")) >= 5) {
                // This clears the same list that setFilter appends to after this method returns,
                // so the cancel-state and expire-state conditions added there still apply.
                e.getQFilters().clear();
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> paramMap = formShowParameter.getCustomParams();
            Object indexQf = paramMap.get("qfilter");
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

        QFilter personFil = new QFilter("personid", "!=", currentUserId);
        // The quality result is compared with the character '0'.
        QFilter quaResultFil = new QFilter("qualityresult", "=", '0');
        QFilter checkPersonFil = new QFilter("orignalperson", "=", currentUserId);
        QFilter reformPersonFil = new QFilter("reformperson", "=", currentUserId);

        // The task must belong to another person, have quality result '0', and have the current
        // user as the original or the reform person.
        return personFil.and(quaResultFil).and(checkPersonFil.or(reformPersonFil));

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (needSkipPages.contains(formId)) {
            // 跳过需要跳过的表单
            return;
        }
        String itemKey = evt.getItemKey();
        String state = this.getPageCache().get("state");
        String poolType = this.getPageCache().get("pooltype");
        // The reassignment check runs only for the processing pool when the state is neither
        // audit-passed nor audit-not-passed. It is skipped for refresh and mytask_ask.
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)
                && !TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state) && !"refresh".equals(itemKey)
                && !"mytask_ask".equals(itemKey)) {
            ListSelectedRowCollection selected = ((BillList) this.getControl("billlistap")).getSelectedRows();
            for (int i = 0; i < selected.size(); i++) {
                Long id = Long.valueOf(selected.get(i).getPrimaryKeyValue() + "");
                // The first selected task that fails this check cancels the click and stops the
                // loop, so only one tip is shown.
                if (TaskQueryServiceHelper.isTaskforcurrentperson(id)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("此任务已重分配，请刷新页面。",
                                    "MytaskListPlugin_0", "ssc-task-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
        // Permissions are checked only when an sscid was cached on entry from the index page. Only
        // mytask_ask and mytask_modifypriority are checked.
        String sscId = this.getPageCache().get("sscid.id");
        /*权限控制*/
        if (StringUtils.isNotEmpty(sscId)) {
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

    /**
     * The requested operation key is cached as the action before any checks run, even if the
     * checks later reject the selection.
     */
    private void noPass(String operationKey) {
        this.getPageCache().put("action", operationKey);
        BillList billlistap = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if (!checkTaskState(selectedRows, operationKey)) {
            return;
        }
        // The not-pass flow handles exactly one task, so a multi-row selection is rejected.
        if (selectedRows.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一条任务处理。",
                            "MytaskListPlugin_6", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // The incoming key is replaced with the not-pass button key, so the decision-item lookup
        // and both dialogs always receive bd_nopass.
        operationKey = OPERATIONKEY_NOPASS;
        Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
        List<Long> idList = Collections.singletonList(id);
        DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(idList, "task_task");
        if (!CollectionUtils.isEmpty(taskObjs)) {
            for (DynamicObject task : taskObjs) {
                String billnumber = task.getString("billnumber");
                // Any inquiry-bill task stops the whole operation before a dialog opens.
                if (FORM_DHC_INQUIRYBILL.equals(billnumber)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，不能处理，请重新选择。",
                                    "MytaskListPlugin_63", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                boolean isEmbed = task.getBoolean("billtype.isembed");
                // With a single selected id this caches the embed flag of that task's bill type.
                // If the query returned several rows, the last row's value would remain.
                this.getView().getPageCache().put("isembed", String.valueOf(isEmbed));
            }

        }
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(operationKey, idList);
        // If decision items are configured for not-pass, the decision dialog opens. Otherwise the
        // withdrawal dialog opens, both with the same single id.
        if (relationList != null && 0 != relationList.size()) {
            openDecisionItemDialog(this.getView(), operationKey, idList, null, null, null, null);
        } else {
            // 如果配置的审批项没有配置审批不通过，则走重新提交界面
            openWithDrawalDialog(this.getView(), operationKey, idList, null, null, null, null, null);
        }
    }

}
