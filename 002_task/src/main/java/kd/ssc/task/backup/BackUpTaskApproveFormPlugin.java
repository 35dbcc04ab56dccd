/*
 * Runs the approval form for one shared-service task. On first data creation it copies the show
 * parameters into the page cache, opens the business bill either in an iframe or as a child view
 * in billcontainer, and sets which approval controls are visible for the task's state and
 * operation. Button clicks and toolbar items first check that loading has finished and that the
 * task is not cancelled, then route to save, submit, pause, rescan or return handling. The page
 * cache is the shared state between steps: taskid, the child pageID, the withdrawal id JSON,
 * decisionitem, hasDecision and isNext are written in one event and read in later ones. Embedded
 * bills are submitted through doSubmit with iframe messages; other bills go through doSubmitNew
 * and TaskApproveService. Dialog and confirm results come back through closedCallBack and
 * confirmCallBack, keyed by action id.
 */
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
import java.util.HashMap;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.TaskPauseOrCancel;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import com.alibaba.fastjson.JSON;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;

/**
 * 任务审批表单插件
 */
public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    private static final String OPERATIONKEY_PASS = "bar_pass";// 审核通过
    /**
     * Operation key used by registerListener to find the decision items linked to the not-pass
     * action; other methods pass the same literal "bd_nopass" directly.
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";// 审核不通过
    private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";// 打回
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";

    // 暂挂界面名称
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    // 退扫界面名称
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";

    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    /**
     * Same text as the page-cache key that processDecisionItemData and nextBillNoPassHandle write
     * with the current decision item id; auditHandle reads it back as decisionitemid.
     */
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
     * Values stored under isMustInput: "0" makes the current decision item mandatory and "1"
     * optional. propertyChanged and setApproveInfoVisible write them; checkMustRecord and
     * doSubmitNew compare against "0".
     */
    private static final String IS_MUSTINPUT = "0";
    private static final String IS_NOT_MUSTINPUT = "1";

    // 决策打回
    private static final String DECISION_REJECTION = "decisionrejection";

    // 折叠/展开标签
    private static final String LABEL_FOLD_OP = "foldapproveop";
    /**
     * foldapproveop collapses the operation panel through unfoldOperation(false) and
     * unfoldapproveop expands it; unfoldOperation keeps only one of the two labels visible.
     */
    private static final String LABEL_UNFOLD_OP = "unfoldapproveop";

    @Override
    public void registerListener(EventObject evt) {
        // Reads the task id straight from the show parameters, not from the page cache. The
        // parameter must be present and be a Long, or the unboxing cast fails.
        long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        // Bill info and decision-item ids are looked up once here and captured by the F7 lambda
        // below, so later selections reuse these lists without querying again.
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(taskId));
        BasedataEdit curDecisionItem = this.getControl("curdecisionitem");
        // Limits the current-decision-item F7 to the relation ids, further filtered by the
        // base-data sharing filter of the task's SSC (first sscid entry). When the task has no
        // linked decision items, no custom filter is added.
        curDecisionItem.addBeforeF7SelectListener(event -> {
            //设置单据下可以选取的决策建议项
            if (!CollectionUtils.isEmpty(relationIds)) {
                QFilter idFilter = new QFilter("id", "in", relationIds);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
                event.addCustomQFilter(idFilter.and(baseDataFilter));
            }
        });

        // 从我的任务列表中打开时需要处理行选择事件
        String poolTypeMyTask = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        // The row-click listener on the checkpoint grid is added only when the form came from the
        // my-task list with a mytask pool type other than "2"; setApproveInfoVisible treats "2" as
        // a completed my-task item. For example, "1" registers the listener and "2" does not.
        if (StringUtils.isNotEmpty(poolTypeMyTask) && !"2".equals(poolTypeMyTask)) {
            AbstractGrid taskBill = this.getView().getControl("entryentity");
            taskBill.addRowClickListener(this);
        }

        // 暂挂信息
		BasedataEdit pendingopinions = this.getControl("pendingopinions");
		// The same plugin handles both F7 events; beforeF7Select narrows the pending-reason list
		// by SSC sharing, allowed ids and hidden = "0".
		pendingopinions.addBeforeF7SelectListener(this);
		pendingopinions.addAfterF7SelectListener(this);

        // The fold and unfold labels are clickable; click() sends them to unfoldOperation.
        this.addClickListeners(new String[]{LABEL_FOLD_OP, LABEL_UNFOLD_OP});
    }

    @Override
    public void initialize() {
        // Registers the ApprovalRecord control type before super.initialize; setAuditRecord and
        // cancelPause later cast the pauserecordap control to ApprovalRecord.
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();

        this.addItemClickListeners(new String[]{"toolbarap"});

        // The opinion field's button raises click() with key "opinion", which opens the
        // approval-opinion picker in showOpinionF7Form.
        TextEdit opinionField = this.getControl("opinion");
        opinionField.addButtonClickListener(this);

        // Every key listed here is handled in click(); keys missing from this list never reach it.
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
        if (StringUtils.isBlank(isload) || Boolean.TRUE.toString().equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。", "TaskApprevalPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }

        // 判断此任务是否被取消
        String taskId =  this.getPageCache().get("taskid");
        // NumberUtils.toLong turns a missing or malformed cached id into -1, so the query then
        // matches no history row and the cancel check passes instead of throwing.
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[] {qFilter});
        // A history row whose state is CANCEL blocks every button below, so no action is attempted
        // on a task that has already been cancelled elsewhere.
        if (dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。", "TaskApprevalPlugin_47", "ssc-task-formplugin", new Object[0]));
            return;
        }


        // Dispatches on the clicked control key. Each branch owns its own validation, so the
        // checks above are the only ones shared by all buttons.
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
            // The operation log is written before saving, so the log entry appears even when the
            // save below fails.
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

            // Embedded bills (isembed show parameter true) go through doSubmit, which posts iframe
            // messages and runs local handlers. Other bills go through doSubmitNew, which
            // validates and then delegates to TaskApproveService.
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
            this.unfoldOperation(false);
        } else if (LABEL_UNFOLD_OP.equals(fieldKey)) {
            this.unfoldOperation(true);
        } else if ("collapsevector".equalsIgnoreCase(fieldKey)) { // 单据折叠按钮
            // Collapsing hides both the collapse button and the entry grid and shows the expand
            // button; expandvector reverses the three visibilities.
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
        // The log is written against the approve form id from TaskApprevalHelper rather than this
        // view's form id, with no bill data attached.
        String approveFormId = TaskApprevalHelper.getApproveFormId();
        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null, approveFormId, opKey, opName, opDes);
        LogServiceHelper.addLog(opLogAppInfo);
    }

    /**
     * @Description 批退原因
     */
    private void openWithDrawalDialog() {
        IFormView view = this.getView();
        // Opens a lookup list of task_withdrawal records in a 960×580 modal window. The selected
        // rows come back to closedCallBack under the "reWithdrawal" action id.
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
        // Long.valueOf needs the taskid that afterCreateNewData cached; the bill info map supplies
        // billtype, tasktypeid and sscid lists for this task.
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // Both lists are checked before their first element is used, so a task with no bill type
        // or no task type shows an error instead of failing on get(0).
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("打开批退原因列表失败，未查询到此任务的业务单据。", "TaskApprevalPlugin_44", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(ResManager.loadKDString("无法打开批退原因列表。未查询到此任务的任务类型。", "TaskApprevalPlugin_45", "ssc-task-formplugin", new Object[0]));
            return;
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // Only the first bill type and the first task type pick the allowed withdrawal ids; the
        // bill info is for a single task.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));

        // 以下是判断是否是全局共享
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        QFilter enableFil = new QFilter("enable", "=", '1');
        // The filter that takes effect is: id among the allowed ids, AND visible to the task's SSC
        // under base-data sharing, AND enable equal to the character '1'.
        filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter).and(enableFil));
        para.setListFilterParameter(filter);

        para.setCloseCallBack(new CloseCallBack(this, "reWithdrawal"));
        String withdrawal = this.getPageCache().get("withdrawal");
        if (StringUtils.isNotEmpty(withdrawal)) {
            // Reopening the dialog pre-selects the ids chosen last time, which closedCallBack
            // stores as a JSON array under the "withdrawal" cache key.
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);

    }

    /**
     * @Description 打开抽查退扫原因列表
     */
    private void openRescanDialog() {
        IFormView view = this.getView();
        // Shows the rescan-reason form as a modal in the tabap target, filtered by ids allowed for
        // the task's first bill type and task type and by SSC sharing. Unlike the withdrawal list,
        // no enable filter is applied.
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
        filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter));
        para.setListFilterParameter(filter);

        para.setCloseCallBack(new CloseCallBack(this, "reRescan"));
        String withdrawal = this.getPageCache().get("rescan");
        if (StringUtils.isNotEmpty(withdrawal)) {
            // Pre-selects the ids held under the "rescan" cache key; afterCreateNewData seeds that
            // key from the unpassreasondata show parameter.
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);
    }

    /**
     * 下一条
     */
    private void doNextTask() {
        String taskId = this.getPageCache().get("taskid");
        String poolType = this.getPageCache().get("pooltype");
        String poolTask = this.getPageCache().get("pooltype-mytask");

        // Looks the task up in task_task first. When it has already moved to history, the history
        // row is found by sourcetaskid. getNextTask then uses the row to pick the next task from
        // the same pool.
        DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        // 历史任务
        if (curtask == null) {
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

        // Resets isSave to "false" on the view's page cache at the start of each submit.
        this.getView().getPageCache().put("isSave","false");
        IFormView view = this.getView();
        Map<String, Object> customParams = (Map<String, Object>) view.getFormShowParameter().getCustomParams();
        Long billtypeid = 0L; // 业务类型
        Long tasktypeid = 0L; // 任务类型
        String billnumber = "";
        String billid = "";
        String billNo = null;
        // Without custom params the ids keep their defaults (0L and empty strings). billNo is
        // resolved only when the params exist, because it needs billid.
        if (customParams != null) {
            billtypeid = (Long) customParams.get("billtypeid");
            tasktypeid = (Long) customParams.get("tasktypeid");
            billnumber = (String) customParams.get("billnumber");
            billid = (String) customParams.get("billid");
            billNo = VoucherUtil.getTaskBillNo(billid);
        }

        // Stores isNext so that confirmCallBack("nopass") can decide on moving to the next task
        // after the voucher confirmation dialog returns.
        this.getPageCache().put("isNext", isNext ? "true" : "false");

        IDataModel model = this.getModel();

        String operation = (String) model.getValue("operationgroupfield");
        this.getPageCache().put("operation", operation);
        String decisionitem = (String) model.getValue("decisionitem");
        boolean isSuccess = false;
        this.getPageCache().put("decisionitem", decisionitem);

        // Voucher checks apply only when the cached ERP number equals KDCC, ignoring case.
        boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
        // Mandatory-field validation runs before any operation-specific work. A failure has
        // already shown its tip, so the method just returns.
        if (!this.checkMustRecord(operation)) {
            return;
        }
        if ("1".equals(operation)) {
            // 审核通过前的凭证校验
            if (isKDCC) {
                // Strict voucher check before passing. The "submited" id is the confirm callback
                // used when the check asks the user first; confirmCallBack then continues with
                // auditPass0 for embedded bills.
                if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber,
                    Long.parseLong(billid), view, "submited")) {
                    return;
                }
            }
            // The return value of auditPass0 is not assigned to isSuccess, so for operation 1 the
            // next-task block at the end is skipped here.
            this.auditPass0();
        } else if ("2".equals(operation)) {

            /*打回校验*/
            if (!decisionitem.equals("3") && isKDCC) {
                if (!VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid),
                    view, "nopass", billNo)) {
                    return;
                }
            }

            // Decision items "1" and "2" both go to nopass, "3" to processRet and "4" to
            // returnboth; other values do nothing, which leaves isSuccess false.
            switch (decisionitem) {
                case "1":
                case "2":
                    this.nopass();
                    break;
                case "3": // 批退
                    isSuccess = this.processRet();
                    break;
                case "4": // 暂挂/批退
                    isSuccess = this.returnboth();
                    break;
                default:
                    break;
            }
        } else if ("3".equals(operation)) { // 暂挂
            // Operation "3" pauses the task and "4" sends it back for rescanning; both report
            // success through isSuccess.
            isSuccess = this.pendBillData();
        } else if ("4".equals(operation)) { // 退扫
            isSuccess = this.rescan();
        }

        String hasDecision = this.getPageCache().get("hasDecision");
        // 提交成功并且下一条，弹窗校验失败不要弹下一条，已转入后台提交不能返回
        if (isNext && isSuccess && this.getView().getPageCache().get("submitResult") == null && hasDecision == null) {
            String taskId = this.getPageCache().get("taskid");
            String poolType = this.getPageCache().get("pooltype");
            String poolTask = this.getPageCache().get("pooltype-mytask");

            // Reads through the cache first and falls back to the history row by sourcetaskid,
            // because a finished task may already have left task_task.
            DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
            if (curtask == null) {
                QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
            }
            String sourcePageId = view.getPageCache().get("sourcePageId");
            TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, sourcePageId);
        }
    }

    /**
     * 提交审核结果
     *
     * @param isNext，true提交并下一条；false提交；
     */
    private void doSubmitNew(boolean isNext) {
        IPageCache pageCache = this.getView().getPageCache();
        IDataModel model = this.getModel();
        String operation = (String) model.getValue("operationgroupfield");
        if ("1".equals(operation)) {
            // For pass, the manual checkpoints must be selected first; ArtiCheckPointUtil shows
            // its own message when they are not.
            if (!ArtiCheckPointUtil.isArtiCheckPointSelected(this.getView(), model)) {
                return;
            } else {
                final boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
                if (isKDCC) {
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // 校验凭证是否生成 提交
                    Long billtypeid = (Long) customParams.get("billtypeid");
                    Long tasktypeid = (Long) customParams.get("tasktypeid");
                    String billnumber = (String) customParams.get("billnumber");
                    String billid = (String) customParams.get("billid");
                    // Soft voucher check: a non-empty message does not block the submit but asks
                    // for confirmation first. The submit then resumes in
                    // confirmCallBack("submited"), which reads submitIsNext from the cache.
                    String voucherMsg =
                            TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber,
                                    Long.parseLong(billid));
                    if (StringUtils.isNotEmpty(voucherMsg)) {
                        // 如果有弹出信息 则在确认框给出询问
                        ConfirmCallBackListener call = new ConfirmCallBackListener("submited");
                        this.getPageCache().put("submitIsNext", String.valueOf(isNext));
                        // 校验失败
                        this.getView().showConfirm(
                                String.format(
                                        ResManager.loadKDString("%s",
                                                "VoucherUtil_0", "ssc-task-formplugin"),
                                        voucherMsg),
                                MessageBoxOptions.None, call);
                        return;

                    }
                }
            }
        } else if ("2".equals(operation)) {
            Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
            // For return, a mandatory decision item (isMustInput "0") with id 0, meaning nothing
            // selected, stops the submit.
            if (StringUtils.equals("0", pageCache.get("isMustInput"))
                    && curDecisionItem == 0) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请录入“决策项”。",
                                        "TaskApproveFormPlugin_10",
                                        "ssc-task-formplugin"));
                return;
            }
            String withdrawal = (String) model.getValue("withdrawal");
            if (withdrawal != null) {
                // Removes runs of spaces and newline characters, so a withdrawal text made only of
                // spaces and newlines counts as empty.
                withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
            }
            if (StringUtils.isEmpty(withdrawal)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。",
                        "TaskApproveFormPlugin_11", "ssc-task-formplugin"));
                return;
            }

        }

        // 任务审批
        taskApproveSubmit(isNext);
    }

    /**
     * 任务审批提交
     *
     * @param isNext
     */
    private void taskApproveSubmit(boolean isNext) {
        IDataModel model = this.getModel();
        // Builds the parameter map that TaskApproveService reads. The keys must match that
        // service's names, for example "taskId", "operation" and "withdrawalIdList".
        Map<String, Object> paramMap = new HashMap<>(16);
        // 任务ID
        Long taskId = this.getCacheTaskIDLong();
        // 审批动作
        String operation = (String) model.getValue("operationgroupfield");
        // 决策项
        String decisionItem = (String) model.getValue("decisionitem");
        // 当前决策项ID
        Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
        // 审批意见
        String opinion = (String) model.getValue("opinion");
        // 批退原因
        String withdrawal = (String) model.getValue("withdrawal");
        // 批退原因-基础资料集合
        String withdrawalId = this.getPageCache().get("withdrawal");
        // 内部消息
        String innerMsg = (String) this.getModel().getValue("innermsg");
        // 环节
        String nodeItemId = this.getPageCache().get("nodeItemId");
        // 待定意见
        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) this.getModel().getValue("pendingopinions");
        // Each row of the multi-select base-data collection holds the chosen pending reason under
        // fbasedataid; its primary key is taken as a Long.
        List<Long> pendingOpinionList =
                pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid")).map(p -> (Long) p.getPkValue()).collect(Collectors.toList());
        // 待定原因
        String pendingopinion = (String) this.getModel().getValue("pendingopinion");
        // 重新扫描意见
        String rescanOpinion = (String) this.getModel().getValue("rescanopinion");
        paramMap.put("taskId", taskId);
        paramMap.put("operation", operation);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("decisionItem", decisionItem);
        paramMap.put("curDecisionItem", curDecisionItem);
        paramMap.put("opinion", opinion);
        paramMap.put("withdrawal", withdrawal);
        // Withdrawal ids are sent only when a selection has been cached; otherwise the key is
        // absent from the map.
        if (StringUtils.isNotEmpty(withdrawalId)) {
            List<Long> withdrawalIdList =
                    (ArrayList<Long>) SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList", withdrawalIdList);
        }
        // Sub-score (bad-behaviour) rule ids are collected only for pass, and added only when at
        // least one is selected.
        if ("1".equals(operation)) {
            DynamicObjectCollection breakRules =
                    (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            if (!CollectionUtils.isEmpty(breaskRuleIds)) {
                paramMap.put("subScoreRuleList", breaskRuleIds);
            }
        }

        paramMap.put("innerMsg", innerMsg);
        paramMap.put("nodeItemId", nodeItemId);
        paramMap.put("reason", pendingopinion);
        paramMap.put("pendingOpinionList", pendingOpinionList);
        paramMap.put("rescanOpinion", rescanOpinion);
        // 任务审批来源：表单页提交
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        // The child bill view must exist: its page id and service app id let the service act on
        // the open bill page.
        IFormView subView = this.getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        DynamicObject billData = this.getSubViewBilldata();
        // View, model, bill data and child view objects are passed only for pass and return, the
        // operations that act on the business bill.
        if ("1".equals(operation) || "2".equals(operation)) {
            paramMap.put("billData", billData);
            paramMap.put("view", this.getView());
            paramMap.put("model", this.getModel());
            paramMap.put("subView", subView);
        }
        String metadatatType = this.getPageCache().get("metadatatType");
        // For inquiry bills the child bill's questionreply value also goes to the service.
        if ("dhc_inquirybill".equals(metadatatType)) {
            String questionReply = billData.getString("questionreply");
            paramMap.put("questionReply", questionReply);
        }
        TaskApproveService taskApproveService = new TaskApproveService();
        // The result map carries "success" as the string "true" or "false", plus "msg", "msgType"
        // and possibly the bill operation result.
        Map<String, Object> resultMap = taskApproveService.taskApproveSubmit(paramMap);
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            // showBillOpResult replays bill-side messages first. Only when it shows nothing is msg
            // shown by type: empty or WARN as a tip, ERROR as an error, POP as a message box
            // titled with a localized heading.
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    // 缺省为warn
                    this.getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    this.getView().showErrorNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo = ResManager.loadKDString("审核出错", "TaskApproveFormPlugin_14",
                            "ssc-task-formplugin");
                    this.getView().showMessage(errorInfo, msg, MessageTypes.Default);
                }
            }
        } else if ("true".equals(success)) {
            // Pass and return run the credit and checkpoint follow-up. Pause and rescan save the
            // form and checkpoints through afterApproveSuccessByOtherOpr.
            if ("1".equals(operation) || "2".equals(operation)) {
                this.afterApproveSuccess(taskId, operation);
            } else if ("3".equals(operation)) {
                this.afterApproveSuccessByOtherOpr(taskId, operation);
            } else if ("4".equals(operation)) {
                // With no typed opinion, the rescan reason becomes the opinion that is written to
                // the task; for example, an empty opinion with rescan reason "blurry" stores
                // "blurry".
                if (opinion.isEmpty()) {
                    opinion = rescanOpinion;
                }
                this.afterApproveSuccessByOtherOpr(taskId, operation);
                // 更新任务信息
                TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
            }
            // After success the form either switches to the next task or closes. A failed switch
            // is logged and the view is closed, because the approval has already been committed.
            if (isNext) {
                IFormView view = this.getView();
                try {
                    TaskApprevalUtil.switchNextTask(view);
                } catch (Exception e) {
                    log.error("任务审批完成，提交并下一条报错", e);
                    view.close();
                }
            } else {
                this.getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the change set is read, so a multi-row change reacts to its
        // first row only.
        final ChangeData changeData = valueSet[0];
        final Object newValue = changeData.getNewValue();

        IPageCache pageCache = this.getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // Decision items linked to bd_nopass are queried on every property change. Long.parseLong
        // needs the taskid that afterCreateNewData cached.
        List<Long> relationIds =
                TaskApprevalPluginUtil.getDecisionItemId("bd_nopass",
                        Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {
            // Changing the operation reruns the full visibility layout, reusing the relation ids
            // just loaded.
            this.setApproveInfoVisible(this.getView(), this.getModel(), true, relationIds);
        } else if (StringUtils.equals("decisionitem", name)) {
            // Shows the decision item and rejection node only when the task has linked decision
            // items and the new decision is "2" or "4". For example, relationIds [1001] with new
            // value "4" gives flag true and isMustInput "0"; with value "1" it gives false and
            // "1".
            final boolean flag =
                    !CollectionUtils.isEmpty(relationIds) && (StringUtils.equals("2",
                            (String) newValue)
                            || StringUtils.equals("4", (String) newValue));
            this.getView().setVisible(flag, new String[] {"curdecisionitem"});
            this.getView().setVisible(flag, new String[] {"decisionrejection"});
            pageCache.put("isMustInput", flag ? "0" : "1");
            if (flag) {
                // 显示“当前不良点”，则设置为必录项
                FieldEdit edit = (FieldEdit) this.getControl("curdecisionitem");
                edit.setMustInput(true);
            } else {
                // 若隐藏“当前不良点”，则清空内容
                this.getModel().setValue("curdecisionitem", "");
                this.getModel().setValue("decisionrejection", "");
            }
        } else if (StringUtils.equals("opinion", name)) {
            if ("dhc_inquirybill".equals(metadatatType)) {
                // 问询信确认接口使用，审核意见的临时值
                pageCache.put("apprevalmessage_success", newValue.toString());
            }
        } else if (StringUtils.equals("curdecisionitem", name)) {
            if (newValue != null) {
                // 显示“不动账原因”，并且默认选值；
                this.getView().setVisible(Boolean.TRUE, new String[] {"decisionrejection"});
                // Choosing a decision item shows the rejection field and fills it with the first
                // reject node from the workflow.
                setDecisionRejectionDefault(taskId);
            }
        } else if ("checkboxfield".equals(name)) {
            // Marks that the checkbox itself changed. entryRowClick then skips its own toggle for
            // this click and removes the mark.
            this.getView().getPageCache().put("checkPass", "true");
            checkBoxFieldChanged((Boolean) newValue);
        } else if ("checkboxall".equalsIgnoreCase(name)) {
            // 全选列表字段
            int rowCnt = this.getModel().getEntryRowCount("entryentity");
            // beginInit and endInit keep the per-row sets from firing propertyChanged back into
            // checkBoxFieldChanged; updateView then refreshes the panel on the client.
            this.getModel().beginInit();
            for (int i = 0; i < rowCnt; i++) {
                this.getModel().setValue("checkboxfield", newValue, i);
            }
            this.getModel().endInit();
            this.getView().updateView("checkpointpanelap");
        }
        // 处理界面视图隐藏or显示
        if ("dhc_inquirybill".equals(metadatatType)) {
            this.initViewOfDhcInquirybill();
        }
    }

    /**
     * 切换checkbox的选择
     *
     * @param checkBox
     */
    private void checkBoxFieldChanged(Boolean checkBox) {
        this.getModel().beginInit();
        // Select-all becomes true only if every row is checked, and it is true for zero rows. For
        // example, with three rows where rows 0 and 2 are checked, the loop stops at row 1 and
        // sets false.
        if (checkBox) {
            // 已选择，判断是否是全选
            int rowCnt = this.getModel().getEntryRowCount("entryentity");
            boolean checkAll = true;
            for (int i = 0; i < rowCnt; i++) {
                if (!(Boolean) this.getModel().getValue("checkboxfield", i)) {
                    // 存在一个未选择，就不是全选
                    checkAll = false;
                    break;
                }
            }
            this.getModel().setValue("checkboxall", checkAll);
        } else {
            // Unchecking any row always clears select-all, with no scan of the rows.
            this.getModel().setValue("checkboxall", Boolean.FALSE);
        }
        this.getModel().endInit();
        this.getView().updateView("checkpointpanelap");
    }

    private void showOpinionF7Form() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_appropinions");
        // Opens the approval-opinion picker as a tree list, so opinions can be chosen from their
        // category tree; only leaf nodes are offered.
        para.setFormId("bos_templatetreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth(String.valueOf(960));
        css.setHeight(String.valueOf(580));
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = null;
        FormShowParameter thisPara = this.getView().getFormShowParameter();
        // The SSC is read from task_task only. For a task that is not found there, or has no SSC,
        // the list gets a filter on sscid = "-1".
        Long taskid = Long.valueOf(thisPara.getCustomParam("taskid").toString());
        DynamicObject taskObj = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[] {
                new QFilter("id", "=", taskid)
        });
        // 审批操作
        String operation = (String) this.getModel().getValue("operationgroupfield");
        // Opinions are tagged by operation: "1" for return and "0" for every other operation,
        // including pause and rescan.
        String approvalOperation = "0";
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";
        }
        // 审批意见要求可用、在当前审核动作下可用、公共
        QFilter defaultSelectedFilter =
                new QFilter("isdisplay", "=", true).and("approvaloperation", "=", approvalOperation);

        // 公用
        QFilter commonFilter = new QFilter("isdisplay", "=", false);

        String sscId = "";
        if (taskObj != null) {
            Long sscid = taskObj.getLong("sscid");
            if (sscid > 0) {
                sscId = String.valueOf(sscid);
                qFilter = new QFilter("sscid", "=", sscid);
                qFilter.and(new QFilter("isleaf", "=", "1"));
                qFilter.and(commonFilter.or(defaultSelectedFilter));
            }
        }
        ListFilterParameter listFilter = new ListFilterParameter();
        if (qFilter != null) {
            listFilter.setFilter(qFilter);
        } else {
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);

        // Only the exact parameter value "false" gives single selection; a missing or any other
        // value allows multi-select, which getOpinions numbers.
        if ("false".equals(TaskParamHelper.getTaskParamByName("enableOpinionMultiSelect"))) { // 审批意见是否支持多选（false表示单选，其余为多选）
            para.setMultiSelect(false);
        } else {
            para.setMultiSelect(true);
        }
        para.setHasRight(true);

        para.setCustomParam("sscId", sscId);
        CloseCallBack callBack = new CloseCallBack(this, "chooseOpinion");
        para.setCloseCallBack(callBack);
        this.getView().showForm(para);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar items get the same load and cancel checks as the buttons in click().
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            // 页面加载未完成，暂不处理操作
            this.getView()
                    .showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。",
                            "TaskApprevalPlugin_0", "ssc-task-formplugin"));
            return;
        }
        String taskId = this.getPageCache().get("taskid");
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
        String sql = "state";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", sql, new QFilter[] {qFilter});
        if (dynamicObject != null && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
            // 当前任务状态被更新为“取消”，页面上的操作无法完成
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。",
                            "TaskApprevalPlugin_47", "ssc-task-formplugin"));
            return;
        }
        String key = evt.getItemKey();
        // Close is allowed without the opinion check and has no handler here.
        if ("close".equals(key)) {
            return;
        }
        // Membership is tested with indexOf on a comma-joined string, so a key matches wherever
        // its text appears in that string. Matching keys need a non-blank opinion before they run.
        if (!this.autoPressMsgCheck(key)) {
            return;
        }
        if ("bar_image".equals(key)) {
            // 查看照片
            this.viewphoto();
        } else if ("viewflowchart".equals(key)) {
            // 查看流程图
            this.viewflowchart();
        } else if (key.contains("billbar")) {
            this.doBillOpetator(key);
        } else if ("fixdata".equals(key)) {
            this.fixData();
            // The fix-data action is logged with the task id in its description.
            LogServiceHelper.addLog(this.getView(),
                    ResManager.loadKDString("修复数据", "TaskApproveFormPlugin_9",
                            "ssc-task-formplugin"),
                    "taskId=" + taskId);
        } else if ("btncirculation".equals(key)) {
            // 传阅
            this.showCirculationPage();
        } else if ("circulatelog".equals(key)) {
            // 查看传阅日志
            this.showCirculateLog();
        }
    }

    /**
     * 查看传阅信息日志
     */
    private void showCirculateLog() {
        // assignId is the workflow task id that setBillToolbar caches when the task has one;
        // Long.valueOf fails when it was never cached.
        String taskId = this.getPageCache().get("assignId");
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));

        para.setFormId("task_taskcirculationlog");
        this.getView().showForm(para);
    }

    /**
     * 调用子页面单据工具栏操作
     *
     * @param key
     */
    private void doBillOpetator(String key) {
        try {
            // Reads the three values setBillToolbar cached for this button: the button key on the
            // bill, its operation key, and the toolbar control key.
            String billKey = this.getPageCache().get(key + "_key");
            String billOpetator = this.getPageCache().get(key + "_number");
            String billToolbar = this.getPageCache().get(key + "_toolbar");
            String subViewPageID = this.getPageCache().get("pageID");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // Builds a one-action batch that calls itemClick on the child page's toolbar. For
            // example, toolbar "tbmain", key "bar_submit" and op "submit" give
            // [{"key":"tbmain","methodName":"itemClick","args":["bar_submit","submit"],"postData":[{},[]]}].
            String requestParams =
                    String.format(
                            "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\","
                                    + "\"%s\"],"
                                    + "\"postData\":[{},[]]}]",
                            billToolbar, billKey, billOpetator);
            log.info("requestParams:" + requestParams);
            // Runs the click on the server inside the child page's app service, as if the user had
            // clicked the bill's own toolbar.
            Object resultObject =
                    DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                            new Object[] {subViewPageID, requestParams});
            if (resultObject == null) {
                log.error(
                        "kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key=" + key);
                return;
            }
            String result = resultObject.toString();
            log.info("result:" + result);
            // The returned client actions are sent back under the child page id, so the client
            // updates the embedded bill view and not this form.
            List list = SerializationUtils.fromJsonString(result, List.class);
            HashMap<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            view.getClientProxy().addAction("sendDynamicFormAction", arg);
        } catch (Exception e) {
            // Any failure is logged with its stack and the user sees only a generic localized tip.
            log.error(e.getMessage(), e);
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("单据操作异常，请联系管理员。",
                                    "TaskApproveFormPlugin_1", "ssc-task-formplugin"));
        }
    }

    /**
     * 退单逻辑
     */
    private void nopass() {
        String taskId = this.getPageCache().get("taskid");
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        // Decision items configured for not-pass on this task decide the path: with items, the
        // decision-item flow runs; without them, the plain not-pass runs.
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", taskIds);
        if (relationList != null && relationList.size() > 0) {
            // Calls the decision flow with rescan off and sets hasDecision, which keeps doSubmit
            // and confirmCallBack from jumping to the next task.
            processDecisionItemData("bd_nopass", false);
            this.getPageCache().put("hasDecision", "true");
        } else {
            getPageCache().put("hasDecision", null);
            // The selected withdrawal ids come from their JSON array in the cache; embedded bills
            // post a not-pass message, and other bills audit with decision item id 0.
            ArrayList<Long> withdrawals = (ArrayList)SerializationUtils.fromJsonStringToList(
                    getPageCache().get("withdrawal"), Long.class);
            if (isEmbedBill()) {
                embedBillNoPassHandle(withdrawals);
            } else {
                nextBillNoPassHandle(0, withdrawals);
            }
        }
    }

    /**
     * 校验必录项
     *
     * @param operation：操作类型，1表示审核通过，2表示退单，3表示挂起，4表示退扫
     */
    private boolean checkMustRecord(String operation) {
        IPageCache pageCache = this.getPageCache();
        String opinion = (String) this.getModel().getValue("opinion");
        Object pendingopinions = this.getModel().getValue("pendingopinions");
        String rescanopinion = (String) this.getModel().getValue("rescanopinion");
        // Reads the raw foreign-key value, which is 0 when no decision item is selected.
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = this.getPageCache().get("withdrawal");
        // Runs of spaces and newline characters are removed before the empty checks, so for
        // example " \n " counts as no opinion.
        opinion = opinion.replaceAll(" +", "").replaceAll("\n", "");
        rescanopinion = rescanopinion.replaceAll(" +", "").replaceAll("\n", "");
        // This checks the cached withdrawal id JSON, not the withdrawal text field that
        // doSubmitNew checks.
        if (withdrawal != null){
            withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
        }
        if ("1".equals(operation)) {
            // Inquiry bills may be passed without an opinion; every other bill needs one for pass.
            if (isDhcInquirybill()) {
                /*
                 * 当前单据是询证函
                 * 审核通过不需要校验意见
                 */
            } else {
                if (StringUtils.isEmpty(opinion)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5f55\u5165\u5ba1\u6279\u610f\u89c1\u3002", "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
            }
        } else if ("2".equals(operation)) {
            if (StringUtils.isEmpty(opinion)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u5f55\u5165\u5ba1\u6279\u610f\u89c1\u3002", "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));
                return false;
            } else {
                // For return, the decision item is required only while isMustInput is "0", and a
                // withdrawal selection is always required.
                if(StringUtils.equals("0", pageCache.get("isMustInput")) && curDecisionItem==0){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5f55\u5165\u201c\u51b3\u7b56\u9879\u201d\u3002", "TaskApproveFormPlugin_10", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
                if (StringUtils.isEmpty(withdrawal)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5f55\u5165\u201c\u6279\u9000\u539f\u56e0\u201d\u3002", "TaskApproveFormPlugin_11", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
            }
        } else if ("3".equals(operation)) {
            // For pause only a null value is rejected; a non-null collection passes this check.
            if (pendingopinions == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u8bf7\u5f55\u5165\u201c\u6682\u6302\u539f\u56e0\u201d\u3002", "TaskApproveFormPlugin_12", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        } else if ("4".equals(operation) && StringUtils.isEmpty(rescanopinion)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u5f55\u5165\u201c\u9000\u626b\u539f\u56e0\u201d\u3002", "TaskApproveFormPlugin_13", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 退回处理逻辑
     */
    private boolean processRet() {
        String taskId = this.getPageCache().get("taskid");
        if (taskId == null) {
            return false;
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(taskId));
        // Reads the live task row, so a state change made elsewhere after the form opened is
        // noticed before anything is written.
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "state,personid,assignid", new QFilter[]{qFilter});
        // Only tasks waiting for audit or waiting for image re-upload can be returned.
        Set<String> normalSet = new HashSet<String>(Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        if (!normalSet.contains(task.getString("state"))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u72b6\u6001\u5df2\u88ab\u66f4\u65b0\uff0c\u6b63\u5728\u5c1d\u8bd5\u7684\u64cd\u4f5c\u65e0\u6cd5\u5b8c\u6210\u3002", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        //判断当前节点责任人是否为单据节点责任人
        String personId = task.getString("personid");
        String userId = RequestContext.get().getUserId();
        // Only the person the task is assigned to may return it; anyone else gets the same
        // stale-state tip.
        if (!StringUtils.equals(personId, userId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u72b6\u6001\u5df2\u88ab\u66f4\u65b0\uff0c\u6b63\u5728\u5c1d\u8bd5\u7684\u64cd\u4f5c\u65e0\u6cd5\u5b8c\u6210\u3002", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        long workFlowId = task.getLong("assignid");

        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        // The parallel-task instance of this task decides which nodes are affected: those still
        // PROCESSING in the instance are closed below.
        long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
        DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid",
                new QFilter[]{instIdFilter, nodeStateFilter});

        /*修改节点审批意见，审批人等信息*/
        try {
            String auditMsg = "";
            Object opinion = getModel().getValue("opinion");
            if(opinion instanceof String){
                auditMsg = (String)opinion;
            }
            // Writes the approval message onto the node before the transaction. Only a
            // NumberFormatException is caught here and it ends the return.
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(Long.valueOf(taskId),
                                                                auditMsg);
        } catch (NumberFormatException e) {
            log.error("TaskApprevalPlugin.processRet: \u9000\u56de\u5171\u4eab -> \u66f4\u6539\u8282\u70b9\u5ba1\u6279\u4fe1\u606f\u5f02\u5e38", e);
            return false;
        }

        // The start nodes (parenttaskid 0) identify the tasks the workflow is restarted from;
        // without them the return stops with false and no message.
        List<Long> taskIds = getStartInstTaskId(instId);
        if(CollectionUtils.isEmpty(taskIds)){
            return false;
        }

        boolean retSucessFlag = true;
        Object[] keys = new Object[0];
        // The transaction runs only when processing nodes exist. With none, the block is skipped
        // and the method goes on to the success notification.
        if (!taskList.isEmpty()) {
            // 启动事务
            try(TXHandle  h = TX.required(getClass().getName() + "processRet")){
                try {
                    //保存批退原因
                    ArrayList<Long> withdrawals = (ArrayList)SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                    saveUnpassReason(withdrawals);
                    //处理当前任务，任务历史
                    keys = processCurTask(taskId, taskList);
                    // 更新任务流程实例
                    DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
                    dyo.set("id", Long.valueOf(instId));
                    dyo.set("ptendtime", new Date());
                    // The instance is closed with an end time and the REPULSE status, so the next
                    // publish starts a new instance.
                    dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                    SaveServiceHelper.update(new DynamicObject[]{dyo});

                    QFilter qFilter2 = new QFilter("sourcetaskid", "in", taskIds);
                    DynamicObjectCollection taskHistCollection = QueryServiceHelper.query("task_taskhistory","tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter2});
                    // The start tasks may be active or already in history, so both tables are
                    // queried by id and the rows are merged.
                    DynamicObjectCollection allTaskCollection = QueryServiceHelper.query("task_task","tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter2});

                    if(!CollectionUtils.isEmpty(taskHistCollection)){
                        allTaskCollection.addAll(taskHistCollection);
                    }
                    if(CollectionUtils.isEmpty(allTaskCollection)){
                        throw new Exception(ResManager.loadKDString("\u901a\u8fc7\u5f00\u59cb\u8282\u70b9\u83b7\u53d6\u5386\u53f2\u4efb\u52a1\u5931\u8d25\u3002", "TaskApproveFormPlugin_16", "ssc-task-formplugin", new Object[0]));
                    }
                    //获取本次开启任务的任务类型集合。
                    Long[] taskTypeIds = new Long[allTaskCollection.size()];
                    for(int i = 0; i < allTaskCollection.size();i++){
                        taskTypeIds[i] = allTaskCollection.get(i).getLong("tasktypeid");
                    }
                    //重新发起审批流
                    long billTypeID = allTaskCollection.get(0).getLong("billtype");
                    String billID = allTaskCollection.get(0).getString("billid");
                    new CreateParTaskByWorkFlow().publishInialMessage(billID, billTypeID,taskTypeIds,workFlowId);

                } catch (Throwable e1) {
                    h.markRollback();
                    log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:\u9000\u56de\u5171\u4eab\u5ba1\u6838\u51fa\u9519", e1);
                    retSucessFlag = false;
                    return retSucessFlag;
                }
            }
        }

        if (retSucessFlag) {
            try {
                // After commit, the workflow-task link is recorded for the new history row. A
                // failure here is only logged, because the return itself has already succeeded.
                if (keys != null&&keys.length>0) {
                    Object key = keys[0];
                    if (key instanceof DynamicObject) {
                        DynamicObject taskHis = (DynamicObject) key;
                        TaskApprevalUtil.insertWFTask(taskHis);
                    }
                }
            } catch (Exception e) {
                log.error("\u8bb0\u5f55\u6d41\u7a0b\u4efb\u52a1\u5173\u7cfb\u8868\u5931\u8d25\uff1a{}" + e.getMessage());
            }
            getView().showSuccessNotification(ResManager.loadKDString("\u9000\u56de\u6210\u529f", "TaskApprevalPlugin_48", "ssc-task-formplugin", new Object[0]));
            this.getView().close();
        }
        return true;
    }

    public List<Long> getStartInstTaskId(Long insId){
        List<Long> taskIdList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("instantid", "=", insId);
        // Start nodes are those with parenttaskid 0 in the given instance; rows with a null taskid
        // are skipped.
        QFilter qFilter2 = new QFilter("parenttaskid", "=", 0);
        DynamicObjectCollection queryList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{qFilter1, qFilter2});
        for(DynamicObject dyo : queryList){
            if(dyo.get("taskid") != null){
                taskIdList.add(dyo.getLong("taskid"));
            }
        }
        return taskIdList;

    }

    /**
     * 处理当前任务
     */
    private Object[] processCurTask(String taskId, DynamicObjectCollection taskList) {

        HashSet<Object> pkList = new HashSet<Object>();
        Object[] keys = new Object[0];
        for (DynamicObject task : taskList) {
            Object taskIdTmp = task.get("taskid");
            // Skips null ids, ids already seen and values that are not Long, so each task is
            // handled once.
            if (taskIdTmp == null || pkList.contains(taskIdTmp) || !(taskIdTmp instanceof Long))
                continue;

            //插入任务历史，状态变更历史
            pkList.add(taskIdTmp);
            // History and state-change rows are written only for the task being approved, in the
            // AUDIT_NOTPASSED state. For example, nodes 101, 102 and 101 with taskId "101" write
            // history once for 101.
            if (taskId.equals(taskIdTmp.toString())) {
                keys = insertTaskHistoryAndStateChangeHis((Long) taskIdTmp, Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));
            }

        }

        QFilter qFilter = new QFilter("id", "in", pkList);
        // Every collected task, the current one included, is removed from the active table after
        // its history exists.
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});

        return keys;
    }

    /**
     * 审核通过，先校验人工检查点是否已选择，未通过校验则不能审核。
     */
    private boolean auditPass0() {
        // Pass cannot go ahead until the required checkpoints are selected.
        if(!ArtiCheckPointUtil.isArtiCheckPointSelected(getView(),getModel())){
            return false;
        }
        // Clears the cached decision item, so auditHandle sends no decision value for a pass.
        getPageCache().put("decisionitem", null);
        if (isEmbedBill()) {
            embedBillAudit();
        } else {
            nextBillAudit();
        }
        return true;
    }

    /**
     * 取消暂挂
     */
    private void cancelPause() {
        String state = getSelectRowDataState();
        // Any of the four pause variants can be un-paused.
        List<String> pauseStates = Arrays.asList(
                TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
        if (!pauseStates.contains(state)) {
            //只有“暂挂”状态的任务可取消暂挂
            getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u201c\u6682\u6302\u201d\u72b6\u6001\u7684\u4efb\u52a1\u53ef\u53d6\u6d88\u6682\u6302\u3002",
                    "TaskApprevalPlugin_11", "ssc-task-formplugin", new Object[0]));
            return;
        }
        long taskId = getCacheTaskIDLong();
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        // The child view is optional here; without it the service gets no page or app id.
        IFormView subView = getSubViewByPageCachePgID();
        if(subView != null){
            String subPageId = subView.getPageId();
            String appId = subView.getServiceAppId(subPageId);
            paramMap.put("subPageId", subPageId);
            paramMap.put("appId", appId);
        }
        // Cancelling the pause is done by the ssc task service; the result uses the same success,
        // msg and msgType keys as the other approval calls.
        Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "taskApproveByCancelPend", new Object[]{paramMap});
        String success = (String)resultMap.get("success");
        if("true".equals(success)){
            //业务操作成功
            List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setPauseRecord(taskId, false);
            Map<String, Object> params = new HashMap(1);
            params.put("isPC", "true");
            ((ApprovalRecord) getControl("pauserecordap")).setParameters(params);
            ((ApprovalRecord) getControl("pauserecordap")).setArData(approvalRecordGroups);
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,this.getModel(),"3");
            //取消暂挂后设置为“审批通过”
            getModel().setValue("operationgroupfield", "1");
            getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u6682\u6302\u6210\u529f\u3002",
                    "MytaskListPlugin_48", "ssc-task-formplugin", new Object[0]));
            // The cached state is what the visibility layout reads, so it is set to
            // waiting-for-audit before the layout is rerun.
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            //根据任务状态和任务池来设置审批信息可见
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), this.getView(), this.getModel(), true);
            // Re-enables the voucher buttons that paused tasks keep disabled.
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(), VoucherBtnEnum.CHECK_VOUCHER.getValue(),
                    VoucherBtnEnum.SAVE_VOUCHER.getValue(), VoucherBtnEnum.DELETE_VOUCHER.getValue());
            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            getView().updateView("flexpanelap");
        } else if("false".equals(success)){
            //业务操作失败
            boolean hasShow = showBillOpResult(subView, resultMap);
            // Only WARN (also the default) and ERROR message types are shown on this path.
            if(!hasShow){
                String msg = (String)resultMap.get("msg");
                String msgType = (String)resultMap.get("msgType");
                if(StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)){
                    getView().showTipNotification(msg);
                } else if(MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    getView().showErrorNotification(msg);
                }
            }
        }
    }

    /**
     * 保存操作结果到后台，供列表显示
     */
    private void saveApproveop() {
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong(this.getPageCache().get("taskid")));
        // Persists the chosen operation on the task so the task list can display it.
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop", new QFilter[] { toDisfilter });
        taskObjs.set("approveop", this.getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[] { taskObjs });
    }

    /**
     * 取消退扫
     */
    private void cancelRescan() {
        Long taskId = getCacheTaskIDLong();
        String state = getSelectRowDataState();
        // Only tasks in the rescan state can have the rescan cancelled.
        if (!TaskStateEnum.RESCAN.getValue().equals(state)) {
            getView().showTipNotification(
                    ResManager.loadKDString("只有退扫状态的任务可取消退扫。", "TaskApprevalPlugin_12", "ssc-task-formplugin"));
            return;
        }
        String billid = this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // The bill needs an image mapping record; its image number drives the image-side cancel.
        if (imageInfoInside == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
            return;
        }
        // For KDCC bills the business bill operation "6" runs first and can stop the cancel; other
        // ERPs always continue.
        boolean billOprSuccess = billOprByBeforeTask("6");
        if (!billOprSuccess) {
            return;
        }
        String opinion = " ";
        String innermsg = (String) getModel().getValue("innermsg");
        try {
            String imageNumber = imageInfoInside.getImageNo();
            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            // Operation code "20" is used for the image call, the state-change row and the task
            // update alike: insertStateChange records RESCAN to TO_BE_AUDIT, and updateTaskMsg
            // sets TO_BE_AUDIT because the code is not "5".
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
            this.insertStateChange(opinion, null, "20");
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
            this.updateTaskMsg(opinion, innermsg, "20");
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), "6");
            // Resets the operation to pass and persists it. No transaction wraps these steps, so a
            // failure part-way leaves the earlier calls in place.
            this.getModel().setValue("operationgroupfield", "1");
            saveApproveop();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15", "ssc-task-formplugin"));
            this.getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(this.getPageCache().get("state"), this.getPageCache().get("pooltype"), this.getView(),
                    this.getModel(), true);
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue());
            this.getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            this.getView().updateView("flexpanelap");
        } catch (Exception e) {
            log.error("取消退扫出错：" + e.getMessage(), e);
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16", "ssc-task-formplugin"),
                            e.getMessage()));
        }
    }

    /**
     * 退扫
     */
    private boolean rescan() {
        String state = getSelectRowDataState();
        // Rescan is allowed only while waiting for audit or waiting for image re-upload.
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。", "TaskApprevalPlugin_17",
                            "ssc-task-formplugin"));
            return false;
        }
        String billid = this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
            return false;
        }
        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");  //审批信息
        String rescanOpinion = (String) getModel().getValue("rescanopinion");
        // An empty opinion takes the rescan reason; for example, opinion "" with reason "blurry"
        // stores "blurry" on the task.
        if (opinion.isEmpty()) {
            opinion = rescanOpinion;
        }
        try {
            // Only image states "2" and "4" may be sent back for rescanning; any other state shows
            // an error.
            if (!"2".equals(imageInfoInside.getImageState()) && !"4".equals(imageInfoInside.getImageState())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("单据无影像，请先上传影像。", "TaskApprevalPlugin_20", "ssc-task-formplugin"));
                return false;
            }
            // For KDCC bills the business bill operation "4" runs first and can stop the rescan.
            boolean billOprSuccess = billOprByBeforeTask("4");
            if (!billOprSuccess) {
                return false;
            }
            log.info("调用退回重扫接口参数：\tbillid:" + billid);
            SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);
            // Code "5" records TO_BE_AUDIT to RESCAN in the state history, and updateTaskMsg below
            // sets the task to RESCAN.
            this.insertStateChange(rescanOpinion, null, "5");
            SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");  //退扫
            SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());   //退扫

            // Saves the form without a business bill operation before the task record is updated.
            doSave(false);
            updateTaskMsg(opinion, innermsg, "5");                        // 更新任务记录
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("退回重扫成功", "TaskApprevalPlugin_21", "ssc-task-formplugin"));
            this.getView().close();
            return true;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin"),
                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }
    }

    /**
     * 退扫+退回
     */
    private boolean returnboth() {
        String state = getSelectRowDataState();
        // Unlike rescan(), a missing mapping or an unusable image state does not fail here; it
        // only turns off the rescan part, and the return still happens.
        boolean isCanRescan = true;
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。", "TaskApprevalPlugin_17",
                            "ssc-task-formplugin"));
            return false;
        }
        String billid = this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            log.info("无影像记录" + billid);
            isCanRescan = false;
        }

        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        // Empty opinion and inner message both fall back to the same localized default text.
        if (opinion.isEmpty()) {
            opinion = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin");
        }
        if (innermsg.isEmpty()) {
            innermsg = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin");
        }
        try {
            // The isCanRescan test comes first, so imageInfoInside is not read when it was null.
            if (isCanRescan && !("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState()))) {
                log.info("单据无影像，请先上传影像" + billid);
                isCanRescan = false;
            }
            log.info("调用退回重扫接口参数:" + billid);

            String taskId = this.getPageCache().get("taskid");
            List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
            //获取节点下的决策项按钮
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bar_repulse_mytask", taskIds);

            //  保存节点 审核点采集数据
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, this.getPageCache().get("taskid"), this.getModel(), null, false, null, null);
            if (relationList == null || relationList.size() == 0) {
                this.getPageCache().put("hasDecision", null);
                // Without decision items, the rescan (when possible) uses the withdrawal text as
                // its reason and is followed by the plain not-pass handling.
                if (isCanRescan) {
                    String returnReason = (String) getModel().getValue("withdrawal");
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo() , billid, returnReason);
                    this.insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");      //退扫
                    updateTaskMsg(opinion, innermsg, "5");                        // 更新任务记录
                }
                ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils
                        .fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
                if (isEmbedBill()) {
                    this.embedBillNoPassHandle(withdrawals);
                } else {
                    this.nextBillNoPassHandle(0, withdrawals);
                }
            } else {
                // With decision items the decision flow decides on rescanning, and hasDecision
                // keeps the form from moving to the next task.
                processDecisionItemData("bd_nopass", isCanRescan);
                this.getPageCache().put("hasDecision", "true");
            }
            // Returns true even when the rescan part was skipped.
            return true;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            this.getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin"),
                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }

    }

    private void processDecisionItemData(String operationKey, boolean isCanRescan) {

        String billid = this.getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);

        long itemId = getModel().getDataEntity().getLong("curdecisionitem_id");
        String opinion = (String) getModel().getValue("opinion");//审批意见
        String innermsg = (String) getModel().getValue("innermsg"); //审批信息

        // The decision value comes from the cache that doSubmit filled, not from the model.
        String decisionitem = this.getPageCache().get("decisionitem"); //决策项编号
        //退扫单据数据
        String returnReason = (String) getModel().getValue("withdrawal");
        ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"),
                Long.class);

        // Caches the decision item id for auditHandle, which sends it as decisionitemid.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(itemId));
        if ("bd_nopass".equalsIgnoreCase(operationKey)) {
            //判断是否退扫
            if ("4".equals(decisionitem) && isCanRescan) {
                try {
                    if (imageInfoInside == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin"));
                        return;
                    }
                    String imageNumber = imageInfoInside.getImageNo();
                    SscImageServiceHelper.rescan(imageNumber, billid, returnReason);//要影像编号
                    this.insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");       //退扫
                    updateTaskMsg(opinion, innermsg, "5");                        // 更新任务记录
                } catch (Exception e) {
                    log.error("退扫出错：" + e.getMessage(), e);
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin"),
                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
                    return;
                }
            }
            if (isEmbedBill()) {
                this.embedBillNoPassHandle(withdrawals);
            } else {
                // Other bills audit with the selected decision item id; the embedded path reads
                // that id from the cache written above.
                this.nextBillNoPassHandle(itemId, withdrawals);
            }
        }
    }

    /**
     * 暂挂
     */
    private boolean pendBillData() {
        List<Long> selectedRowIds = this.getSelectedRowIDs();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。", "TaskApprevalPlugin_23",
                            "ssc-task-formplugin"));
            // submitResult "false" makes doSubmit skip moving to the next task.
            this.getView().getPageCache().put("submitResult", "false");
            return false;
        }
        // For KDCC bills the business bill operation "3" runs first and can stop the pause.
        boolean billOprSuccess = this.billOprByBeforeTask("3");
        if (!billOprSuccess) {
            return false;
        }
        // Pauses only this task, sending the pending opinion and the inner message.
        this.processPauseOrCancel(selectedRowIds, true);
        doSave(false);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin"));
        this.getView().close();
        return true;
    }

    /**
     * 获取选中行ID集合
     */
    private List<Long> getSelectedRowIDs() {
        // The form handles one task, so the list holds only the cached task id.
        List<Long> selectedRowIds = new ArrayList<Long>();
        long taskId = this.getCacheTaskIDLong();
        selectedRowIds.add(taskId);
        return selectedRowIds;
    }

    /**
     * 获取缓存中任务ID
     */
    private long getCacheTaskIDLong() {

        String taskID = this.getPageCache().get("taskid");

        // Needs the taskid that afterCreateNewData cached; a missing value makes parseLong throw.
        return Long.parseLong(taskID);

    }

    /**
     * 获取选中行的state
     */
    private String getSelectRowDataState() {
        long taskId = this.getCacheTaskIDLong();
        // Reads the live state from task_task rather than the cached state, so the checks see
        // changes made elsewhere.
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        return curTask.getString("state");
    }

    /**
     * 修复数据
     */
    private void fixData() {
        // Data repair is offered only for non-embedded bills, because it needs the child view's
        // bill data.
        if (isEmbedBill()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("嵌入单据暂不支持修复数据。", "TaskApproveFormPlugin_8", "ssc-task-formplugin"));
            return;
        }
        IFormView subView = getSubViewByPageCachePgID();
        Map<String, String> map = new HashMap<String, String>();
        map.put("billtypeid", this.getPageCache().get("billtypeid"));
        map.put("billTypeKey", this.getPageCache().get("metadatatType"));
        map.put("billid", this.getPageCache().get("billID"));
        map.put("taskID", this.getPageCache().get("taskid"));
        map.put("opinion", (String) getModel().getValue("opinion"));
        map.put("fixdata", "true");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        String personid = this.getPageCache().get("personid") == null
                ? (String) this.getView().getFormShowParameter().getCustomParam("state")
                : this.getPageCache().get("personid");
        map.put("personid", personid);
        map.put("state", (String) this.getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        DynamicObject billData = this.getSubViewBilldata();
        // Replays the pass update of state and records with fixdata "true" in the map, using the
        // child bill's current data.
        TaskApprevalUtil.updateStateAndRecord("bar_pass", billData, map, this.getView(), this.getModel(), subView);
    }

    /**
     * 显示任务传阅页面
     */
    private void showCirculationPage() {
        HashMap<String, Object> customParams = new HashMap<String, Object>();
        // The circulation form receives the workflow assign id as its taskid parameter.
        customParams.put("taskid", Long.parseLong(this.getPageCache().get("assignId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(
                ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin"));
        para.setCustomParams(customParams);
        // On close, closedCallBack reports how many contacts received the circulation.
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        this.getView().showForm(para);
    }

    /**
     * 操作前校验是否已录入审批意见
     *
     * @param key 操作类型
     * @return true通过，false不通过
     */
    private boolean autoPressMsgCheck(String key) {
        if ("bar_pass,bd_nopass,bar_repulse,bar_pending,bar_return,bar_returnboth".indexOf(key) > -1) {
            String opinion = (String) getModel().getValue("opinion");
            if (opinion == null || opinion.trim().length() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
        }
        return true;
    }

	/**
	 * 审批单据处理保存时，不成功，则停留在当前页面
	 */
	private boolean doSave(boolean billOpr) {

		// Needs the cached task id for the checkpoint save.
		Long taskId = this.getCacheTaskIDLong();

		// 1.保存单据
		if (isEmbedBill()) {
			embedBillSave();
		}	else {
			// 非嵌入式单据保存，需要进行校验
			boolean saveSuccess = notEmbedBillSave(billOpr);
			if (!saveSuccess) {
				return false;
			}
		}

		// 2. 保存验证要点信息
		Map<String,Object> resultMap = TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), null);
		// 出错，处理程序
		String success = (String) resultMap.get("success");
		if ("false".equals(success)) {
			String msg = (String) resultMap.get("msg");
			String msgType = (String) resultMap.get("msgType");
			if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
				this.getView().showTipNotification(msg);
			}	else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
				this.getView().showErrorNotification(msg);
			}
			return false;
		}

		return true;
	}

	/**
	 * 嵌入式单据保存
	 */
	private void embedBillSave() {
		final IFrame iframe = this.getControl("iframeap");
		// 调用嵌入页面保存
		final IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", this.getView().getPageId());
		iframe.postMessage(msg);
	}

	/**
	 * 非嵌入式单据保存
	 * 保存操作在业务逻辑处理结束后，不成功，停留在当前页面
	 *
	 * @param billOpr 业务单据操作
	 * @return true 成功；false 失败
	 */
	private boolean notEmbedBillSave(boolean billOpr) {
		long taskId = Long.parseLong(this.getPageCache().get("taskid"));

		String opinion = (String) this.getModel().getValue("opinion");
		String approveOp = (String) this.getModel().getValue("operationgroupfield");
		// Keeps the opinion per operation, so switching between pass and return brings back what
		// was typed for each.
		if ("1".equals(approveOp)) {
			getPageCache().put("apprevalmessage_success", opinion);
		} else if ("2".equals(approveOp)) {
			getPageCache().put("apprevalmessage_fail", opinion);
		}
		String innerMsg = (String) this.getModel().getValue("innermsg");
		String decisionItem = (String) this.getModel().getValue("decisionitem");
		Long curDecisionItem = (Long) this.getModel().getValue("curdecisionitem_id");
		String nodeItemId = this.getPageCache().get("nodeItemId");
		String withdrawal = (String) getModel().getValue("withdrawal");
		String withdrawalId = getPageCache().get("withdrawal");
		List<Long> withdrawalIdList = new ArrayList<>();
		// An empty list is sent when nothing was selected, so the service always receives the key.
		if(StringUtils.isNotEmpty(withdrawalId)) {
			withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
		}

		DynamicObjectCollection pendingopinions = (DynamicObjectCollection) getModel().getValue("pendingopinions");

		List<Long> pendingOpinionList = pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid"))
				.map(p -> (Long) p.getPkValue())
				.collect(Collectors.toList());
		String pendingopinion = (String) getModel().getValue("pendingopinion");
		String rescanOpinion = (String) getModel().getValue("rescanopinion");
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("taskId", taskId);
		long currUserId = RequestContext.get().getCurrUserId();
		paramMap.put("currentPersonId", currUserId);
		// 记录意见到参数中
		if (!"3".equals(approveOp)) {
			paramMap.put("opinion", opinion);
		}
		paramMap.put("innerMsg", innerMsg);
		paramMap.put("approveOp", approveOp);
		paramMap.put("decisionItem", decisionItem);
		paramMap.put("curDecisionItem", curDecisionItem);
		paramMap.put("nodeItemId", nodeItemId);
		paramMap.put("withdrawal", withdrawal);
		paramMap.put("pendingopinion", pendingopinion);
		paramMap.put("pendingOpinionList", pendingOpinionList);
		paramMap.put("rescanOpinion", rescanOpinion);
		paramMap.put("withdrawalIdList", withdrawalIdList);
		paramMap.put("origin",ApproveOriginEnum.FORM.getValue());
		final IFormView subView = this.getSubViewByPageCachePgID();
		final String subPageId = subView.getPageId();
		final String appId = subView.getServiceAppId(subPageId);
		paramMap.put("subPageId", subPageId);
		paramMap.put("appId", appId);
		// 是否业务单据有操作
		paramMap.put("billOpr", billOpr);
		// The save runs in the ssc task service; the result handling matches the other approval
		// calls, and any failure returns false.
		Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task",
				"ITaskService", "taskApproveBySave", new Object[]{paramMap});
		// 出错，处理程序
		String success = (String) resultMap.get("success");
		if ("false".equals(success)) {
			// 校验业务单据操作结果并处理
			boolean hasShow = this.showBillOpResult(subView, resultMap);
			if (!hasShow) {
				String msg = (String) resultMap.get("msg");
				String msgType = (String) resultMap.get("msgType");
				if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
					this.getView().showTipNotification(msg);
				}	else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
					this.getView().showErrorNotification(msg);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * 获取PageCache中PageID对应的View对象
	 */
	private IFormView getSubViewByPageCachePgID(){
		// Looks up the child bill view by the pageID that openNextBillView cached when it showed
		// the bill.
		return this.getView().getViewNoPlugin(this.getPageCache().get("pageID"));
	}
	/**
	 * 获取真实单据数据
	 */
	private DynamicObject getSubViewBilldata() {
		IFormView subView = this.getSubViewByPageCachePgID();
		if(subView != null){
			// Returns the child's full data entity.
			return subView.getModel().getDataEntity(true);
		}else{
			log.info("共享审批界面获取子页面为null，缓存的pageID为："+this.getPageCache().get("pageID"));
			// Without a child view there is no bill data, so a business exception with code 500
			// stops the caller.
			ErrorCode errorCode = new ErrorCode("500",
					ResManager.loadKDString("单据视图模型未加载，请重试。", "TaskApproveFormPlugin_17",
							"ssc-task-formplugin"));
			throw new KDBizException(errorCode, new Object[0]);
		}

	}

	/**
	 * 调用流程图
	 */
	private void viewflowchart() {
		// 判断单据是否是内嵌单据
		if (isEmbedBill()) {
			// 内嵌单据的流程图
			openEmbBillFlowChart();
		}	else {
			// 非内嵌单据的流程图
			openNoEmbBillFlowChart();
		}
	}

	/**
	 * 打开内嵌单据的流程图
	 */
	private void openEmbBillFlowChart() {
		// Embedded bills get their flowchart from the ERP facade as a URL opened in a new window.
		String url = getEmbWFCharUrl();
		openUrlByNewWindow(url);
	}

	/**
	 * 通过新窗口打开URL
	 */
	private void openUrlByNewWindow(String url) {
		final IFormView parentView = this.getView();
		final IFormView subView = this.getSubViewByPageCachePgID();
		// Falls back to the child view when this form has no view.
		if (parentView == null) {
			subView.openUrl(url);
		} else {
			parentView.openUrl(url);
		}
	}

	/**
	 * 获取嵌入的流程图URL
	 *
	 * @return 嵌入的流程图URL
	 */
	private String getEmbWFCharUrl() {
		String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
		if(pooltype == null) {
			// The my-task pool type is used when no pool type was passed.
			pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
		}
		boolean isHis = false;
		// Only the COMPLETE pool is treated as history when asking for the flowchart URL.
		if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
			isHis = true;
		}
		final TaskFacade taskFacade = ErpFactory.getTaskFacade(this.getErpNumberAndCacheBindNum());
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl taskID:"+this.getCacheTaskIDLong() + ";isHis:" + isHis);
		String url = taskFacade.getEmbedWFUrl(this.getCacheTaskIDLong(), isHis);
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl end");
		return url;
	}

	/**
	 * 打开非内嵌单据的流程图
	 */
	private void openNoEmbBillFlowChart() {

		// Bill data is loaded before the branch, so a missing child view throws even on the EAS
		// path.
		DynamicObject billData = this.getSubViewBilldata();

		IFormView subView = this.getSubViewByPageCachePgID();
		// EAS bills use ViewFlowchartUtil with the cached bill id; all other bills use the
		// workflow flowchart for the child bill's id.
		if(getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")){
			ViewFlowchartUtil.viewFlowchart(this.log,subView,this.getPageCache().get("billID"),this.getView());
		}else{
			WorkflowServiceHelper.viewFlowchart(getView().getPageId(), billData.get("id"));
		}
	}

	/**
	 * 单据是否是内嵌的
	 */
	private boolean isEmbedBill() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// A missing isembed parameter means not embedded.
		return formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE : (Boolean)formShowParameter.getCustomParam("isembed");
	}

	/**
	 * 处理暂停或取消暂停
	 *
	 * @param selectedRowIds 选择的任务ID列表
	 * @param isPending true:暂停,false:取消暂停
	 */
	private void processPauseOrCancel(List<Long> selectedRowIds,boolean isPending){
		TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
		// 设置参数
		Map<String, Object> extendMap = new HashMap<>();
		// 如果是暂停
		if (isPending) {
			// 设置暂停意见信息
			extendMap.put("message", this.getModel().getValue("pendingopinion"));
		}
		// 设置内部意见信息
		extendMap.put("innermsg", this.getModel().getValue("innermsg"));
		// 执行暂停或取消操作
		taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
	}



	/**
	 * 获取ERP的编码，获取单据的绑定的单据编码
	 *
	 * @return ERP编码（小写）
	 */
	public String getErpNumberAndCacheBindNum() {
		String erpNumber = this.getPageCache().get("erpNumber");
		// The first call queries the bill type and caches the ERP number in lowercase along with
		// the bound bill number; later calls return the cached value.
		if(this.getPageCache().get("erpNumber") != null) {
			return erpNumber;
		}
		final String billtypeidStr = this.getPageCache().get("billtypeid");
		// Needs the billtypeid that afterCreateNewData caches; calling earlier throws.
		long billtypeid = Long.parseLong(billtypeidStr);
		// 通过单据类型查询
		final ORM orm = ORM.create();
		//查询ERP
		DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number", new QFilter[] {new QFilter("id", "=", billtypeid)});
		// ERP编码
		erpNumber = (String) billType.get("externalerp.number");
		//绑定的单据类型编码
		String bindbillNumber = (String) billType.get("bindbill.number");
		//放到缓存中
		this.getPageCache().put("erpNumber",erpNumber.toLowerCase());
		this.getPageCache().put("bindbillNumber",bindbillNumber);
		return erpNumber.toLowerCase();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 单据ID
		if(this.getPageCache().get("billID") == null) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String billID = (String) formShowParameter.getCustomParam("billid");
			String imageNumber = (String) formShowParameter.getCustomParam("imageNumber");
			//获取元数据类型
			String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
			String billNumber = (String) formShowParameter.getCustomParam("sourcebillnumber");
			String bindform = (String) formShowParameter.getCustomParam("bindform");
			String approveop = (String) formShowParameter.getCustomParam("approveop");
			// Without a bind form, the bill is opened with its metadata type (billnumber).
			if (bindform == null) {
				bindform = metadatatType;
			}
			Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
			Long taskid = (Long) formShowParameter.getCustomParam("taskid");
			final String bizdata = (String) formShowParameter.getCustomParam("bizdata");
			Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
			boolean isembed = formShowParameter.getCustomParam("isembed") == null ? false : (boolean) formShowParameter.getCustomParam("isembed");
			String state = (String) formShowParameter.getCustomParam("state");
			String pooltype = (String) formShowParameter.getCustomParam("pooltype");
			String pooltype_mytask = (String) formShowParameter.getCustomParam("pooltype-mytask");
			// String concatenation makes a missing sscid the text "null" rather than a null value.
			String sscid = formShowParameter.getCustomParam("sscid") + "";
			String unpassreasondata = (String) formShowParameter.getCustomParam("unpassreasondata");
			String sourcePageId = (String) formShowParameter.getCustomParam("sourcePageId");
			this.getPageCache().put("state", state);
			this.getPageCache().put("billID", billID);
			this.getPageCache().put("metadatatType", metadatatType);
			this.getPageCache().put("bindform", bindform);
			this.getPageCache().put("taskid", taskid.toString());
			this.getPageCache().put("billtypeid", billTypeId.toString());
			this.getPageCache().put("tasktypeid", tasktypeid.toString());
			this.getPageCache().put("imageNumber", imageNumber);
			this.getPageCache().put("sscid", sscid);
			this.getPageCache().put("pooltype", pooltype);
			this.getPageCache().put("pooltype-mytask", pooltype_mytask);
			// unpassreasondata seeds the withdrawal selection only when non-empty, but always
			// seeds the pending and rescan keys.
			if(StringUtils.isNotEmpty(unpassreasondata)){
				this.getPageCache().put("withdrawal",unpassreasondata);
			}
			this.getPageCache().put("pending",unpassreasondata);
			this.getPageCache().put("rescan",unpassreasondata);
			this.getPageCache().put("sourcePageId",sourcePageId);
			// The order below matters: visibility and the decision-item combo first, then the
			// operation, toolbar and bill view, and the default opinion only after the operation
			// is set, because setApprovalHandleMsg reads it.
			this.setEmbedViewVisible();

			// 审批按钮可用性处理
			this.setAuditButtonVisble(formShowParameter,state,pooltype);

			this.setApproveopVisibleAndEnable(approveop,formShowParameter,state,pooltype,taskid);
			//查询面板的操作按钮显示
			this.setBillToolbar(billTypeId, tasktypeid);

			// Opens the bill before the record and checkpoint setup; the result only decides
			// whether the image and mutex steps at the end run.
			boolean flag = this.openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed,billNumber);

			// 初始化审批意见
			this.setApprovalHandleMsg(formShowParameter);

			// 审核记录
			this.setAuditRecord(taskid, billTypeId);

			// dhc_inquirybill(询价)
			if ("dhc_inquirybill".equals(metadatatType)) {
				this.initViewOfDhcInquirybill();
			}

			// 要点处理
			this.setArtiCheckPoint(taskid, billTypeId, pooltype, tasktypeid, billID);

			// When the bill could not be opened, the image auto-open and the task mutex are
			// skipped.
			if (!flag) {
				return;
			}

			final QFilter qFilter = new QFilter("id", "=", taskid);

			// 先查当前任务，查不到再查历史任务
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[] { qFilter });
			// The SSC comes from the active task or, once finished, from history by the same id.
			if (dynamicObject == null) {
				dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "sscid", new QFilter[] { qFilter});
			}
			if (dynamicObject == null) {
				return;
			}

			// 获取bill的若干变量
			String billType = (String) formShowParameter.getCustomParam("billtype");

			Long sscId = (Long) dynamicObject.getLong("sscid");
			// A missing "from" parameter is treated as coming from my task, which allows the image
			// to open automatically.
			this.autoOpenImage(billID, billType,sscId,billTypeId, formShowParameter.getCustomParam("from")==null);
			// 从我的任务打开时，记录任务互斥缓存
			if("1".equals(pooltype_mytask)){
				// Tasks opened from my task are recorded in the mutex cache for the current user;
				// beforeClosed removes them.
				MutexCacheHelper.putMutexCache(String.valueOf(RequestContext.get().getCurrUserId()), taskid.toString());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The operation panel starts collapsed each time data is bound.
		super.afterBindData(e);
		// 折叠操作面板
		this.unfoldOperation(false);
	}

	/**
	 * 设置审批操作 以及选项的可见性和可选性
	 */
	private void setApproveopVisibleAndEnable(String approveop,FormShowParameter formShowParameter,String state,String pooltype,Long taskid){
		boolean isFromMytask = false;
		// Any non-empty my-task pool type counts as coming from my task.
		if(StringUtils.isNotEmpty((CharSequence) formShowParameter.getCustomParam("pooltype-mytask"))){
			isFromMytask = true;
		}
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		//审批的默认意见
		setApproveInfo(formShowParameter, model);
		// 可见性
		setOpVisible(approveop,state,pooltype,view,model);
	//设置审批操作信息的可用性
		setApproveInfoVisible(state, pooltype, view,model,isFromMytask);
	}
	/**
	 * 处理下拉框可见性
	 *
	 * @param processRet 是否展现 重新处理
	 */
	private void setDecisionItem(boolean processRet) {
		// Rebuilds the decision combo from its metadata: "5" and "6" are always dropped, "3" is
		// kept only when processRet is true, "4" only when images are shown, and hidden items are
		// skipped. For example, processRet false with images off leaves only "1" and "2".
		ComboProp comboProp = (ComboProp) getModel().getProperty("decisionitem");
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		List<ComboItem> list = new ArrayList<>();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			LocaleString name = comboItem.getName();
			boolean itemVisible = comboItem.isItemVisible();

			//不显示 选项5、6
			if("5".equals(value) || "6".equals(value)) {
				continue;
			}
			//不展现重新处理时，不显示 选项3
			if("3".equals(value) && !processRet){
				continue;
			}
			//不显示影像时，不显示 选项4
			if("4".equals(value) && !displayImage){
				continue;
			}

			if (itemVisible) {
				ComboItem citem = new ComboItem();
				citem.setValue(value);
				citem.setCaption(name);
				list.add(citem);
			}
		}
		ComboEdit com = this.getControl("decisionitem");
		com.setComboItems(list);

		// 当前值为选项4而不显示影像时，改为选项2
		String decisionItemVal = (String) getModel().getValue("decisionitem");
		// A preset "4" that is now hidden is changed to "2" so the value stays selectable.
		if("4".equals(decisionItemVal) && !displayImage){
			getModel().setValue("decisionitem","2");
		}

	}

	/**
	 * 处理审批默认意见
	 */
	private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
		// 审批意见的初始值
		Object decisionitem = formShowParameter.getCustomParam("decisionitem");
		Object approveop = formShowParameter.getCustomParam("approveop");
		// 暂停意见
		Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
		// 暂停意见
		List<Map<String,Object>> pendingopinions = (List<Map<String,Object>>) formShowParameter.getCustomParam("pendingopinions");
		// 重新扫描意见
		Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
		// 审核退回意见！
		Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
		// Show parameters fill in the operation, decision item and reason fields, so reopening a
		// handled task shows its earlier choices.
		if (StringUtils.isNotBlank(approveop)) {
			model.setValue("operationgroupfield", approveop);
		}

		if (StringUtils.isNotBlank(decisionitem)) {
			model.setValue("decisionitem", decisionitem);
			// 加载当前决策项及历史驳回信息
			if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
				String entityName = "task_task";
				if (this.isHisTask()) {
					entityName = "task_taskhistory";
				}
				final DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingleFromCache(formShowParameter.getCustomParam("taskid"), entityName, "decisionitemnew.id,assignid,billid,itemid");
				model.setValue("curdecisionitem", taskDynObj.getLong("decisionitemnew.id"));
				this.loadHisDecisionRejection(taskDynObj);
			}
		}
		if(StringUtils.isNotBlank(unpassreasondesc)){
			model.setValue("withdrawal",unpassreasondesc);
		}
		model.setValue("pendingopinion", pendingopinion);
		if (pendingopinions != null && !pendingopinions.isEmpty()) {
			// The pending opinions arrive as maps of the form {fbasedataid: {id: …}}; the ids are
			// extracted to fill the multi-select base-data field.
			Object[] fbasedataids = pendingopinions.stream().map(p -> (Map<String, Object>) p.get("fbasedataid")).map(p -> p.get("id")).toArray();
			model.setValue("pendingopinions", fbasedataids);
		}
		model.setValue("rescanopinion", rescanopinion);
	}

    /**
     * 加载历史决策驳回节点参数
     *
     * @param taskDynObj 任务
     */
    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // A task with no decision item has no rejection node to load.
        if (decisionId.longValue() == 0) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem", "id,decisionvalue");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        // [1].调用工作流接口查找自由跳转的驳回节点
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // When the workflow has free-jump reject nodes, only the one whose item id matches the
        // task's item id is used; with no match nothing is set.
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            // [2].初始化自由跳转的操作节点
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId == null || !itemId.equals(wfRejectNodesModel.getItemId())) {
                    continue;
                }
                initDecisionRejection(itemId, billId, wfRejectNodesModel);
                return;
            }
            return;
        }
        // [2].初始化流程驳回上一个节点
        initDecisionRejection(itemId, billId, null);
    }

    /**
     * 根据审批页面所在任务状态在审批页面的不同状态下进行状态信息展示
     *
     * @param state
     *            审批任务的状态
     * @param pooltype
     *            查询属于什么类型的任务
     */
    private void setApproveInfoVisible(String state, String pooltype,IFormView view,IDataModel model,boolean isFromMytask) {
    	 // Delegates with no preloaded decision items; the four-argument version reads state and
    	 // pool type from the page cache.
    	 setApproveInfoVisible(view,model,isFromMytask, null);

    }
    /**
     * 批准状态信息展示
     *
     * @param view
     *            视图
     * @param model
     *            模型
     * @param isFromMytask
     *            是否事项推送过来
     * @param relationIds
     *            决策项id
     */
    private void setApproveInfoVisible(IFormView view,IDataModel model,boolean isFromMytask, List<Long> relationIds) {
    	
    	String state = view.getPageCache().get("state");
    	String poolType = view.getPageCache().get("pooltype");
		//点击事项推送过来的不展示已审的按钮
		if(!isFromMytask || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)){
			//当前页面如果是已审那么点击工具栏就不展示页面上的按钮
			view.setVisible(Boolean.FALSE, new String[] { "buttongroup" });
			view.setEnable(Boolean.FALSE, new String[] { "operation","flexpanelap20","nexttask" });
		}

        String operation = (String) model.getValue("operationgroupfield");

        // Each task state or operation has its own layout, checked in this order: the rescan
        // state, the pause state, then operations "1" to "4".
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE,
					new String[] { "operation", "opinion", "decisionitem", "withdrawal",
							"innermsg", "pendingopinion",
							"pendingopinions", "rescanopinion",
							"selectbreakrule", "selectsubscorerule", "save",
							"submit", "submitandnext", "cancelpending", "checkpointpanelap","curdecisionitem", "decisionrejection" });
            view.setEnable(Boolean.FALSE, new String[] { "rescanopinion" });
			view.setEnable(Boolean.FALSE, -1, new String[] {"checkboxfield" });
            view.setVisible(Boolean.TRUE, new String[] { "rescanopinion" });
            view.setVisible(isFromMytask, new String[] { "cancelrescan" });

        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE,
					new String[] { "operation", "opinion", "decisionitem", "withdrawal",
							"innermsg", "rescanopinion",
							"selectbreakrule", "selectsubscorerule", "save",
							"submit", "submitandnext", "cancelrescan", "checkpointpanelap","curdecisionitem", "decisionrejection" });
            view.setEnable(Boolean.FALSE, new String[] { "pendingopinion", "pendingopinions" });
			view.setEnable(Boolean.FALSE, -1, new String[] {"checkboxfield" });

			view.setVisible(Boolean.TRUE, new String[] { "pendingopinion", "cancelpending",
					"pendingopinions" });
        } else if ("1".equals(operation)) {
            // 带入审批通过意见
            model.setValue("opinion", getPageCache().get("apprevalmessage_success"));
			view.setVisible(Boolean.FALSE, new String[] { "decisionitem","withdrawal","pendingopinion",
					"pendingopinions","rescanopinion","cancelpending","cancelrescan",
					"curdecisionitem", "decisionrejection" });
			view.setVisible(Boolean.TRUE, new String[] { "opinion", "innermsg", "save",
					"submit", "submitandnext","operation","checkpointpanelap" });
			view.setEnable(Boolean.TRUE, -1, new String[] {"checkboxfield" });
            // Set by setArtiCheckPoint when the bill has no checkpoints, so the panel stays hidden
            // in both the pass and return layouts.
            if(getPageCache().get("hide-checkpointpanelap")!=null){
                view.setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
            }

            view.setEnable(Boolean.TRUE, new String[] { "rescanopinion", "pendingopinion",
					"pendingopinions" });
            // 检查是否启用了信用积分体系
            setSubScoreRuleVisiable(view);
            FormShowParameter showParam = getView().getFormShowParameter();
            String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
            boolean isQualityTask ="task_quality_docheck".equals(showParam.getFormId())||"task_quality_dorectify".equals(showParam.getFormId())||"task_quality_doreview".equals(showParam.getFormId());
			boolean isCompletMyTask = StringUtils.isNotEmpty(poolType_Mytask) && "2".equals(poolType_Mytask);
            //非质检任务且非已办事项，或DHC问询单时，隐藏违规规则选择
			if (!isQualityTask && !isCompletMyTask || isDhcInquirybill()) {
				view.setVisible(Boolean.FALSE, new String[] { "selectbreakrule" });
			}
            // 设置默认值
            setDefaultOpinion(true);

        } else if ("2".equals(operation)) {
            // 带入驳回意见
			model.setValue("opinion", getPageCache().get("apprevalmessage_fail"));

			view.setVisible(Boolean.FALSE, new String[] { "pendingopinion", "pendingopinions", "rescanopinion",
					"selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan"});
			view.setVisible(Boolean.TRUE,
					new String[] { "opinion", "decisionitem", "withdrawal", "innermsg", "save",
							"submit", "submitandnext","checkpointpanelap" });
            if(getPageCache().get("hide-checkpointpanelap")!=null){
                view.setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
            }

            // 设置默认值
            setDefaultOpinion(false);

            String taskId = getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
			String decisionItem = model.getValue("decisionitem").toString();
			boolean con1 = StringUtils.equals("2",decisionItem) || StringUtils.equals("4", decisionItem);
			// In the COMPLETE pool, the current decision item is shown only when one was already
			// recorded. Otherwise it is shown when the task has linked decision items, which are
			// loaded here if the caller passed none.
			if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
				isShowDecisionItem = con1 && (model.getValue("curdecisionitem") != null);
            } else {
            	if(con1) {
                    if (CollectionUtils.isEmpty(relationIds)) {
                        relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", Collections.singletonList(Long.parseLong(taskId)));
                    }
                    isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);
            	}
            }
			getView().setVisible(isShowDecisionItem, new String[] { "curdecisionitem" });
			getView().setVisible(Boolean.FALSE, new String[] {"decisionrejection" });
            // The rejection node field is shown only once a decision item has a value.
            if (model.getValue("curdecisionitem") != null) {
				getView().setVisible(Boolean.TRUE, new String[] {"decisionrejection" });
            }
            // Mandatory flag for the decision item, read back by checkMustRecord and doSubmitNew.
            getPageCache().put("isMustInput", isShowDecisionItem ? "0" : "1");
			if (isShowDecisionItem) {
				FieldEdit edit = (FieldEdit) this.getControl("curdecisionitem");
				edit.setMustInput(true);
			}
        } else if ("3".equals(operation)) {
            view.setVisible(Boolean.FALSE, new String[] { "opinion", "decisionitem", "withdrawal", "innermsg",
					"rescanopinion", "selectbreakrule", "selectsubscorerule", "cancelpending",
					"cancelrescan","curdecisionitem", "decisionrejection" });
            view.setVisible(Boolean.TRUE, new String[] { "pendingopinion", "pendingopinions", "save", "submit", "submitandnext" });

        } else if ("4".equals(operation)) {
            view.setVisible(Boolean.FALSE, new String[] { "opinion", "decisionitem", "withdrawal", "innermsg",
					"pendingopinion", "pendingopinions", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan","curdecisionitem", "decisionrejection" });
            view.setVisible(Boolean.TRUE, new String[] { "rescanopinion", "save", "submit", "submitandnext" });
        }

    }

    /**
     * 检查是否启用了信用积分体系
     *
     * @param view  视图
     */
	private void setSubScoreRuleVisiable(IFormView view) {
		// History tasks and active tasks are checked for credit control through different helpers.
		boolean isHisTask = isHisTask();
		long taskId = getCacheTaskIDLong();
		Boolean openCreditControl;
		if (isHisTask) {
			openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(taskId);
		} else {
			DynamicObject taskInfo = TaskCreditHelper.getTaskInfo(taskId);
			openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskInfo);
		}
		// A null answer counts as enabled; the rule picker is then shown only when the bill has
		// DEFECT_PASS sub-score rules.
		if (openCreditControl == null || openCreditControl) {
			boolean relatedSubScoreRule = billRelatedSubScoreRule();
			view.setVisible(relatedSubScoreRule, new String[] { "selectsubscorerule" });
		} else {
			view.setVisible(Boolean.FALSE, new String[] { "selectsubscorerule" });
		}
	}

    /**
     * 根据不同操作隐藏不同选项
     *
     * @param operation
     *            决策的操作
     * @param state
     *            审批任务的状态
     * @param pooltype
     *            查询属于什么类型的任务
     */
    private void setOpVisible(String operation, String state, String pooltype,IFormView view,IDataModel model) {

        // Task state has priority: passed or not-passed tasks force operation "1" or "2" whatever
        // approveop says. Otherwise approveop picks the operation, and only without one do the
        // rescan and pause states hide it.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "1");
        } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "2");
        } else if ("1".equals(operation)) {
            model.setValue("operationgroupfield", "1");
        } else if ("2".equals(operation)) {
            model.setValue("operationgroupfield", "2");
        } else if ("3".equals(operation)) {
            model.setValue("operationgroupfield", "3");
        } else if ("4".equals(operation)) {
            model.setValue("operationgroupfield", "4");
        } else if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE, new String[] { "operation" });
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE, new String[] { "operation" });
        }
    }

    /**
     * 加载工具栏
     *
     * @param billTypeId
     *            任务所在的业务流程id
     * @param tasktypeId
     *            任务的类型id
     */
    private void setBillToolbar(Long billTypeId, Long tasktypeId) {
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil
                .getNeedShowButtonAps(billTypeId, tasktypeId);
        int needShowButtonSize = needShowButtonAps.size();
        // 工具栏最多10个按钮，隐藏多余的按钮
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            getView().setVisible(Boolean.FALSE, new String[] { "billbar" + i });
        }
        // 如果没有开启影像显示 直接隐藏影像按钮
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        if (!displayImage) {
            getView().setVisible(Boolean.FALSE, new String[] { "bar_image" });
        }

        // Configured buttons fill billbar1 upward in map order, and the loop stops after slot 10.
        int index = 1;
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
			String key = entry.getKey();
			// For inquiry bills, history tasks hide addknowledge and active tasks hide
			// viewknowledge; a hidden button still takes its slot. Admin access only disables
			// addknowledge.
			if (isDhcInquirybill()) {
				if (isHisTask()) {
					if ("addknowledge".equals(key)) {
						getView().setVisible(Boolean.FALSE, new String[] { "billbar" + index });
						index++;
						continue;
					}
				} else {
					if ("viewknowledge".equals(key)) {
						getView().setVisible(Boolean.FALSE, new String[] { "billbar" + index });
						index++;
						continue;
					}
					if (isFromAdmin() && "addknowledge".equals(key)) {
						getView().setEnable(Boolean.FALSE, new String[] { "billbar" + index });
					}
				}
			}

            Map<String, Object> value = entry.getValue();
			// ctrlapname and ctrlapnumber are dot-separated paths. For example, "Main.Submit"
			// gives the caption "Submit", and "tbmain.btn" gives the toolbar key "tbmain".
			String[] ctrlapnames = value.get("ctrlapname").toString().split("\\.");
			String[] ctrlapnumbers = value.get("ctrlapnumber").toString().split("\\.");

            HashMap<String, Object> map = new HashMap<String, Object>();
            IPageCache pageCache = getPageCache();

            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
			map.put("text", localeString);
			getView().updateControlMetadata("billbar" + index, map);
			// Caches key, operation key and toolbar per slot for doBillOpetator; a missing opkey
			// is stored as "".
			pageCache.put("billbar" + index + "_key", key);
			pageCache.put("billbar" + index + "_number",
					value.get("opkey") == null ? "" : value.get("opkey").toString());
			pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            index++;
            if (index > 10) {
                break;
            }
        }

        // 流转按钮：首先去到任务表获取assignId
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(getPageCache().get("taskid")));
        String entityName = null;
        DynamicObject dynamicObject;
        if (isHisTask()) {
			dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[] { qFilter });
            entityName = "task_taskhistory";
        } else {
			dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[] { qFilter });
            entityName = "task_task";
        }
		// Without a workflow assign id there is nothing to circulate, so the button is hidden.
		if (StringUtils.isEmpty((String)dynamicObject.get("assignid"))) {
			getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});

		} else {
			Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
			getPageCache().put("assignId",assignId.toString());
			TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);

			// For a running workflow task the control JSON decides: any circulate value other than
			// "true", missing included, hides the button.
			if (task != null && StringUtils.isNotBlank(task.getControl())) {
				Map<String, Object> map = SerializationUtils.fromJsonString(task.getControl(), Map.class);

				String circulate = (String) map.get("circulate");
				if (!Boolean.parseBoolean(circulate)) {
					getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
				}
			}
			//如果是已办事项就要走这个方法
			if (task == null && entityName.equals("task_taskhistory")) {
				DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control", new QFilter[]{new QFilter("id", "=", assignId)});
				String circulate = null;
				for (DynamicObject controlValue : control) {
					circulate = (String) controlValue.get("control");
				}
				if (!StringUtils.isEmpty(circulate)) {
					String circulateResult = "false";
					String regex = "\"circulate\":\"(.*?)\"";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(circulate);
					if (matcher.find()) {
						circulateResult = matcher.group(1);
					}
					if (circulateResult.equals("false")) {
						getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
					}
				} else {
					getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
				}
			}
		}

    }

    /**
     * 加载人工检查点
     *
     * @param taskid
     *            获取任务的id
     * @param billTypeId
     *            业务流程的id
     */
    private void setArtiCheckPoint(Long taskid, Long billTypeId, String pooltype, Long tasktypeId, Object billId) {

		QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
		DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query(
				"task_articheckpointrecord",
				"articheckpoint as articheckpointid,articheckpoint.name as articheckpointname,iscontented as articheckpointselected",
				new QFilter[] { filter });
        // With no saved checkpoint answers, completed tasks hide the panel. Active tasks fall back
        // to the checkpoints configured for the bill and task type; none configured hides the
        // panel and records the hide flag.
        if (articheckpointrecords == null || articheckpointrecords.size() == 0) {
            // 已审任务没有检查点记录时直接隐藏检查点面板
			if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
				getView().setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
                return;
            }

            articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(tasktypeId), billId);
            if(articheckpointrecords == null){
				getView().setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
                getPageCache().put("hide-checkpointpanelap","true");
                return;
            }
        }
		// 封装成页面需要的格式
		TableValueSetter vs = new TableValueSetter();
		for (int i = 0; i < articheckpointrecords.size(); i++) {
			DynamicObject articheckpointrecord = articheckpointrecords.get(i);
			vs.set("articheckpointid", articheckpointrecord.getString("articheckpointid"), i);
			vs.set("checkboxfield", articheckpointrecord.getString("articheckpointselected"), i);

			vs.set("articheckpointname", articheckpointrecord.getString("articheckpointname"), i);

		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
		// Recomputes the select-all box from the loaded rows.
		checkBoxFieldChanged(true);

    }

    /**
     * 嵌入显示单据页面
     */
    private void setEmbedViewVisible() {
        if (!isEmbedBill()) {
			getView().setVisible(Boolean.FALSE, new String[] { "iframeap" });
        }
    }

	private boolean openBillView(String billID, String bindform, Long taskid, String bizdata, String state,
			String pooltype, String pooltype_mytask, boolean isembed, String billNumber) {
    	if(isembed){
    		openEmbedView(billID);
        	return true;
    	}
		return openNextBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, billNumber);
	}

	private void openEmbedView(String billID) {
		// Embedded pages are ready immediately, so the load flag is cleared before the iframe
		// source is set.
		getPageCache().put("SSC_FORM_ISLOAD", "false");
		String taskID = this.getPageCache().get("taskid");
		boolean isHis = isHisTask();
		String extUrl = getExtUrl(billID, taskID, isHis);
		IFrame frame = (IFrame) getControl("iframeap");
		frame.setSrc(extUrl);
	}

	private String getExtUrl(String billID, String taskID, boolean isHis) {
		// The URL comes from the ERP facade for the cached ERP number, in history mode for
		// finished tasks.
		TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl billID : " + billID + "; taskID: " + taskID + "; isHis:" + isHis);
		String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
		return extUrl;
	}

	private DynamicObject getExtparam() {
        String taskID = this.getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

	/**
	 * 根据任务id获取taskbill的扩展属性对象（此对象是基类而非具体扩展结构）
	 * 不是很好，不能强转。
	 */
	public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
		String extParamEntityName = "task_ext_param";
		// History tasks keep their extension parameters in a separate entity.
		if (isHis) {
			extParamEntityName = "taskhis_ext_param";
		}
		QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
		DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName, "extparam_tag,isstoredindb",
				new QFilter[] { extParamFilter });
		// Returns the first row found, or null when the task has none.
		if (extParamArrays.length < 1) {
			return null;
		}

		return extParamArrays[0];
	}

	private boolean openNextBillView(String billID, String bindform, Long taskid, String bizdata, String state,
			String pooltype, String pooltype_mytask, String billNumber) {

		// A blank bill id shows an error naming the bill number and the view does not open.
		if (StringUtils.isBlank(billID)) {
			getView().showErrorNotification(
					ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
							"ssc-task-formplugin", new Object[] { billNumber }));
			return false;
		}

		// KDCC bills are also checked in their own entity, so a deleted bill is reported instead
		// of opening empty.
		if ("KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(billID));
			boolean exists = QueryServiceHelper.exists(this.getPageCache().get("metadatatType"),
					new QFilter[] { idFilter });
			if (!exists) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
								"ssc-task-formplugin", new Object[] { billNumber }));
				return false;
			}
		}

		BillShowParameter parameter = new BillShowParameter();
		// The bizdata show parameter is passed on only when the extension data is not stored in
		// the database.
		if (bizdata != null && !this.isExtBillStoreInDB(taskid)) {
			parameter.getCustomParams().put("bizdata", bizdata);
		}

		parameter.setPkId(billID);
		parameter.setFormId(bindform);

		parameter.getOpenStyle().setTargetKey("billcontainer");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		// Outside my task the bill opens read-only; from my task it opens for edit with a
		// submitted bill status.
		if (pooltype_mytask == null) {
			parameter.setStatus(OperationStatus.VIEW);
		} else {
			parameter.setStatus(OperationStatus.EDIT);
			// 设置单据状态为已提交状态
			parameter.setBillStatus(BillOperationStatus.SUBMIT);
		}
		parameter.setCustomParam("taskID", taskid.toString());
		parameter.setCustomParam("billID", billID);
		parameter.setCustomParam("sscId", this.getPageCache().get("sscid"));
		parameter.setCustomParam("pooltype", pooltype);
		parameter.setCustomParam("pooltype-mytask", pooltype_mytask);
		parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);

		// A task that is already passed or not passed is always opened read-only.
		boolean isLock = isOperLocked(state, pooltype);
		if (isLock) {
			parameter.setStatus(OperationStatus.VIEW);
			parameter.setBillStatus(BillOperationStatus.VIEW);
		}
		parameter.setHasRight(true);

		// 加入自定义插件
		parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
		parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");

		parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");

		// Marks loading before showForm; the pageID of the new child view is cached afterwards for
		// every later child lookup.
		this.getPageCache().put("SSC_FORM_ISLOAD", "true");
		this.getView().showForm(parameter);

		// 放入缓存中
		this.getPageCache().put("pageID", parameter.getPageId());

		return true;
	}

	private boolean isExtBillStoreInDB(Long taskid) {
		boolean isStoreInDb = false;
		// KDCC 单据不存数据库
		if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
			return false;
		}
		DynamicObject extParam = this.getExtparam();
		if (extParam == null) {
			return false;
		}
		isStoreInDb = extParam.getBoolean("isstoredindb");
		return isStoreInDb;

	}

	private void setAuditButtonVisble(FormShowParameter formShowParameter, String state, String pooltype) {
		// 如果是系统管理员登陆则显示“修复数据”按钮，其他情况都不显示
		Object valueoffrom = formShowParameter.getCustomParam("from");
		Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
		Object billTypeId = formShowParameter.getCustomParam("billtypeid");
		// Fix data is shown only to admin access in the PROCESSING pool.
		if (!"admin".equals(valueoffrom) || !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "fixdata" });
		}

		// Any "from" value hides voucher generation.
		if (valueoffrom != null) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "genvoucher" });

		}

		// 设置按钮权限
		boolean isLock = isOperLocked(state, pooltype);
		if (isLock) {
			this.getView().setEnable(Boolean.FALSE,
					new String[] { "nexttask", "bar_pass", "bd_nopass", "bar_repulse", "bar_rescan", "bar_cancelrescan",
							"bar_pending", "bar_cancelpause", "opinion", "innermsg", "save", "genvoucher",
							"bar_return" , "bar_returnboth"});
		}

		// Without a task_task row (for example a finished task) the method returns before
		// setDecisionItem, so the combo keeps all its items.
		String taskid = formShowParameter.getCustomParam("taskid") + "";
		QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1l));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[] { qFilter });
		if (dynamicObject == null)
			return;
		Object source = dynamicObject.get("source");
		Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2"));
		boolean processRet = true;
		// Sources "1" and "2" cannot offer decision "3". For source "5" it is offered only when
		// the child task bill's taskoriginal is "2" or empty; a missing lookup row returns early.
		if (null != source && notParSet.contains(source.toString())) {
			processRet = false;
		} else if (null != source && StringUtils.equals(source.toString(), "5")) {
			String entityName = "task_taskbill";
			String selectFields = "id,entryentity.childpkid as childpkid";
			QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
			QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
			DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields,
					new QFilter[] { billTypeFilter, taskTypeFilter });
			if (dynObjCol == null)
				return;
			Long childpkid = dynObjCol.getLong("childpkid");
			QFilter filter = new QFilter("id", "=", childpkid);
			DynamicObject dyo = QueryServiceHelper.queryOne("task_taskbill_child", "taskoriginal",
					new QFilter[] { filter });
			if (dyo == null)
				return;
			Object taskoriginal = dyo.get("taskoriginal");
			if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
				processRet = false;
			}
		}
		setDecisionItem(processRet);
	}

	/**
	 * 设置审批意见和内部消息
	 */
	private void setApprovalHandleMsg(FormShowParameter formShowParameter) {
		String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");

		String operation = (String) this.getModel().getValue("operationgroupfield");
		// Without a passed-in opinion, a default is loaded for pass or return; other operations
		// leave it null.
		if (StringUtils.isBlank(apprevalmessage)) {
			String taskId = this.getPageCache().get("taskid");

			if ("1".equals(operation)) {
				apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), true);
			} else if ("2".equals(operation)) {
				apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), false);
			}
		}

		String innermsg = (String) formShowParameter.getCustomParam("innermsg");
		IDataModel dataModel = this.getModel();
		dataModel.setValue("opinion", apprevalmessage);
		dataModel.setValue("innermsg", innermsg);

		// Caches the starting opinion per operation so the layout can restore it when switching.
		if ("1".equals(operation)) {
			getPageCache().put("apprevalmessage_success", apprevalmessage);
		} else if ("2".equals(operation)) {
			getPageCache().put("apprevalmessage_fail", apprevalmessage);
		}
	}

	/**
	 * 设置审核记录
	 */
	private void setAuditRecord(Long taskid, Long billTypeId) {
		boolean isHist = isHisTask();
		// Opens the audit-record form from its show parameter and loads the pause records into
		// pauserecordap.
		FormShowParameter parameEdit = TaskApproveUtil.setAuditRecord(taskid, billTypeId, isHist);
		this.getView().showForm(parameEdit);

		List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setPauseRecord(taskid, isHist);
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("isPC", "true");
		((ApprovalRecord) this.getControl("pauserecordap")).setParameters(params);
		((ApprovalRecord) this.getControl("pauserecordap")).setArData(approvalRecordGroups);
	}

	/**
	 * 判断是否为历史任务
	 */
	private boolean isHisTask() {
		boolean isHist = false;
		Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");
		// Any positive sourcetaskid parameter marks the form as showing a history task.
		isHist = null != sourcetaskid && Long.parseLong(sourcetaskid.toString()) > 0;
		return isHist;
	}

	/**
	 * 是否进行加锁，审批通过和审批驳回的按钮不可操作
	 */
	private boolean isOperLocked(String state, String pooltype) {
		boolean isLock = false;
		// The lock depends only on the state: passed or not passed.
		if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
				|| TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
			isLock = true;
		}

		return isLock;
	}

	/**
	 * 档案调阅业务
	 */
	private void viewphoto() {
		if (this.isEmbedBill()) {
			this.embedViewPhoto();
		} else {
			this.notembedViewPhoto();
		}
	}

	private void embedViewPhoto() {
		this.viewPhotoBase();
	}

	private void notembedViewPhoto() {
		this.viewPhotoBase();
	}

	private void viewPhotoBase() {
		String imageNumber = this.getPageCache().get("imageNumber");
		String billId = this.getPageCache().get("billID");
		String billtype = this.getPageCache().get("metadatatType");

		Object valueoffrom = this.getView().getFormShowParameter().getCustomParam("from");
		String state = this.getPageCache().get("state");
		String pooltype = this.getPageCache().get("pooltype");
		String pooltype_mytask = this.getPageCache().get("pooltype-mytask");

		if (pooltype == null) {
			pooltype = pooltype_mytask;
		}

		String isEdit;
		// Images are editable only when "from" is absent, the state is "1" or "7" and the pool
		// type is "1". For example, state "7" with a null pool type and my-task pool "1" gives
		// "1".
		if (valueoffrom != null) {
			isEdit = "0";
		} else if (state != null && pooltype != null && (state.equals("1") || state.equals("7"))
				&& pooltype.equals("1")) {
			isEdit = "1";
		} else {
			isEdit = "0";
		}
		SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, this.getView(), isEdit);
	}

	@Override
	public void entryRowClick(RowClickEvent arg0) {
		// Clicking a checkpoint row toggles its checkbox, unless propertyChanged already marked
		// this click as a direct checkbox change.
		if ((arg0.getSource() instanceof CardEntry) && ((CardEntry) arg0.getSource()).getKey().equals("entryentity")) {
			// 获取行索引
			int row = arg0.getRow();

			IPageCache pageCache = this.getView().getPageCache();

			if (!"true".equals(pageCache.get("checkPass"))) {

				IDataModel model = this.getModel();

				Boolean checkboxfieldValue = (Boolean) model.getValue("checkboxfield", row);

				// The toggle runs inside init so it does not set the checkPass mark again; the
				// grid and select-all are then refreshed by hand.
				model.beginInit();

				model.setValue("checkboxfield", !checkboxfieldValue, row);

				model.endInit();

				this.getView().updateView("entryentity");

				this.checkBoxFieldChanged(!checkboxfieldValue);
			}

			// The mark is always cleared, so only one click is skipped.
			pageCache.remove("checkPass");
		}
	}

	public void entryRowDoubleClick(RowClickEvent arg0) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("chooseOpinion".equals(closedCallBackEvent.getActionId())) {
			Object rtnData = closedCallBackEvent.getReturnData();

			// The picker returns a selected-row collection; the opinion text is built from the
			// chosen rows and cached for the current operation.
			if (rtnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;

				String opinion = this.getOpinions(rtnCollection);

				this.getModel().setValue("opinion", opinion);

				String operation = (String) this.getModel().getValue("operationgroupfield");

				if ("1".equals(operation)) {
					getPageCache().put("apprevalmessage_success", opinion);
				} else if ("2".equals(operation)) {
					getPageCache().put("apprevalmessage_fail", opinion);
				}
			}
		} else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}

			Object returnData = closedCallBackEvent.getReturnData();

			WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();

			List<Long> withdrawalids;

			String withdrawal;

			// The withdrawal dialog can return either a list selection or a map holding
			// withdrawalids. Both become display text in the field and a JSON id array under the
			// "withdrawal" cache key.
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection) returnData;

				withdrawalids = withdrawalidList.stream().map((value) -> (Long) value.getPrimaryKeyValue())
						.collect(Collectors.toList());

				// 转化为String
				withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
			} else {
				Map<String, Object> ret = (Map<String, Object>) returnData;

				withdrawalids = (List<Long>) ret.get("withdrawalids");

				withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
			}

			this.getModel().setValue("withdrawal", withdrawal);
			this.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
		} else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}

			// The rescan dialog returns a map with rescanids; they become the reason text, and
			// their JSON is kept under the "rescanopinion" key.
			Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
			List<Long> rescanids = (List<Long>) ret.get("rescanids");

			RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();

			String rescan = rescanSelectorUtil.transformRescan(rescanids);

			this.getModel().setValue("rescanopinion", rescan);

			this.getPageCache().put("rescanopinion", SerializationUtils.toJsonString(rescanids));
		} else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}

			String jsonString = (String) closedCallBackEvent.getReturnData();
			
			
			if (StringUtils.isNotEmpty(jsonString)) {
				// The rejection dialog returns JSON with nodeItemId and nodeShowName; the id goes
				// to the cache for submission and the name is shown.
				Map returnDataMap = JSON.parseObject(jsonString, Map.class);
				String nodeItemId = (String) returnDataMap.get("nodeItemId");
				String nodeShowName = (String) returnDataMap.get("nodeShowName");
				this.getPageCache().put("nodeItemId", nodeItemId);
				this.getModel().setValue("decisionrejection", nodeShowName);
			}
		} 
		else if("showCirculationPage".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			final Object returnData = closedCallBackEvent.getReturnData();			
			if (returnData != null) {
				final IFormView view = this.getView();
				view.showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。",
                        "TaskCirculationPlugin_6", "ssc-task-formplugin", new Object[0]), 
                        new Object[]{returnData}));
			}
		}
	}

	private String getOpinions(ListSelectedRowCollection rtnCollection) {
		StringBuilder opinionBuilder = new StringBuilder();

		final List<Long> pkidList = new ArrayList<>(rtnCollection.size());

		for (ListSelectedRow row : rtnCollection) {
			Object pkValue = row.getPrimaryKeyValue();

			// Only Long primary keys are used to load the opinion texts.
			if (pkValue instanceof Long) {
				pkidList.add((Long) pkValue);
			}
		}

		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("id", "in", pkidList);

		String selectField = "opinions";

		DynamicObjectCollection opinionCollection = QueryServiceHelper.query("task_appropinions", selectField,
				qFilters);

		int opSize = opinionCollection.size();
		Object opinionTmp;

		// Several opinions are numbered one per line; for example, "a" and "b" become "1. a\n2.
		// b". A single opinion is used as it is, and no selection gives "".
		if (opSize > 1) {
			int i = 1;

			for (DynamicObject dyo : opinionCollection) {
				opinionTmp = dyo.get("opinions");

				if (opinionTmp instanceof String) {
					opinionBuilder.append(i).append(". ");
					opinionBuilder.append((String) opinionTmp);

					if (i < opSize) {
						opinionBuilder.append('\n');
					}

					i += 1;
				}
			}
		} else if (opSize == 1) {
			opinionTmp = opinionCollection.get(0).get("opinions");

			if (opinionTmp instanceof String) {
				opinionBuilder.append((String) opinionTmp);
			}
		}

		return opinionBuilder.toString();
	}

	/**
	 * 内嵌模式选择驳回原因后，处理函数
	 * 
	 * @param withdrawalids
	 */
	public void embedBillNoPassHandle(List<Long> withdrawalids) {
		// Embedded not-pass saves the reasons first and then asks the embedded page to reject.
		this.saveUnpassReason(withdrawalids);

		this.embedBillNoPass();
	}

	/**
	 * 非内嵌模式选择驳回原因后，处理函数
	 * 
	 * @param withdrawalids
	 */
	public void nextBillNoPassHandle(long decisionItemId, List<Long> withdrawalids) {
		// Caches the decision id for auditHandle, saves the reasons and runs the not-pass on the
		// child bill's data.
		this.getPageCache().put("ssc_decisionitem_id", String.valueOf(decisionItemId));
		this.saveUnpassReason(withdrawalids);

		DynamicObject billData = this.getSubViewBilldata();

		this.auditHandle("bd_nopass", billData);
	}

	private void saveUnpassReason(List<Long> pkList) {
		WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();

		final long taskid = Long.parseLong(this.getPageCache().get("taskid"));

		// Replaces the task's reasons: the old links are deleted before the new ones are saved.
		utils.deleteTaskWithdrawalUnpassById(taskid);

		utils.saveTaskWithdrawalUnpass(pkList, taskid);

		utils.saveTaskUnpass(pkList, taskid);
	}

	private String getBindBillById() {

		return this.getPageCache().get("bindbillNumber");

	}

	private void updateTaskMsg(String opinion, String msg, String operation) {

		Long taskid = Long.valueOf(this.getPageCache().get("taskid"));

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
				"id,state,apprevalmessage,innerMsg");

		// Code "5" sets the task to RESCAN; every other code sets it back to TO_BE_AUDIT.
		if (operation.equals("5")) {
			obj.set("state", TaskStateEnum.RESCAN.getValue());
		} else {
			obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
		}

		obj.set("innerMsg", msg);
		obj.set("apprevalmessage", opinion);

		SaveServiceHelper.save(new DynamicObject[] { obj });

	}

    /**
     * 内部方法，插入流转状态变动信息至流转记录
     *
     * @param rescanmsg 单据流转的信息描述
     * @param innermsg  单据流转的信息（供管理人员查看）
     * @param operation 单据操作
     */
    private void insertStateChange(String rescanmsg, String innermsg, String operation) {
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        // Uses the cached task id.
        insertStateChangeFUT(rescanmsg, innermsg, operation, taskid);
    }

    /**
     * 插入流转状态变动信息至流转记录
     *
     * @param rescanmsg 单据流转的信息描述
     * @param innermsg  单据流转的信息（供管理人员查看）
     * @param operation 单据操作
     * @param taskid    任务ID
     */
    public void insertStateChangeFUT(String rescanmsg, String innermsg, String operation, Long taskid) {
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskid, "task_task", "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");

        long billtypeid = curTask.getLong("billtype");
        long tasktypeid = curTask.getLong("tasktypeid");
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        // 获取当前用户
        long operatorid = Long.parseLong(RequestContext.get().getUserId());
        // 插入流转状态变动的单据行
        ORM orm = ORM.create();
        DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
        stateChangeobj.set("innermsg", innermsg);
        stateChangeobj.set("message", rescanmsg);
        stateChangeobj.set("operatorid", operatorid);
        stateChangeobj.set("operation", operation);
        stateChangeobj.set("changetime", changetime);
        stateChangeobj.set("jobid", taskid);
        stateChangeobj.set("tasktype", tasktypeid);
        stateChangeobj.set("billtype", billtypeid);
        // Only codes "5" (to rescan) and "20" (rescan cancelled) set the old and new states; other
        // codes leave them empty.
        if ("5".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(stateChangeobj);

    }


    /**
     * 处理嵌入单据回传的审核、不通过、打回消息（附件控件的事件不处理）
     *
     * @param e 自定义事件参数
     */
    @Override
    @SuppressWarnings("unchecked")
    public void customEvent(CustomEventArgs e) {
        // Events from the attachment and custom controls are ignored here.
        List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (String key : keys) {
            if (key.equalsIgnoreCase(e.getKey()))
                return;
        }
        try {
            // 回传Json 处理
            if (StringUtils.isEmail(e.getEventArgs()))
                return;
            // The embedded page sends JSON whose "content" names the action; audit passes, and
            // nopass and repulse both reject. Parse errors are only logged.
            Map<String, Object> extParamMap = (Map<String, Object>) SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
            String operKey = extParamMap.get("content") == null ? null : extParamMap.get("content").toString();
            if ("kdcc-audit".equalsIgnoreCase(operKey)) {
                embedBillAuditSscHandle();
            } else if ("kdcc-nopass".equalsIgnoreCase(operKey)) {
                embedBillNoPassHandle();
            } else if ("kdcc-repulse".equalsIgnoreCase(operKey)) {
                embedBillNoPassHandle();
            }
        } catch (Exception ex) {
            log.error("kd.ssc.task.formplugin.TaskApproveFormPlugin.customEvent", ex);
        }

    }

    private void embedBillNoPassHandle() {
        // Reject from the embedded page without bill data.
        auditHandle("bd_nopass", null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        String callBackId = m.getCallBackId();
        // On Yes, runs the pass for the current bill mode.
        if ("passReminder".equals(callBackId)) {
            // 询问是否通过审核回调

            if (m.getResult() == MessageBoxResult.Yes) {
                if (isEmbedBill()) {
                    embedBillAudit();
                } else {
                    nextBillAudit();
                }
            }
        } else if ("submited".equals(callBackId)) { // 提交前提示框
            if (isEmbedBill()) {
                auditPass0();
            } else {
                String submitIsNext = getPageCache().get("submitIsNext");
                boolean isNext = Boolean.parseBoolean(submitIsNext);
                taskApproveSubmit(isNext);
            }
        } else if ("nopass".equals(callBackId)) {
            // 按决策项处理不通过
            String decisionitem = (String) getModel().getValue("decisionitem");
            boolean isSuccess = false;
            switch (decisionitem) {
                case "1":
                    // 不通过(继续申请)
                    nopass();
                    break;
                case "2":
                    // 不通过(终止申请)
                    nopass();
                    break;
                case "3":
                    // 不通过(退回申请人修改)
                    isSuccess = processRet();
                    break;
                case "4":
                    // 不通过(退回业务团队修改)
                    isSuccess = returnboth();
                    break;
                default:
                    break;
            }
            String hasDecision = getPageCache().get("hasDecision");
            // 处理成功且无提交结果缓存时，打开下一条任务
            boolean isNext = Boolean.parseBoolean(getPageCache().get("isNext"));
            // Moves to the next task under the same conditions as doSubmit, with isNext read back
            // from the cache.
            if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null && hasDecision == null) {
                String taskId = getPageCache().get("taskid");
                String poolType = getPageCache().get("pooltype");
                String poolTask = getPageCache().get("pooltype-mytask");
                DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
                if (curtask == null) {  // 任务已不在任务表时，从历史表获取
                    QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                    curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", new QFilter[]{idFilter});
                }
                String sourcePageId = getView().getPageCache().get("sourcePageId");
                TaskApprevalHelper.getNextTask(curtask, getView(), poolType, poolTask, sourcePageId);
            }
        }
    }

    private void embedBillAudit() {
        // Asks the embedded page to audit.
        postEmbedBillMsg("kdcc_bill_audit");
    }

    private void postEmbedBillMsg(String msgKey) {
        IFrame frame = this.getControl("iframeap");
        // Messages go to the iframe with any target origin, carrying this page id.
        IFrameMessage msg = new IFrameMessage(msgKey, "*", this.getView().getPageId());
        frame.postMessage(msg);
    }

    private void embedBillNoPass() {
        postEmbedBillMsg("kdcc_bill_nopass");
    }

    private void embedBillAuditSscHandle() {
        auditHandle("bar_pass", null);
    }

    /**
     * 非嵌入单据的审核通过处理
     */
    private void nextBillAudit() {
        // Reads the child bill's full data for the pass.
        DynamicObject billData = getSubViewByPageCachePgID().getModel().getDataEntity(true);
        String formName = billData.getDataEntityType().getName();
        // Inquiry bills need a question reply before passing, and their decision item is cached
        // for auditHandle.
        if ("dhc_inquirybill".equals(formName)) {
            String questionReply = billData.getString("questionreply");
            if (org.apache.commons.lang3.StringUtils.isBlank(questionReply)) {
                getView().showTipNotification(ResManager.loadKDString("问题回复不能为空。", "TaskApproveFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // 询问单需要把决策项放入缓存
            String decisionItem = (String) getModel().getValue("decisionitem");
            getPageCache().put("decisionitem", decisionItem);
        }
        auditHandle("bar_pass", billData);
    }

    /**
     * 审核操作
     * @param key 操作标识
     * @param billData 单据数据
     */
    private void auditHandle(String key, DynamicObject billData) {
        // All parameters are strings for TaskApprevalUtil; the decision values come from the cache
        // set by the earlier steps.
        Map<String, String> map = new HashMap<>();
        boolean flag = false;
        map.put("billtypeid", getPageCache().get("billtypeid"));
        map.put("billTypeKey", getPageCache().get("metadatatType"));
        map.put("billid", this.getPageCache().get("billID"));
        map.put("taskID", this.getPageCache().get("taskid"));
        map.put("opinion", (String) getModel().getValue("opinion"));
        map.put("withdrawal", (String) getModel().getValue("withdrawal"));
        map.put("innermsg", (String) getModel().getValue("innermsg"));
        map.put("isEmbed", this.isEmbedBill() + "");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        map.put("personid", this.getPageCache().get("personid"));
        map.put("state", this.getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        map.put("decisionitem", this.getPageCache().get("decisionitem"));
        map.put("decisionitemid", this.getPageCache().get("ssc_decisionitem_id"));
        map.put("itemId", getPageCache().get("nodeItemId"));
        putCreditSubScoreParams(key, map);
        IFormView subView = this.getSubViewByPageCachePgID();
        String formId = this.getView().getFormShowParameter().getFormId();
        // The split form task_approval_spilt1 is flagged for the approval operation.
        if ("task_approval_spilt1".equals(formId)){
            flag = true;
        }
        TaskApprevalUtil.doApproveOperation(key, billData, map, this.getView(), this.getModel(), subView,flag);
    }

    /**
     * 放入信用相关参数:选中的不良行为
     *
     * @param key 操作标识
     * @param map 审核参数
     */
    private void putCreditSubScoreParams(String key, Map<String, String> map) {
        // Pass sends the selected rule ids as JSON when there are any; not-pass sends the cached
        // withdrawal id JSON.
        switch (key) {
            case "bar_pass":
                DynamicObjectCollection breakRules = (DynamicObjectCollection) getModel().getValue("selectsubscorerule");
                List<Long> breaskRuleIds = new ArrayList<>();
                for (DynamicObject dynObj : breakRules) {
                    breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
                }
                if (breaskRuleIds.size() > 0) {
                    map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
                }
                break;
            case "bd_nopass":
                map.put("withdrawalids", getPageCache().get("withdrawal"));
                break;
        }
    }

    private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        // Loads every task field that the history row copies.
        String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime,sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,pausewaittime";
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[]{fiterTaskId});
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");

        historyTask.set("sourcetaskid", taskId);

        historyTask.set("state", state);
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("subject", taskData.get("subject"));

        historyTask.set("innermsg", this.getModel().getValue("innermsg"));

        String opinion = this.getModel().getValue("opinion").toString();
        // Keeps at most 2000 characters; for example, a 2500-character opinion is cut to its first
        // 2000.
        historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);

        // The history row records decision "3" and pool type 2 for this return.
        historyTask.set("decisionitem", "3");
        historyTask.set("unpassreasondesc", this.getModel().getValue("withdrawal"));
        historyTask.set("receivetime", taskData.get("receivetime"));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("completetime", new Date());
        historyTask.set("personid", taskData.get("personid"));
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", 2);
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));

        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("billlongid", taskData.get("billlongid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        historyTask.set("iscalculated", "0");
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));

        // 设置工作时间
        CalRemainingTime cal = new CalRemainingTime();
        // Work-time values are filled only when a time result exists for the task.
        RemainingTimeInfo remainingTimeInfo = cal.calCompletedTimeNoDB(Collections.singletonList(taskId)).get(taskId);
        if (remainingTimeInfo != null) {
            historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());
            historyTask.set("resttime", remainingTimeInfo.getReminderTime());
            historyTask.set("waittime", remainingTimeInfo.getWaitTime());
            historyTask.set("expirestate", remainingTimeInfo.getExpireState());
            historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());
            historyTask.set("pausewaittime", remainingTimeInfo.getPauseWaitTimes());
        }
        DynamicObject[] hisTasks = {historyTask};
        Object[] result = SaveServiceHelper.save(hisTasks);
        // The state change is recorded only when the history save returned a row.
        if (result.length > 0) {
        //插入流转状态变动单据行
            DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
            TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"), ((DynamicObject) result[0]).getLong("id"), stateChange, true);
        }
        return result;
    }

    private String getBillNo() {
        String entityName = "task_task";
        if (isHisTask()) {
            entityName = "task_taskhistory";
        }

        long taskId = getCacheTaskIDLong();
        QFilter idFilter = new QFilter("id", "=", taskId);
        // The bound bill number is read from the active or history task; a missing row gives "".
        DynamicObject taskDyo = QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number", new QFilter[]{idFilter});
        if (taskDyo != null) {
            return taskDyo.getString("billtype.bindbill.number");
        }
        return "";
    }

    private boolean billRelatedSubScoreRule() {
        String billNum = getBillNo();
        if (StringUtils.isEmpty(billNum)) {
            return false;
        }
        // The credit service is asked for DEFECT_PASS sub-score rules of that bill; a null or
        // empty list means none.
        List<Long> subScoreRuleIds = (List<Long>) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService",
                "getSubScoreRuleIdsByBillNumAndType", new Object[]{billNum, SubScoreRuleTypeEnum.DEFECT_PASS.getValue()});

        if (subScoreRuleIds == null || subScoreRuleIds.size() == 0) {
            return false;
        }
        return true;
    }

    // 针对咨询单进行处理
    private void initViewOfDhcInquirybill() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IFormView subView = this.getSubViewByPageCachePgID();
        // Inquiry bills enable the question reply on the child and hide the opinion, clearing it
        // and making it optional.
        subView.setEnable(true, "questionreply");
        inquiryOperationVisible();
        // 将不使用的操作隐藏
        view.setVisible(false, "selectsubscorerule", "opinion");
        model.setValue("opinion", "");
        FieldEdit opinionEdit = this.getControl("opinion");
        opinionEdit.setMustInput(false);
        String operation = (String) model.getValue("operationgroupfield");
        // 没选择，或者选了不对的，默认选择通过
        if (StringUtils.isBlank(operation) || "2".equals(operation) || "4".equals(operation)) {
            model.setValue("operationgroupfield", "1");
            operation = "1";
        }
        // 修改下拉
        if ("1".equals(operation)) {
            setDecisionItemOfDhcInquirybill();
            view.setVisible(true, "decisionitem");
            view.setVisible(false, "withdrawal");
        }
    }

    /**
     * 咨询单的决策项下拉只保留 5、6 两项，当前值不在其中时默认为 5
     */
    private void setDecisionItemOfDhcInquirybill() {
        // Keeps only decision items "5" and "6", makes the field required, and defaults any other
        // value to "5".
        ComboProp comboProp = (ComboProp) getModel().getProperty("decisionitem");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>();
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            LocaleString name = comboItem.getName();
            if (!"5".equals(value) && !"6".equals(value)) {
                continue;
            }
            ComboItem citem = new ComboItem();
            citem.setValue(value);
            citem.setCaption(name);
            list.add(citem);
        }
        ComboEdit com = this.getControl("decisionitem");
        com.setComboItems(list);
        com.setMustInput(true);
        // 默认选择 5
        String decisionItemVal = (String) getModel().getValue("decisionitem");
        if (StringUtils.isBlank(decisionItemVal) || ((!decisionItemVal.equals("5") && !decisionItemVal.equals("6")))) {
            getModel().setValue("decisionitem", "5");
        }
    }

    /**
     * 判断当前单据是否为咨询单
     *
     * @return 是否为咨询单
     */
    private boolean isDhcInquirybill() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billNumber = (String) formShowParameter.getCustomParam("billnumber");
        if ("dhc_inquirybill".equals(billNumber)) {
            return true;
        }
        return false;
    }

    private boolean isFromAdmin() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object valueoffrom = formShowParameter.getCustomParam("from");
        if ("admin".equals(valueoffrom)) {
            return true;
        }
        return false;
    }

    /**
     * 审核意见为空时填入默认审核意见
     */
    private void setDefaultOpinion(boolean isPassed) {
        String taskId = getPageCache().get("taskid");
        // The default is always computed; it is written only when the opinion is empty.
        String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), isPassed);
        Object opinion = getModel().getValue("opinion");
        // 如果审核意见没有，进行设置
        if (ObjectUtils.isEmpty(opinion)) {
            getModel().setValue("opinion", approvalMessage);
        }
    }

    /**
     * 打开决策驳回弹窗
     */
    private void openDecisionRejectionDialog() {
        String taskId = getPageCache().get("taskid");
        String decisionValue = getDecisionValue();
        FormShowParameter para = new FormShowParameter();
        // Opens the reject-node dialog with the task, the decision value and the current node; the
        // result returns as "reDecisionRejection".
        para.setFormId("task_decisionrejection");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
        para.setCustomParam("taskId", taskId);
        para.setCustomParam("decisionValue", decisionValue);
        para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
        getView().showForm(para);
    }

    /**
     * 获取决策值
     *
     * @return decision Value
     */
    private String getDecisionValue() {
        String decisionValue = null;
        DynamicObject curDecisionItem = (DynamicObject) this.getModel().getValue("curdecisionitem");
        // The decision value comes from the selected decision item record, and is null when none
        // is selected.
        if (curDecisionItem != null) {
            Long decisionId = (Long) this.getModel().getValue("curdecisionitem_id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem", "id,decisionvalue");
            decisionValue = dynamicObject.getString("decisionvalue");
        }
        return decisionValue;
    }

    /**
     * 设置决策驳回的节点，默认最近的一个驳回节点
     */
    private void setDecisionRejectionDefault(String taskId) {
        DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "billid,assignid,itemid");
        String billId = taskDynObj.getString("billid");
        Long workFlowId = taskDynObj.getLong("assignid");
        String decisionValue = getDecisionValue();
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // Uses the first reject node as the default; without any, the field and the cached node
        // are cleared.
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
            initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
        } else {
            this.getModel().setValue("decisionrejection", "");
            this.getPageCache().put("nodeItemId", null);
        }
    }

    /**
     * 根据审批记录或可驳回节点初始化决策驳回节点
     */
    private void initDecisionRejection(final String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
        //根据billid找到对应的最新的审批记录
        Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
        //根据节点获得审批记录中项
        ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);
        // An approval record for the node gives "activity-assignee", for example "Review-userA",
        // and the record's activity id. Otherwise the reject node's name is used, or the field is
        // cleared.
        if (approvalRecordItem != null) { // 是否有审批记录
            String decisionRejection = approvalRecordItem.getActivityName() + "-" + approvalRecordItem.getAssignee();
            this.getModel().setValue("decisionrejection", decisionRejection);
            this.getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
        } else {
            if (wfRejectNodesModel != null && wfRejectNodesModel.getName() != null) {
                this.getModel().setValue("decisionrejection", wfRejectNodesModel.getName());
                this.getPageCache().put("nodeItemId", itemId);
            } else {// 无可驳回节点
              this.getModel().setValue("decisionrejection", "");
                this.getPageCache().put("nodeItemId", null);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes the mutex entry written for my-task opens when the form closes.
        if ("1".equals(this.getPageCache().get("pooltype-mytask"))) {
            MutexCacheHelper.containsMutexCache(this.getPageCache().get("taskid"));
            MutexCacheHelper.removeMutexCache(this.getPageCache().get("taskid"));
        }
    }

    /**
     * 根据unfold控制审批按钮的展开或收起
     */
    private void unfoldOperation(boolean unfold) {
        //控制"待定"和"重扫"按钮是否显示
        this.getView().setVisible(unfold, new String[]{"op_pending","op_rescan"});
        this.getView().setVisible(unfold, new String[]{"foldapproveop"});
        this.getView().setVisible(!unfold, new String[]{"unfoldapproveop"});
        FormShowParameter showParameter = getView().getFormShowParameter();
        Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        if (!displayImage) {
            // 隐藏重扫
            this.getView().setVisible(Boolean.FALSE, new String[]{"op_rescan"});
        }

        if (isDhcInquirybill()) {
            inquiryOperationVisible();
        }
    }

    /**
     * 询价单隐藏不通过和重扫按钮
     */
    private void inquiryOperationVisible() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"op_nopass","op_rescan"});
    }

    /**
     * 任务审核通过驳回成功后调用的方法
     *
     * @param taskId
     */
    private void afterApproveSuccess(Long taskId, String operation) {
        // Loads the history row, saves checkpoints and applies credit variables and sub-scores for
        // pass or return.
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        //保存切片信息
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), operation);
        HashMap<String, String> creditMap = putCreditSubScoreParams(operation);
        String operationKey = "";
        if ("1".equals(operation)) {
            operationKey = "bar_pass";
        } else if ("2".equals(operation)) {
            operationKey = "bd_nopass";
        }
        TaskApproveHelper.creditSetWfVariable(operationKey, creditMap, taskId);
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

    /**
     * 任务审核驳回撤回拒绝成功后调用的方法
     */
    private void afterApproveSuccessByOtherOpr(Long taskId, String operation) {
        // Saves the form without a bill operation, then saves the checkpoint answers for the
        // operation.
        notEmbedBillSave(false);

        //保存切片信息
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), operation);
    }

    /**
     * 存储到流程变量中所减积分的参数
     *
     * @param operation
     * @return
     */
    private HashMap<String, String> putCreditSubScoreParams(String operation) {
        // Pass stores the selected rule ids as JSON and return stores the cached withdrawal ids;
        // other operations give an empty map.
        HashMap<String, String> creditMap = new HashMap<>();
        if ("1".equals(operation)) {  //审核通过
            DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            if (breaskRuleIds.size() > 0) {
                creditMap.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
            }
        } else if ("2".equals(operation)) {//驳回 赋值撤回记录ids
            creditMap.put("withdrawalids", getPageCache().get("withdrawal"));
        }
        return creditMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        switch (name) {
            case "pendingopinions": {
                // Pending reasons are limited to the allowed ids, the task's SSC sharing filter
                // and hidden = "0".
                PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
                Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();

                String taskid = this.getPageCache().get("taskid");
                Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));

                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idSet));
                beforeF7SelectEvent.addCustomQFilter(baseDataFilter);
                QFilter hiddenFilter = new QFilter("hidden", "=", "0");
                beforeF7SelectEvent.addCustomQFilter(hiddenFilter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    /**
     * KDCC进行单据相关操作
     * @param operation 通过1，驳回2
     * @return boolean
     */
    private boolean billOprByBeforeTask(String operation) {
        String erpNumber = getErpNumberAndCacheBindNum();
        // Only KDCC bills run the bill operation. A failure shown by showBillOpResult stops the
        // caller, while an unshown failure still returns true.
        if ("KDCC".equalsIgnoreCase(erpNumber)) {
            Map<String, String> map = new HashMap<>();
            map.put("origin", ApproveOriginEnum.FORM.getValue());
            IFormView subView = getSubViewByPageCachePgID();
            String subPageId = subView.getPageId();
            String appId = subView.getServiceAppId(subPageId);
            map.put("subPageId", subPageId);
            map.put("appId", appId);

            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long taskBillId = (Long) customParams.get("billtypeid");
            Long taskTypeId = (Long) customParams.get("tasktypeid");
            Map<String, Object> billOpResultMap = BillOperationHelper.saveKDCCBillData(map, taskBillId,
                    taskTypeId, operation);
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);

            //return true表示单据操作后仍旧有补充操作要执行的
            if(failureResult != null){
                boolean hasShow = showBillOpResult(subView, failureResult);
                if (hasShow) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * OCR自动打开双屏影像功能
     * @param billId 单据ID
     * @param billType 单据类型
     * @param sscId 共享中心
     * @param fromMyTask 是否是从我的任务打开审批页的
     */
    private void autoOpenImage(String billId, String billType, Long sscId, Long taskTypeId, boolean fromMyTask) {
        //如果不是从我的任务打开处理界面，不允许进行自动打开图片的操作
        if (!fromMyTask) {
            return;
        }
        // Auto-open needs the SSC switch and the bill's use-image flag, looked up with the id that
        // afterCreateNewData passes (the bill type id).
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam("autoopenimage", sscId, false);
        log.info(sscId + "自动打开双屏影像参数值为：" + autoOpenImageSwitch);
        // 共享中心启用双屏影像并且单据类型勾选"使用影像"时才自动打开
        if (autoOpenImageSwitch) {
            boolean taskBillOpenImage = false;
            DynamicObject taskBillDyn = QueryServiceHelper.queryOne("task_taskbill", "isuseimage", new QFilter[]{new QFilter("id", "=", taskTypeId)});
            if (taskBillDyn != null) {
                taskBillOpenImage = taskBillDyn.getBoolean("isuseimage");
            }
            if (taskBillOpenImage) {
                try{
                    SscImageServiceHelper.autoOpenImage(billId, getView(), billType);
                } catch (Exception ex) {
                    // An image error is shown but does not stop the form from opening.
                    getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    /**
     * 原单据beforeTask、success执行后返回结果提示点击任务处理时防止重复提示
     * @param subView 子页面
     * @param resultMap 结果数据
     * @return 是否已提示
     */
    private boolean showBillOpResult(IFormView subView, Map<String, Object> resultMap) {
        boolean hasShow = false;
        if (subView == null) {
            return hasShow;
        }
        OperationResult opResult = (OperationResult) resultMap.get("billOpResult");
        // Only a failed bill operation is shown: as the bill's own ShowNotificationMsg actions
        // when present, otherwise as the operation result on the child view.
        if (opResult != null && !opResult.isSuccess()) {
            //单据内是否有ShowNotificationMsg动作
            boolean billActionResult = false;
            List<Object> actionResult = (List<Object>) resultMap.get("billActionResult");
            if (!CollectionUtils.isEmpty(actionResult)) {
                for (Object actionResultObj : actionResult) {
                    if (actionResultObj instanceof Map) {
                        if ("ShowNotificationMsg".equals(((Map<?, ?>) actionResultObj).get("a"))) {
                            billActionResult = true;
                            break;
                        }
                    }
                }
                if (billActionResult) {
                    Map<String, Object> arg = new HashMap<>(3);
                    arg.put("pageId", subView.getPageId());
                    arg.put("actions", actionResult);
                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
                    hasShow = true;
                }
            }
            if(!billActionResult) {
                subView.showOperationResult(opResult);
                this.getView().sendFormAction(subView);
                hasShow = true;
            }
        }
        return hasShow;
    }

}
