package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务审批
 * */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    private static final String OPERATIONKEY_PASS = "bar_pass";
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";

    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";

    private static final String CACHE_SSC_DECISION_ID = "ssc_decisionitem_id";

    private static final String CBK_CHOSE_OPINION = "chooseOpinion";

    private static final String SELECTBREAKRULE = "selectbreakrule";

    private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
    private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
    private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";

    private static final String FIELD_ISMUSTINPUT = "isMustInput";
    private static final String IS_MUSTINPUT = "0";
    private static final String IS_NOT_MUSTINPUT = "1";
    private static final String DECISION_REJECTION = "decisionrejection";

    private static final String LABEL_FOLD_OP = "foldapproveop";
    private static final String LABEL_UNFOLD_OP = "unfoldapproveop";
    private static final String TAB_MODE = "tabmode";
    private static final String TABMODE_ASSIST = "tabmode_assist";
    private static final String TAB_MODE_PAGEID = "tabmodePageID";
    private static final String RESIDENT_MODE_ASSIST = "splitpanelap2";
    private static final String RESIDENT_MODE_PAGEID = "residentPageID";
    private static final String FLE_CHECK_POINT = "checkpointpanelap";
    private static final String FLE_CONFIRMED = "flex_confirmed";
    private static final String CONTAINER_AUDIT = "auditsplitcontainer";

    private static final String KEY_CLICKKEY = "key_clickKey";
    private static final String KEY_BILLOP_INGOREWARN = "key_billOp_ingoreWarn";

    private static final String CALLBACKID_BILLOP = "callBackId_billOp";

    @Override
    public void registerListener(EventObject evt) {
        // The "taskid" custom parameter must be present. Casting a missing value to Long and
        // unboxing it throws here, before any listener is registered.
        long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));

        //获取不通过操作可用的审批结果ID
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(TaskApproveFormPlugin.OPERATIONKEY_NOPASS, Collections.singletonList(taskId));

        // 审批结果
        BasedataEdit curDecisionItem = (BasedataEdit) this.getControl("curdecisionitem");
        // relationIds and billInfo are read once, at registration, and this listener reuses them
        // on every F7 open. When relationIds is empty, no filter is added and the approval result
        // list is left unfiltered.
        curDecisionItem.addBeforeF7SelectListener(args -> {
            if (!CollectionUtils.isEmpty(relationIds)) {
                QFilter idFilter = new QFilter("id", "in", relationIds);
                // Only the first sscid is used. An empty sscid list throws here when the F7 opens.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
                args.addCustomQFilter(idFilter.and(baseDataFilter));
            }
        });

        //审批意见
        BasedataEdit pendingopinions = (BasedataEdit) this.getControl("pendingopinions");
        pendingopinions.addBeforeF7SelectListener(this);
        pendingopinions.addAfterF7SelectListener(this);

        addClickListeners(new String[]{LABEL_FOLD_OP, LABEL_UNFOLD_OP});
        addClickListeners(new String[]{"itemcount"});
        Tab tabAp = (Tab) getView().getControl(TAB_MODE);
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        // ApprovalRecord is registered as a control type before the base initialization runs.
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();
        this.addItemClickListeners(new String[]{"toolbarap"});

        TextEdit opinionField = (TextEdit)this.getControl("opinion");
        opinionField.addButtonClickListener(this);

        this.addClickListeners(new String[]{"save", "submit", "submitandnext", "cancelpending", "cancelrescan", "nexttask", "rescanopinion", "approvalrecordtabpage", "pauserecordpanel", "withdrawal", "decisionrejection"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String fieldKey = control.getKey();

        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        if (!StringUtils.isBlank(isload) && !"true".equals(isload)) {
            // 任务已被取消时，不再执行任何操作
            String taskId = this.getPageCache().get("taskid");
            // NumberUtils.toLong turns a missing or non-numeric cached task id into -1 instead of
            // throwing, so this cancel check runs without an exception even when the page cache
            // holds no task id.
            QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory","state", new QFilter[]{qFilter});
            // Only a history row whose state equals the CANCEL value blocks the action. When no
            // history row is found, the click goes on as normal.
            if(dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。","TaskApprevalPlugin_47",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Records which control started this action before dispatching, so later callbacks can
            // tell which button opened a dialog.
            this.getPageCache().put(KEY_CLICKKEY, fieldKey);
            if ("opinion".equals(fieldKey)) {
                showOpinionF7Form();
            } else if ("rescanopinion".equals(fieldKey)) {
                openRescanDialog();
            } else if ("withdrawal".equals(fieldKey)) {
                //批退原因
                this.openWithDrawalDialog();
            } else if ("nexttask".equals(fieldKey)) {
                this.doNextTask();
            } else if ("save".equals(fieldKey)) {

                MultiLangEnumBridge opName = new MultiLangEnumBridge(
                        "保存","TaskApprevalPlugin_57","ssc-task-formplugin");
                MultiLangEnumBridge opDes = new MultiLangEnumBridge(
                        "任务“保存”操作。","TaskApprevalPlugin_56","ssc-task-formplugin");
                // The operation log is written before doSave runs, so it is recorded whether or
                // not the save succeeds.
                this.addOperationLog("save",opName,opDes);

                boolean success = this.doSave(true);
                // The success tip is shown only when doSave reports true. On failure, no tip is
                // shown here.
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","TaskApproveFormPlugin_15",
                            "ssc-task-formplugin", new Object[0]));
                }
            } else if ("submit".equals(fieldKey)) {

                MultiLangEnumBridge opName = new MultiLangEnumBridge(
                        "提交","TaskApprevalPlugin_59","ssc-task-formplugin");
                MultiLangEnumBridge opDes = new MultiLangEnumBridge(
                        "任务提交操作。","TaskApprevalPlugin_58","ssc-task-formplugin");
                this.addOperationLog("submit",opName,opDes);

                // Embedded-bill tasks go through doSubmit and all others go through doSubmitNew.
                // The flag is true only for "submit and next".
                if (this.isEmbedBill()) {
                    this.doSubmit(false);
                } else {
                    this.doSubmitNew(false);
                }
            } else if ("submitandnext".equals(fieldKey)) {

                MultiLangEnumBridge opName = new MultiLangEnumBridge(
                        "提交并下一条","TaskApprevalPlugin_61","ssc-task-formplugin");
                MultiLangEnumBridge opDes = new MultiLangEnumBridge(
                        "提交并下一条操作。","TaskApprevalPlugin_60","ssc-task-formplugin");
                this.addOperationLog("submitAndNext",opName,opDes);

                if (this.isEmbedBill()) {
                    this.doSubmit(true);
                } else {
                    this.doSubmitNew(true);
                }
            } else if ("cancelpending".equals(fieldKey)) {
                this.cancelPause();
            } else if ("cancelrescan".equals(fieldKey)) {
                this.cancelRescan();
            } else if (DECISION_REJECTION.equals(fieldKey)) {
                this.openDecisionRejectionDialog();
            } else if (LABEL_FOLD_OP.equals(fieldKey)) {
                unfoldOperation(false);
            } else if (LABEL_UNFOLD_OP.equals(fieldKey)) {
                unfoldOperation(true);
            } else if ("itemcount".equals(fieldKey)) {
                Tab tabMode = (Tab) getView().getControl(TAB_MODE);
                tabMode.activeTab(TABMODE_ASSIST);
                // The checkpoint scroll is sent as a client callback 500 ms later, not right after
                // activeTab. This way it runs after the tab switch has reached the client.
                this.getView().addClientCallBack("activeCheckpoint", 500);
                changeApproveTabVisible(Boolean.FALSE);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。","TaskApprevalPlugin_0",
                    "ssc-task-formplugin", new Object[0]));
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String eventName = e.getName();
        if ("activeCheckpoint".equals(eventName)) {
            IFormView assistView = getCurAssistViewByPgCache();
            assistView.scrollIntoView(FLE_CHECK_POINT);
            // The scroll is set on the assist view. sendFormAction pushes that view's pending
            // actions out through this view.
            this.getView().sendFormAction(assistView);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        Tab tabAp = (Tab) getView().getControl(TAB_MODE);
        String currentTab = tabAp.getCurrentTab();
        // Switching to the approve tab recounts the unticked checkpoints. Switching to the assist
        // tab only hides the approve-side controls.
        if ("tabmode_approve".equals(currentTab)) {
            changeApproveTabVisible(Boolean.TRUE);
            // Counts the checkpoint rows that are not ticked. For example, 5 rows with 2 ticked
            // show a count of 3. A missing assist model or entry gives 0.
            int itemCount = 0;
            IDataModel assistModel = getCurAssistModelByPgCache();
            if (assistModel != null) {
                DynamicObjectCollection entityCheckPoint = assistModel.getEntryEntity("entryentity");
                if (entityCheckPoint != null) {
                    for (DynamicObject recordDo : entityCheckPoint) {
                        boolean selected = recordDo.getBoolean("checkboxfield");
                        if (!selected) {
                            itemCount++;
                        }
                    }
                }
            }
            setCheckPointItemCount(itemCount);
        } else if ("tabmode_assist".equals(currentTab)) {
            changeApproveTabVisible(Boolean.FALSE);
        }
    }

    private void addOperationLog(String opKey,MultiLangEnumBridge opName,MultiLangEnumBridge opDes){
        // The log entry is built against the approve form id, not this view's own form id. It goes
        // out through LogServiceHelper.
        String approveFormId = TaskApprevalHelper.getApproveFormId();
        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(),null,approveFormId,opKey,opName,opDes);
        LogServiceHelper.addLog(opLogAppInfo);
    }

    private void openWithDrawalDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("task_withdrawal");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.setHasRight(true);
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setLookUp(true);
        para.setShowTitle(false);
        String taskid = this.getPageCache().get("taskid");
        // Long.valueOf throws when the cached task id is missing or not numeric.
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // The bill type is checked before the task type, and each has its own error message. Only
        // the first bill type and first task type choose the withdrawal reasons.
        if (billTypeList != null && billTypeList.size() != 0) {
            if (taskTypeList != null && taskTypeList.size() != 0) {
                WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
                Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
                ListFilterParameter filter = new ListFilterParameter();
                filter.setFilter(new QFilter("id", "in", idSet));
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
                QFilter enableFil = new QFilter("enable", "=", '1');
                filter.setFilter(baseDataFilter);
                filter.setFilter(enableFil);
                para.setListFilterParameter(filter);
                // The selection comes back through the "reWithdrawal" close callback.
                para.setCloseCallBack(new CloseCallBack(this, "reWithdrawal"));
                // Reasons picked earlier are kept in the page cache as a JSON list of Long ids and
                // are preselected when the list reopens.
                String withdrawal = this.getPageCache().get("withdrawal");
                if (StringUtils.isNotEmpty(withdrawal)) {
                    para.setSelectedRows(((ArrayList) SerializationUtils.fromJsonStringToList(withdrawal, Long.class)).toArray());
                }

                view.showForm(para);
            } else {
                view.showErrorNotification(ResManager.loadKDString("无法打开批退原因列表。未查询到此任务的任务类型。","TaskApprevalPlugin_45",
                        "ssc-task-formplugin", new Object[0]));
            }
        } else {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询到此任务的业务单据。","TaskApprevalPlugin_44",
                    "ssc-task-formplugin", new Object[0]));
        }

    }

    private void openRescanDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALRESCAN);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The modal is targeted at the "tabap" container.
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        String taskid = this.getPageCache().get("taskid");
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // Same checks as the withdrawal dialog. Only the first bill type and first task type
        // choose the rescan reasons.
        if (billTypeList != null && billTypeList.size() != 0) {
            if (taskTypeList != null && taskTypeList.size() != 0) {
                RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
                Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
                ListFilterParameter filter = new ListFilterParameter();
                filter.setFilter(new QFilter("id", "in", idSet));
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
                filter.setFilter(baseDataFilter);
                para.setListFilterParameter(filter);
                // The selection comes back through the "reRescan" close callback. Reasons picked
                // earlier are read from the "rescan" page cache entry.
                para.setCloseCallBack(new CloseCallBack(this, "reRescan"));
                String withdrawal = this.getPageCache().get("rescan");
                if (StringUtils.isNotEmpty(withdrawal)) {
                    para.setSelectedRows(((ArrayList) SerializationUtils.fromJsonStringToList(withdrawal, Long.class)).toArray());
                }

                view.showForm(para);
            } else {
                view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。","TaskApprevalPlugin_54",
                        "ssc-task-formplugin", new Object[0]));
            }
        } else {
            view.showErrorNotification(ResManager.loadKDString("未能打开“退扫原因列表”。错误原因：未查询到此任务的业务单据。","TaskApprevalPlugin_53",
                    "ssc-task-formplugin", new Object[0]));
        }

    }

    private void doNextTask() {
        String taskId = this.getPageCache().get("taskid");
        String poolType = this.getPageCache().get("pooltype");
        String poolTask = this.getPageCache().get("pooltype-mytask");
        String selectProperties = "id,personid,sscid,receivetime,state";
        // Only these fields are loaded from task_task or task_taskhistory, and getNextTask works
        // from them.
        DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId, "task_task", selectProperties);
        if (curtask == null) {
            // When the task is no longer in task_task, its record is looked up in task_taskhistory
            // by sourcetaskid. A current task and a finished one both reach getNextTask this way.
            QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
            curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[]{idFilter});
        }
        TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, null);
    }
}
