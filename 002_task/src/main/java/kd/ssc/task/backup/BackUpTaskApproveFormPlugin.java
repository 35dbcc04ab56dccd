package kd.ssc.task.backup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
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
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务审批表单插件
 */
public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    private static final String OPERATIONKEY_PASS = "bar_pass";// 审核通过
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";// 审核不通过
    private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";// 打回
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";

    // 暂挂界面名称
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    // 退扫界面名称
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";

    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    private static final String CACHE_SSC_DECISION_ID = "ssc_decisionitem_id";

    private static final String CBK_CHOSE_OPINION = "chooseOpinion";

    private static final String SELECTBREAKRULE = "selectbreakrule";
    //选中质检操作的行内容
    private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
    //选中质检纠正操作的行内容
    private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
    //质检复核表单
    private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";

    // 是否必须录入,用于判断必录是否必录
    private static final String FIELD_ISMUSTINPUT = "isMustInput";
    /**
     * "0" marks the field as required and "1" marks it as optional.
     */
    private static final String IS_MUSTINPUT = "0";
    private static final String IS_NOT_MUSTINPUT = "1";

    // 决策打回
    private static final String DECISION_REJECTION = "decisionrejection";

    // 折叠/展开标签
    private static final String LABEL_FOLD_OP = "foldapproveop";
    private static final String LABEL_UNFOLD_OP = "unfoldapproveop";

    @Override
    public void registerListener(EventObject evt) {
        // The form must be opened with a Long "taskid" custom parameter. A missing value fails on
        // unboxing before any listener is registered.
        long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));
        // The allowed decision items are read once, for the not-pass operation, and the filter
        // below reuses them for every F7 open.
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(taskId));
        BasedataEdit curDecisionItem = this.getControl("curdecisionitem");
        curDecisionItem.addBeforeF7SelectListener(event -> {
            //设置单据下可以选取的决策建议项
            if (!CollectionUtils.isEmpty(relationIds)) {
                // This branch is skipped when relationIds is empty, so no filter is added and the
                // F7 is not narrowed to these items.
                QFilter idFilter = new QFilter("id", "in", relationIds);
                // Assumes billInfo holds a non-empty "sscid" list. Only its first entry is used.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
                event.addCustomQFilter(idFilter.and(baseDataFilter));
            }
        });

        // 从我的任务列表中打开时需要处理行选择事件
        String poolTypeMyTask = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        // Row clicks are listened to only when pooltype-mytask is set and is not "2".
        if (StringUtils.isNotEmpty(poolTypeMyTask) && !"2".equals(poolTypeMyTask)) {
            AbstractGrid taskBill = this.getView().getControl("entryentity");
            taskBill.addRowClickListener(this);
        }

        // 暂挂信息
		BasedataEdit pendingopinions = this.getControl("pendingopinions");
		pendingopinions.addBeforeF7SelectListener(this);
		pendingopinions.addAfterF7SelectListener(this);

        this.addClickListeners(new String[]{LABEL_FOLD_OP, LABEL_UNFOLD_OP});
    }

    @Override
    public void initialize() {
        // The ApprovalRecord control type is registered before the base initialization runs.
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();

        this.addItemClickListeners(new String[]{"toolbarap"});

        TextEdit opinionField = this.getControl("opinion");
        opinionField.addButtonClickListener(this);

        this.addClickListeners(new String[]{"save", "submit", "submitandnext",
                "cancelpending", "cancelrescan", "nexttask", "rescanopinion",
                "approvalrecordtabpage", "pauserecordpanel",
                "withdrawal", DECISION_REJECTION, "collapsevector", "expandvector"});
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();

        // 页面加载完成之前点击，直接返回
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        // A blank flag or the string "true" both count as still loading. Clicks are processed only
        // once the cache holds some other value.
        if (StringUtils.isBlank(isload) || Boolean.TRUE.toString().equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。", "TaskApprevalPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }

        // 判断此任务是否被取消
        String taskId =  this.getPageCache().get("taskid");
        // A missing or non-numeric taskid becomes -1 here instead of throwing. No history row then
        // matches, and the cancel check is passed over.
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[] {qFilter});
        // This check runs before every handled click, including fold, unfold, collapse and expand.
        // Only a task_taskhistory row in the CANCEL state stops the click.
        if (dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。", "TaskApprevalPlugin_47", "ssc-task-formplugin", new Object[0]));
            return;
        }


        // "opinion" reaches this handler through the button-click listener added in initialize,
        // not through addClickListeners.
        if ("opinion".equals(fieldKey)) {
            this.showOpinionF7Form();
        } else if ("rescanopinion".equals(fieldKey)) {
            this.openRescanDialog();
        } else if ("withdrawal".equals(fieldKey)) {
            openWithDrawalDialog();
        } else if ("nexttask".equals(fieldKey)) {
            this.doNextTask();
        } else if ("save".equals(fieldKey)) {
            // 操作log触发点：点击“保存”按钮时
            //【任务“保存”操作】
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "TaskApprevalPlugin_57", "ssc-task-formplugin");
            MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务“保存”操作。", "TaskApprevalPlugin_56", "ssc-task-formplugin");
            // The log entry is written before doSave runs, so it is recorded whether or not the
            // save succeeds.
            addOperationLog("save", opName, opDes);
            // 点击保存之后需要调用回单保存操作
            boolean success = this.doSave(true);
            if (success) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "TaskApproveFormPlugin_15", "ssc-task-formplugin", new Object[0]));
            }
        } else if ("submit".equals(fieldKey)) {
            // 操作log触发点：点击“提交”按钮时
            //【任务提交操作】

            MultiLangEnumBridge opName = new MultiLangEnumBridge("提交", "TaskApprevalPlugin_59", "ssc-task-formplugin");
            MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务提交操作。", "TaskApprevalPlugin_58", "ssc-task-formplugin");
            addOperationLog("submit", opName, opDes);

            // Embedded bills go through doSubmit. All others go through doSubmitNew. The same
            // split applies to submit-and-next.
            if (this.isEmbedBill()) {
                this.doSubmit(false);
            } else {
                this.doSubmitNew(false);
            }
        } else if ("submitandnext".equals(fieldKey)) {
            // 操作log触发点：点击“提交并下一条”按钮时
            //【任务“提交并下一条”操作】

            MultiLangEnumBridge opName = new MultiLangEnumBridge("提交并下一条", "TaskApprevalPlugin_61", "ssc-task-formplugin");
            MultiLangEnumBridge opDes = new MultiLangEnumBridge("提交并下一条操作。", "TaskApprevalPlugin_60", "ssc-task-formplugin");
            addOperationLog("submitAndNext", opName, opDes);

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
            // The fold label passes false and the unfold label passes true.
            this.unfoldOperation(false);
        } else if (LABEL_UNFOLD_OP.equals(fieldKey)) {
            this.unfoldOperation(true);
        } else if ("collapsevector".equalsIgnoreCase(fieldKey)) { // 单据折叠按钮
            // Collapse hides its own button together with the entry grid and shows the expand
            // button. Expand does the reverse, so exactly one of the two buttons is visible.
            this.getView().setVisible(Boolean.FALSE, new String[] {"collapsevector", "entryentity"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"expandvector"});
        } else if ("expandvector".equalsIgnoreCase(fieldKey)) { // 单据展开按钮
            this.getView().setVisible(Boolean.TRUE, new String[] {"collapsevector", "entryentity"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"expandvector"});
        }
    }

    private void doSaveNew() {

    }

    /**
     * 日志记录
     *
     * @param opKey
     */
    private void addOperationLog(String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDes) {
        String approveFormId = TaskApprevalHelper.getApproveFormId();
        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null, approveFormId, opKey, opName, opDes);
        LogServiceHelper.addLog(opLogAppInfo);
    }

    /**
     * @Description 批退原因
     */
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
        // 获取到业务类型的id
        String taskid = this.getPageCache().get("taskid");
        // Unlike the click check, this throws if the cached taskid is missing or not numeric.
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询到此任务的业务单据。", "TaskApprevalPlugin_44", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("无法打开批退原因列表。未查询到此任务的任务类型。", "TaskApprevalPlugin_45", "ssc-task-formplugin", new Object[0]));
            return;
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // Only the first bill type and task type returned for the task decide which reasons are
        // listed.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));

        // 以下是判断是否是全局共享
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        QFilter enableFil = new QFilter("enable", "=", '1');
        filter.setFilter(baseDataFilter);
        filter.setFilter(enableFil);
        para.setListFilterParameter(filter);

        // The chosen rows come back under the action id "reWithdrawal".
        para.setCloseCallBack(new CloseCallBack(this, "reWithdrawal"));
        // Reasons chosen earlier are kept in the page cache as a JSON list of Long ids and shown
        // preselected when the list reopens.
        String withdrawal = this.getPageCache().get("withdrawal");
        if (StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);

    }

    /**
     * @Description 打开抽查退扫原因列表
     */
    private void openRescanDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALRESCAN);
        para.getOpenStyle().setShowType(ShowType.Modal);

        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        String taskid = this.getPageCache().get("taskid");
        List<Long> taskIds = new ArrayList<Long>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("未能打开“退扫原因列表”。错误原因：未查询到此任务的业务单据。", "TaskApprevalPlugin_53", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。", "TaskApprevalPlugin_54", "ssc-task-formplugin", new Object[0]));
            return;
        }
        RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
        Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));

        // 以下是判断是否是全局共享
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);

        // The chosen rows come back under the action id "reRescan". Earlier picks are read from
        // the "rescan" cache entry.
        para.setCloseCallBack(new CloseCallBack(this, "reRescan"));
        String withdrawal = this.getPageCache().get("rescan");
        if (StringUtils.isNotEmpty(withdrawal)) {
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);
    }

    /**
     * 下一条
     */
    private void doNextTask() {
        String taskId = (String) this.getPageCache().get("taskid");
        String poolType = this.getPageCache().get("pooltype");
        String poolTask = this.getPageCache().get("pooltype-mytask");

        DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        // 历史任务
        if (curtask == null) {
            // When the task is no longer in task_task, it is looked up in history by its source
            // task id. If both lookups miss, curtask is passed on as null.
            QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
            curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
        }
        TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask,null);
    }

    /**
     * 提交逻辑处理
     * @param isNext 提交后是否执行下一条
     */
    public void doSubmit(boolean isNext) {

        // Marks this as a submit rather than a save for the later steps that read the page cache.
        this.getView().getPageCache().put("isSave","false");
        IFormView view = this.getView();
        Map<String, Object> customParams = (Map<String, Object>) view.getFormShowParameter().getCustomParams();
        // These defaults apply when the form has no custom parameters. An empty billid would then
        // make Long.parseLong below throw on the KDCC voucher paths.
        Long billtypeid = 0L; // 业务类型
        Long tasktypeid = 0L; // 任务类型
        String billnumber = "";
        String billid = "";
        String billNo = null;
        if (customParams != null) {
            billtypeid = (Long) customParams.get("billtypeid");
            tasktypeid = (Long) customParams.get("tasktypeid");
            billnumber = (String) customParams.get("billnumber");
            billid = (String) customParams.get("billid");
            billNo = VoucherUtil.getTaskBillNo(billid);
        }

        // The flag, the operation and the decision item are cached as strings so that later steps,
        // such as dialog callbacks, can read them.
        this.getPageCache().put("isNext", isNext ? "true" : "false");

        IDataModel model = this.getModel();

        String operation = (String) model.getValue("operationgroupfield");
        this.getPageCache().put("operation", operation);
        String decisionitem = (String) model.getValue("decisionitem");
        boolean isSuccess = false;
        this.getPageCache().put("decisionitem", decisionitem);

        boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
        // The mandatory-field check runs before any operation, and a failure ends the submit with
        // nothing done.
        if (!this.checkMustRecord(operation)) {
            return;
        }
        // Operation codes: "1" approve, "2" reject (refined by decisionitem), "3" pend, "4"
        // rescan. Any other value does nothing.
        if ("1".equals(operation)) {
            // 审核通过前的凭证校验
            if (isKDCC) {
                // For KDCC, the voucher is verified before approval, and a failed check stops the
                // approval.
                if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber,
                    Long.parseLong(billid), view, "submited")) {
                    return;
                }
            }
            this.auditPass0();
        } else if ("2".equals(operation)) {

            /*打回校验*/
            if (!decisionitem.equals("3") && isKDCC) {
                if (!VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid),
                    view, "nopass", billNo)) {
                    return;
                }
            }

            switch (decisionitem) {
                case "1":
                // Decision items "1" and "2" both take the plain not-pass path.
                case "2":
                    this.nopass();
                    break;
                case "3": // 批退
                    // isSuccess is set only by the 批退, 暂挂/批退, 暂挂 and 退扫 branches. After auditPass0
                    // or nopass it stays false, so "submit and next" does not open the next task
                    // from this method.
                    isSuccess = this.processRet();
                    break;
                case "4": // 暂挂/批退
                    isSuccess = this.returnboth();
                    break;
                default:
                    break;
            }
        } else if ("3".equals(operation)) { // 暂挂
            isSuccess = this.pendBillData();
        } else if ("4".equals(operation)) { // 退扫
            isSuccess = this.rescan();
        }

        String hasDecision = (String) this.getPageCache().get("hasDecision");
        // 提交成功并且下一条，弹窗校验失败不要弹下一条，已转入后台提交不能返回
        if (isNext && isSuccess && this.getView().getPageCache().get("submitResult") == null && hasDecision == null) {
            String taskId = (String) this.getPageCache().get("taskid");
            String poolType = this.getPageCache().get("pooltype");
            String poolTask = this.getPageCache().get("pooltype-mytask");

            // The current task is read from cache first and falls back to history by source task
            // id. The source page id is passed on so the next task can relate to the page that
            // opened this one.
            DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
            if (curtask == null) {
                QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
            }
            String sourcePageId = (String) view.getPageCache().get("sourcePageId");
            TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, sourcePageId);
        }
    }

}
