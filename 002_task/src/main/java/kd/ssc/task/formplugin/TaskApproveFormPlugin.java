/*
 * Drives the shared-service task approval form: on open it copies the task's show parameters into
 * the page cache, picks tab or resident layout, opens an assist view and opens the business bill
 * either in an iframe (embedded) or as an in-container sub form. The approver then picks an
 * operation in operationgroupfield (1 approve, 2 reject, 3 pend, 4 rescan), and propertyChanged
 * and setApproveInfoVisible show or hide the fields that operation needs. Submitting goes through
 * doSubmit for embedded bills, which audits locally through auditHandle and iframe messages, or
 * through doSubmitNew and TaskApproveService for sub-form bills. Page-cache keys such as taskid,
 * pageID, curMode, withdrawal and nodeItemId carry state between events. Dialog results come back
 * through closedCallBack, keyed by action id, and confirmations come back through confirmCallBack,
 * keyed by callback id.
 */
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
import java.util.HashMap;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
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
import kd.bos.entity.IFrameMessage;
import kd.bos.form.control.IFrame;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import com.alibaba.fastjson.JSON;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;

/**
 * 任务审批
 * */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * Operation keys for approve, reject and reject back to the task list; registerListener uses
     * the reject key to look up which decision items the curdecisionitem F7 may offer.
     */
    private static final String OPERATIONKEY_PASS = "bar_pass";
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";

    /**
     * Form ids for the decision item relation, pending, rescan and inquiry bill pages; the inquiry
     * bill id marks bills that get the reduced question-reply layout.
     */
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";

    /**
     * Page-cache key that holds the id of the chosen decision item; processDecisionItemData and
     * nextBillNoPassHandle write it, and auditHandle forwards it as decisionitemid.
     */
    private static final String CACHE_SSC_DECISION_ID = "ssc_decisionitem_id";

    private static final String CBK_CHOSE_OPINION = "chooseOpinion";

    private static final String SELECTBREAKRULE = "selectbreakrule";

    private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
    private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
    private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";

    /**
     * The isMustInput page-cache flag holds "0" when the decision item must be entered and "1"
     * when it need not be; both checkMustRecord and doSubmitNew test it for "0".
     */
    private static final String FIELD_ISMUSTINPUT = "isMustInput";
    private static final String IS_MUSTINPUT = "0";
    private static final String IS_NOT_MUSTINPUT = "1";
    private static final String DECISION_REJECTION = "decisionrejection";

    /**
     * Keys of the fold and unfold labels, which unfoldOperation swaps so that only one of them is
     * visible at a time.
     */
    private static final String LABEL_FOLD_OP = "foldapproveop";
    private static final String LABEL_UNFOLD_OP = "unfoldapproveop";
    /**
     * Tab container and its assist tab, used only in tab mode; clicking the item-count label jumps
     * to the assist tab.
     */
    private static final String TAB_MODE = "tabmode";
    private static final String TABMODE_ASSIST = "tabmode_assist";
    /**
     * Page-cache keys under which switchApprovePageMode stores the assist view page id for tab
     * mode and for resident mode; getAssistViewByPgCache resolves the assist view from whichever
     * key curMode selects.
     */
    private static final String TAB_MODE_PAGEID = "tabmodePageID";
    private static final String RESIDENT_MODE_ASSIST = "splitpanelap2";
    private static final String RESIDENT_MODE_PAGEID = "residentPageID";
    /**
     * Panel keys: the check point panel inside the assist view, the confirmed-check-point strip on
     * this form, and the split container that holds the approval area.
     */
    private static final String FLE_CHECK_POINT = "checkpointpanelap";
    private static final String FLE_CONFIRMED = "flex_confirmed";
    private static final String CONTAINER_AUDIT = "auditsplitcontainer";

    /**
     * Page-cache key remembering the last clicked button, so that confirmAction4BillOpWarn can
     * replay the same action once the user accepts a bill-operation warning.
     */
    private static final String KEY_CLICKKEY = "key_clickKey";
    /**
     * Set to "true" after a warning has been accepted; the next service call sends it as
     * ignoreWarn and then removes it, so it applies to a single retry only.
     */
    private static final String KEY_BILLOP_INGOREWARN = "key_billOp_ingoreWarn";

    /**
     * Callback id that showBillOpResult writes into a server-requested confirm box;
     * confirmCallBack matches it and replays the clicked action.
     */
    private static final String CALLBACKID_BILLOP = "callBackId_billOp";

    @Override
    public void registerListener(EventObject evt) {
        // The task id custom parameter is unboxed directly, so the form must always be opened with
        // a taskid.
        long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        // The bill info map is keyed by sscid, billtype and tasktypeid; the filters below read the
        // first sscid entry.
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));

        //获取不通过操作可用的审批结果ID
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(TaskApproveFormPlugin.OPERATIONKEY_NOPASS, Collections.singletonList(taskId));

        // 审批结果
        BasedataEdit curDecisionItem = (BasedataEdit) this.getControl("curdecisionitem");
        // Restricts the decision item F7 to items linked to the reject operation and visible to
        // this shared-service center; when no items are linked no filter is added at all.
        curDecisionItem.addBeforeF7SelectListener(args -> {
            if (!CollectionUtils.isEmpty(relationIds)) {
                QFilter idFilter = new QFilter("id", "in", relationIds);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
                args.addCustomQFilter(idFilter.and(baseDataFilter));
            }
        });

        //审批意见
        BasedataEdit pendingopinions = (BasedataEdit) this.getControl("pendingopinions");
        // Pending reasons use this class as both listener types, so beforeF7Select adds their
        // filters and afterF7Select is called afterwards.
        pendingopinions.addBeforeF7SelectListener(this);
        pendingopinions.addAfterF7SelectListener(this);

        // The fold/unfold labels and the unchecked-check-point count label are routed to click
        // like buttons.
        addClickListeners(new String[]{LABEL_FOLD_OP, LABEL_UNFOLD_OP});
        addClickListeners(new String[]{"itemcount"});
        // Tab switches in tab mode call tabSelected, which toggles the approval panels and
        // refreshes the unchecked count.
        Tab tabAp = (Tab) getView().getControl(TAB_MODE);
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        // Registers the ApprovalRecord control type with the platform before the form initializes;
        // cancelPause later casts the assist view's pauserecordap control to this type.
        ControlTypes.register(ApprovalRecord.class);
        super.initialize();
        // Toolbar items go to itemClick, while the buttons listed below go to click.
        this.addItemClickListeners(new String[]{"toolbarap"});

        TextEdit opinionField = (TextEdit)this.getControl("opinion");
        // The opinion text field's button opens the opinion template list through click.
        opinionField.addButtonClickListener(this);

        this.addClickListeners(new String[]{"save", "submit", "submitandnext", "cancelpending", "cancelrescan", "nexttask", "rescanopinion", "approvalrecordtabpage", "pauserecordpanel", "withdrawal", "decisionrejection"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String fieldKey = control.getKey();

        // Actions run only while SSC_FORM_ISLOAD holds a non-blank value other than "true";
        // openEmbedView sets it to "false", openNextBillView sets it to "true", and any other
        // state shows the page-not-loaded tip.
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        if (!StringUtils.isBlank(isload) && !"true".equals(isload)) {
            // 任务已被取消时，不再执行任何操作
            String taskId = this.getPageCache().get("taskid");
            // A missing or non-numeric task id becomes -1, which matches no history row, so the
            // cancel check simply passes.
            QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory","state", new QFilter[]{qFilter});
            // Once the task has been moved to history with the cancel state, every button on the
            // form is refused.
            if(dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。","TaskApprevalPlugin_47",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Stored before dispatching so that a later bill-operation warning can re-run this
            // exact button through confirmAction4BillOpWarn.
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
                // The operation log is written before saving, so it is recorded even when the save
                // then fails.
                this.addOperationLog("save",opName,opDes);

                // Passing true lets the save also run the bill operation on the sub page; a
                // success message is shown only when both the save and the check point validation
                // succeed.
                boolean success = this.doSave(true);
                if (success) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","TaskApproveFormPlugin_15",
                            "ssc-task-formplugin", new Object[0]));
                }
            } else if ("submit".equals(fieldKey)) {

                MultiLangEnumBridge opName = new MultiLangEnumBridge(
                        "提交","TaskApprevalPlugin_59","ssc-task-formplugin");
                MultiLangEnumBridge opDes = new MultiLangEnumBridge(
                        "任务提交操作。","TaskApprevalPlugin_58","ssc-task-formplugin");
                // The submit is logged before validation, so rejected attempts are logged as well.
                this.addOperationLog("submit",opName,opDes);

                // Embedded bills use the local audit path in doSubmit; sub-form bills use the
                // service path in doSubmitNew.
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

                // Same split as plain submit, with isNext true so that the next task is opened
                // after a successful approval.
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
                // Switches to the assist tab and asks the client to call back after 500 ms;
                // clientCallBack then scrolls the assist view to the check point panel, once the
                // tab has had time to render.
                Tab tabMode = (Tab) getView().getControl(TAB_MODE);
                tabMode.activeTab(TABMODE_ASSIST);
                this.getView().addClientCallBack("activeCheckpoint", 500);
                // The approval panels are hidden while the assist tab is in front, matching what
                // tabSelected does for that tab.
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
        // Reacts to the delayed activeCheckpoint callback: it scrolls the assist view to the check
        // point panel and pushes that view's queued actions through this view, since the assist
        // page has no client round-trip of its own.
        if ("activeCheckpoint".equals(eventName)) {
            IFormView assistView = getCurAssistViewByPgCache();
            assistView.scrollIntoView(FLE_CHECK_POINT);
            this.getView().sendFormAction(assistView);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        Tab tabAp = (Tab) getView().getControl(TAB_MODE);
        String currentTab = tabAp.getCurrentTab();
        // Going back to the approval tab restores the approval panels and recounts unchecked check
        // points from the assist model's entry rows.
        if ("tabmode_approve".equals(currentTab)) {
            changeApproveTabVisible(Boolean.TRUE);
            // Counts rows whose checkbox is false; for example five rows with two ticked give a
            // count of 3, which setCheckPointItemCount shows on the label.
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

    /**
     * Builds an operation log entry against the approval form id and writes it at once; click uses
     * it for save, submit and submit-and-next.
     */
    private void addOperationLog(String opKey,MultiLangEnumBridge opName,MultiLangEnumBridge opDes){
        String approveFormId = TaskApprevalHelper.getApproveFormId();
        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(),null,approveFormId,opKey,opName,opDes);
        LogServiceHelper.addLog(opLogAppInfo);
    }

    /**
     * Opens the withdrawal reason list as a modal 960x580 lookup; the selection returns to
     * closedCallBack under reWithdrawal.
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
        String taskid = this.getPageCache().get("taskid");
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        // Both the bill type and the task type of the task must be found, because the selectable
        // reasons depend on that pair; otherwise an error tip is shown and no dialog opens.
        if (billTypeList != null && billTypeList.size() != 0) {
            if (taskTypeList != null && taskTypeList.size() != 0) {
                WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
                // The ids are the withdrawal reasons configured for the first bill type and first
                // task type of the task.
                Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
                ListFilterParameter filter = new ListFilterParameter();
                filter.setFilter(new QFilter("id", "in", idSet));
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
                QFilter enableFil = new QFilter("enable", "=", '1');
                // This setFilter replaces the one before it, so the list is restricted to the
                // configured ids, the center's base data scope and enabled reasons.
                filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter).and(enableFil));
                para.setListFilterParameter(filter);
                para.setCloseCallBack(new CloseCallBack(this, "reWithdrawal"));
                // Reasons chosen earlier are stored in the page cache as a JSON array of ids and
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

    /**
     * Opens the rescan reason list in the same way as the withdrawal list, but without the enable
     * filter and with reRescan as the close action.
     */
    private void openRescanDialog() {
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALRESCAN);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        String taskid = this.getPageCache().get("taskid");
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList != null && billTypeList.size() != 0) {
            if (taskTypeList != null && taskTypeList.size() != 0) {
                RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
                Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
                ListFilterParameter filter = new ListFilterParameter();
                filter.setFilter(new QFilter("id", "in", idSet));
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
                filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter));
                para.setListFilterParameter(filter);
                para.setCloseCallBack(new CloseCallBack(this, "reRescan"));
                // Preselection reads the rescan key, which afterCreateNewData seeds from the
                // unpassreasondata show parameter.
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

    /**
     * Opens the next task from the current one without submitting; the current task is looked up
     * in the live table first.
     */
    private void doNextTask() {
        String taskId = this.getPageCache().get("taskid");
        String poolType = this.getPageCache().get("pooltype");
        String poolTask = this.getPageCache().get("pooltype-mytask");
        String selectProperties = "id,personid,sscid,receivetime,state";
        DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId, "task_task", selectProperties);
        // Once a task has been completed it exists only in history, linked by sourcetaskid, so the
        // lookup falls back to the history table.
        if (curtask == null) {
            QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
            curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[]{idFilter});
        }
        // No source page id is passed here, unlike the submit paths.
        TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, null);
    }

    /**
     * 提交单据
     *
     * @param isNext 是否提交并查看下一条
     */
    public void doSubmit(boolean isNext) {
        // Marks this run as a submit rather than a save for code that reads isSave.
        getView().getPageCache().put("isSave", "false");//将是否保存校验标志位置为false
        IFormView view = getView();
        // 单据参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // Defaults keep the method running when no custom parameters are present;
        // VoucherUtil.getTaskBillNo is only called when they are.
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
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
        // Cached because the nopass confirmation in confirmCallBack also needs to know whether to
        // move on to the next task.
        getPageCache().put("isNext", isNext ? "true" : "false");
        IDataModel model = getModel();
        String operation = (String) model.getValue("operationgroupfield");
        getPageCache().put("operation", operation);
        String decisionitem = (String) model.getValue("decisionitem");
        boolean isSuccess = false;
        // 维护决策项，以便审核后接口获取
        getPageCache().put("decisionitem", decisionitem);
        // 按ERP产品号判断是否为KDCC
        boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
        // Per-operation required-field validation; it stops the submit after showing its own tip.
        if (!checkMustRecord(operation)) {
            return;
        }
        if ("1".equals(operation)) {
            // 进行凭证验证
            if (isKDCC && !VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, "submited")) {
                return;
            }
            // The result of auditPass0 is not kept, so isSuccess stays false after an approval and
            // the next-task jump below is skipped on this path.
            auditPass0();
        } else if ("2".equals(operation)) {
            // 决策项为3时不进行凭证验证
            if(!decisionitem.equals("3")){
                if (isKDCC && !VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid), view, "nopass", billNo)) {
                    return;
                }
            }
            // Decision items 1 and 2 reject through nopass and leave isSuccess false; 3 calls
            // processRet and 4 calls returnboth, which report their own success.
            switch (decisionitem) {
                case "1":
                    nopass();
                    break;
                case "2":
                    nopass();
                    break;
                case "3":
                    isSuccess = processRet();
                    break;
                case "4":
                    isSuccess = returnboth();
                    break;
                default:
            }
        } else if ("3".equals(operation)) {
            // Pending and rescan report success themselves and close the form once they succeed.
            isSuccess = pendBillData();
        } else if ("4".equals(operation)) {
            isSuccess = rescan();
        }
        String hasDecision = getPageCache().get("hasDecision");
        // Moves to the next task only after a successful submit, when pendBillData has not flagged
        // a failure through submitResult, and when no linked decision item took over the reject
        // flow through hasDecision.
        if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null && hasDecision == null) {
            String taskId = getPageCache().get("taskid");
            String poolType = getPageCache().get("pooltype");
            String poolTask = getPageCache().get("pooltype-mytask");
            String selectProperties = "id,personid,sscid,receivetime,state";
            // The cached read still finds the task if it has not been archived yet; otherwise the
            // history row is used.
            DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task", selectProperties);
            if (curtask == null) {
                QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[]{idFilter});
            }
            String sourcePageId = view.getPageCache().get("sourcePageId");
            // 获取下一条任务
            TaskApprevalHelper.getNextTask(curtask, getView(), poolType, poolTask, sourcePageId);
        }
    }

    /**
     * Validates a sub-form submit before handing it to taskApproveSubmit; each failing check shows
     * a tip and returns without calling the service.
     */
    private void doSubmitNew(boolean isNext) {
        IPageCache pageCache = getView().getPageCache();
        IDataModel model = getModel();
        String operation = (String) model.getValue("operationgroupfield");
        // 如果操作项是受理，验证单据行有无选择
        if ("1".equals(operation)) {
            // 单据行校验
            IFormView assistView = getCurAssistViewByPgCache();
            // Approval requires the required check points in the assist view to be ticked.
            if (!ArtiCheckPointUtil.isArtiCheckPointSelected(getView(), assistView.getModel())) {
                return;
            }
            // 进行凭证验证
            boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
            if (isKDCC) {
                // 单据参数
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                Long billtypeid = (Long) customParams.get("billtypeid");
                Long tasktypeid = (Long) customParams.get("tasktypeid");
                String billnumber = (String) customParams.get("billnumber");
                String billid = (String) customParams.get("billid");
                // For KDCC bills a weak voucher check returns a message instead of blocking; the
                // message is shown as a confirm whose callback submited resumes through
                // taskApproveSubmit with the cached isNext.
                String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid));
                if (StringUtils.isNotEmpty(voucherMsg)) {
                    ConfirmCallBackListener call = new ConfirmCallBackListener("submited");
                    getPageCache().put("submitIsNext", String.valueOf(isNext));
                    getView().showConfirm(String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin", new Object[0]), voucherMsg),
                            MessageBoxOptions.None, call);
                    return;
                }
            }
        } else if ("2".equals(operation)) {
            Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
            // 校验决策项必填
            if (StringUtils.equals("0", pageCache.get("isMustInput")) && curDecisionItem == 0) {
                getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10", "ssc-task-formplugin", new Object[0]));
                return;
            }
            String withdrawal = (String) model.getValue("withdrawal");
            if (withdrawal != null) {
                // 去除空格和回车
                withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
            }
            if (StringUtils.isEmpty(withdrawal)) {
                getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }
        taskApproveSubmit(isNext);
    }

    /**
     * Collects every approval input into one parameter map, calls TaskApproveService, then shows
     * failures or runs the post-success steps and closes or advances the form.
     */
    private void taskApproveSubmit(boolean isNext) {
        IDataModel model = getModel();
        // 获取参数
        Map<String, Object> paramMap = new HashMap<>(16);
        Long taskId = getCacheTaskIDLong();
        String operation = (String) model.getValue("operationgroupfield");
        String decisionItem = (String) model.getValue("decisionitem");
        Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
        String opinion = (String) model.getValue("opinion");
        String withdrawal = (String) model.getValue("withdrawal");
        String withdrawalId = getPageCache().get("withdrawal");
        String innerMsg = (String) getModel().getValue("innermsg");
        String nodeItemId = getPageCache().get("nodeItemId");

        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) getModel().getValue("pendingopinions");
        // Pending reasons are a multi-select base data field; each entry's fbasedataid primary key
        // becomes one id in the list.
        List<Long> pendingOpinionList = (List) pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid"))
                .map(p -> (Long) p.getPkValue())
                .collect(Collectors.toList());
        String pendingopinion = (String) getModel().getValue("pendingopinion");
        String rescanOpinion = (String) getModel().getValue("rescanopinion");


        paramMap.put("taskId", taskId);
        paramMap.put("operation", operation);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("decisionItem", decisionItem);
        // 决策项
        paramMap.put("curDecisionItem", curDecisionItem);
        paramMap.put("opinion", opinion);
        paramMap.put("withdrawal", withdrawal);
        // The withdrawal ids come from the page cache as JSON, as written by closedCallBack, and
        // are only sent when present.
        if (StringUtils.isNotEmpty(withdrawalId)) {
            List<Long> withdrawalIdList = (ArrayList) SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList", withdrawalIdList);
        }
        // Penalty rule ids from selectsubscorerule are sent only for an approval and only when at
        // least one is chosen.
        if ("1".equals(operation)) {
            DynamicObjectCollection breakRules = (DynamicObjectCollection) getModel().getValue("selectsubscorerule");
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

        // 任务审批来源参数
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        // The sub view's page and app ids let the service run bill operations on the open bill
        // page.
        IFormView subView = getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        // A warning accepted earlier is consumed here, so it only affects this one call.
        String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            getPageCache().remove("key_billOp_ingoreWarn");
        }
        // Throws a business exception when the bill sub view cannot be found, which aborts the
        // submit before the service is called.
        DynamicObject billData = getSubViewBilldata();
        // 在审核通过和批退时传入主页面数据
        if ("1".equals(operation) || "2".equals(operation)) {
            paramMap.put("billData", billData);
            paramMap.put("view", getView());
            paramMap.put("model", getModel());
            paramMap.put("subView", subView);
        }
        // 处理附件，保存附件信息
        Map<Long, ILocaleString> attMap = getAttachmentInfosAndSave("attachment");
        paramMap.put("attachment", attMap);
        String metadatatType = getPageCache().get("metadatatType");
        // Inquiry bills pass the question reply the approver typed into the bill.
        if ("dhc_inquirybill".equals(metadatatType)) {
            String questionReply = billData.getString("questionreply");
            paramMap.put("questionReply", questionReply);
        }
        // 调用接口
        TaskApproveService taskApproveService = new TaskApproveService();
        Map<String, Object> resultMap = taskApproveService.taskApproveSubmit(paramMap);

        // The service reports success as the strings "true" or "false"; any other value does
        // nothing.
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            // A bill-operation failure with its own client actions is shown by showBillOpResult;
            // otherwise the message type picks the display, where an empty or WARN type gives a
            // tip, ERROR gives an error and POP gives a message box with a fixed title.
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    getView().showErrorNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo = ResManager.loadKDString("审核出错", "TaskApproveFormPlugin_14", "ssc-task-formplugin", new Object[0]);
                    getView().showMessage(errorInfo, msg, MessageTypes.Default);
                }
            }
        } else if ("true".equals(success)) {
            // Approval and rejection also save check points and credit scores; pend and rescan
            // save the bill without a bill operation and save check points.
            if ("1".equals(operation) || ("2").equals(operation)) {
                afterApproveSuccess(taskId, operation);
            } else if ("3".equals(operation)) {
                afterApproveSuccessByOtherOpr(taskId, operation);
            } else if ("4".equals(operation)) {
                // The task message for a rescan falls back to the rescan reason when no opinion
                // was typed, and "5" moves the task into the rescan state.
                if (opinion.isEmpty()) {
                    opinion = rescanOpinion;
                }
                afterApproveSuccessByOtherOpr(taskId, operation);
                // 任务消息提示
                TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
            }
            if (isNext) {
                IFormView view = getView();
                try {
                    // A failure while opening the next task is logged and the form is closed,
                    // because the task itself has already been completed.
                    TaskApprevalUtil.switchNextTask(view);
                } catch (Exception e) {
                    log.error("任务审批完成，提交并下一条报错", e);
                    view.close();
                }
            } else {
                getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read.
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        IPageCache pageCache = getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // 查询批退决策项
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {
            // A new operation redraws the whole approval area with the relation ids just queried.
            setApproveInfoVisible(getView(), getModel(), true, relationIds);
        } else if (StringUtils.equals("decisionitem", name)) {
            // The decision item field is shown and required only when reject decision items exist
            // and the decision is 2 or 4; for example decision 4 with one linked item shows it and
            // sets isMustInput to "0".
            boolean flag = !CollectionUtils.isEmpty(relationIds) && (StringUtils.equals("2", (String) newValue) || StringUtils.equals("4", (String) newValue));
            // 存在决策项且决策项为2或4时才显示决策项和决策拒绝理由
            getView().setVisible(flag, new String[]{"curdecisionitem"});
            getView().setVisible(flag, new String[]{"decisionrejection"});
            // 记录决策项是否必填
            pageCache.put("isMustInput", flag ? "0" : "1");
            if (flag) {
                FieldEdit edit = (FieldEdit) getControl("curdecisionitem");
                edit.setMustInput(true);
            } else {
                // Hiding the fields also clears them, so that stale values are not submitted.
                getModel().setValue("curdecisionitem", "");
                getModel().setValue("decisionrejection", "");
            }
        } else if (StringUtils.equals("opinion", name) && "dhc_inquirybill".equals(metadatatType)) {
            // For inquiry bills the typed opinion is cached as the approval message, since these
            // bills always use the approval operation.
            pageCache.put("apprevalmessage_success", newValue.toString());
        } else if (StringUtils.equals("curdecisionitem", name)) {
            if (newValue != null) {
                // 显示决策拒绝理由
                getView().setVisible(Boolean.TRUE, new String[]{"decisionrejection"});
                // A newly chosen decision item fills in a default rejection node from the
                // workflow.
                setDecisionRejectionDefault(taskId);
            }
        }

        // 询价单重新初始化界面
        if ("dhc_inquirybill".equals(metadatatType)) {
            initViewOfDhcInquirybill();
        }
    }

    /**
     * 显示审批意见F7列表
     */
    private void showOpinionF7Form() {
        // Opens the opinion template tree as a modal 960x580 lookup whose result returns under
        // chooseOpinion.
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_appropinions");
        para.setFormId("bos_templatetreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = null;
        FormShowParameter thisPara = getView().getFormShowParameter();
        Long taskid = Long.valueOf(thisPara.getCustomParam("taskid").toString());
        DynamicObject taskObj = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[]{new QFilter("id", "=", taskid)});
        String operation = (String) getModel().getValue("operationgroupfield");
        // Templates are tagged by operation: "1" for reject and "0" for everything else.
        String approvalOperation = "0";
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";
        }
        // Entries are limited to this center's leaf templates that either are not flagged
        // isdisplay or are flagged and tagged for the current operation.
        QFilter defaultSelectedFilter = new QFilter("isdisplay", "=", true)
                .and("approvaloperation", "=", approvalOperation);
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
            // Without a task or center id the filter uses sscid -1, which matches nothing, so the
            // list opens empty.
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);
        // 设置是否支持多选
        if ("false".equals(TaskParamHelper.getTaskParamByName("enableOpinionMultiSelect"))) {
            para.setMultiSelect(false);
        } else {
            para.setMultiSelect(true);
        }
        para.setHasRight(true);
        // 传入共享中心ID
        para.setCustomParam("sscId", sscId);
        CloseCallBack callBack = new CloseCallBack(this, "chooseOpinion");
        para.setCloseCallBack(callBack);
        getView().showForm(para);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar clicks follow the same loading-flag rule as click: a blank value or "true" means
        // the page is still loading.
        String isload = getPageCache().get("SSC_FORM_ISLOAD");
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。", "TaskApprevalPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }
        String taskId = getPageCache().get("taskid");
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1L));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[]{qFilter});
        // A task already cancelled in history blocks toolbar actions as well.
        if (dynamicObject != null && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。", "TaskApprevalPlugin_47", "ssc-task-formplugin", new Object[0]));
            return;
        }
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            return;
        }
        // Approval toolbar keys require an opinion first; every other key passes.
        if (!autoPressMsgCheck(key)) {
            return;
        }
        if ("bar_image".equals(key)) {
            viewphoto();
        } else if ("viewflowchart".equals(key)) {
            viewflowchart();
        } else if (key.contains("billbar")) {
            doBillOpetator(key);
        } else if ("fixdata".equals(key)) {
            fixData();
            // Repairing data also writes a log entry carrying the task id.
            LogServiceHelper.addLog(getView(), ResManager.loadKDString("修复数据", "TaskApproveFormPlugin_9", "ssc-task-formplugin", new Object[0]), "taskId=" + taskId);
        } else if ("btncirculation".equals(key)) {
            showCirculationPage();
        } else if ("circulatelog".equals(key)) {
            showCirculateLog();
        }
    }

    /**
     * 展示流转日志
     */
    private void showCirculateLog() {
        // assignId is the workflow task id that setBillToolbar cached; without it Long.valueOf
        // fails.
        String taskId = getPageCache().get("assignId");
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        para.setFormId("task_taskcirculationlog");
        getView().showForm(para);
    }

    /**
     * Clicks a toolbar button of the bill sub page remotely: it reads the slot's three cache
     * entries, calls batchInvokeAction on the sub page's app service, and forwards the resulting
     * client actions to the browser for that sub page.
     */
    private void doBillOpetator(String key) {
        try {
            // For the slot key billbar2 this reads billbar2_key, billbar2_number and
            // billbar2_toolbar, all written by setBillToolbar.
            String billKey = this.getPageCache().get(key + "_key");//获取子页面的key
            String billOpetator = this.getPageCache().get(key + "_number");//操作标识
            String billToolbar = this.getPageCache().get(key + "_toolbar");//按钮标识
            String subViewPageID = this.getPageCache().get("pageID");//子页面ID
            FormView view = (FormView) getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // The request is a JSON list with one itemClick call on the sub page's toolbar
            // control, with the button key and operation key as arguments.
            String requestParams = "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]";
            requestParams = String.format(requestParams, billToolbar, billKey, billOpetator);
            log.info("requestParams:" + requestParams);
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                new Object[]{subViewPageID, requestParams});
            // A null result is only logged, and nothing is sent to the client.
            if (resultObject == null) {
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key="
                    + key);
                return;
            }
            String result = resultObject.toString();
            log.info("result:" + result);

            List list = SerializationUtils.fromJsonString(result, List.class);
            HashMap<String, Object> arg = new HashMap<String, Object>(2);
            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            // The returned actions are replayed on the client against the sub page, because they
            // were produced by that page's own handler.
            view.getClientProxy().addAction("sendDynamicFormAction", arg);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("单据操作异常，请联系管理员。", "TaskApproveFormPlugin_1", "ssc-task-formplugin"));
        }
    }

    /*
     * 不通过
     */
    private void nopass() {
        // Rejects the task: when reject decision items are linked, processDecisionItemData takes
        // over; otherwise the cached withdrawal reasons go to the embedded or sub-form reject
        // path.
        String taskId = this.getPageCache().get("taskid");
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", taskIds);
        if (relationList != null && relationList.size() > 0) { //是否有关联决策项
            this.processDecisionItemData("bd_nopass", false);
            // hasDecision tells doSubmit and confirmCallBack not to jump to the next task on the
            // decision item path.
            this.getPageCache().put("hasDecision", "true");
        } else {
            // Clearing the flag allows the next-task jump on the plain reject path.
            this.getPageCache().put("hasDecision", null);

            // 嵌入式单据逻辑处理
            ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(
                this.getPageCache().get("withdrawal"), Long.class);
            if (this.isEmbedBill()) {
                this.embedBillNoPassHandle(withdrawals);
            } else {
                this.nextBillNoPassHandle(0, withdrawals);
            }

        }
    }

    /**
     * 判断单据操作是否必录
     *
     */
    private boolean checkMustRecord(String operation) {
        // Checks the inputs each operation needs and shows a tip for the first one that is
        // missing; it returns true when the operation has no rule.
        IPageCache pageCache = this.getPageCache();
        String opinion = (String) this.getModel().getValue("opinion");//pop审批意见
        Object pendingopinions = this.getModel().getValue("pendingopinions");//暂挂原因
        String rescanopinion = (String) this.getModel().getValue("rescanopinion");//退扫原因
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = this.getPageCache().get("withdrawal");

        // Only spaces and newlines are removed, so an opinion made only of them counts as empty.
        opinion = opinion.replaceAll(" +", "").replaceAll("\n", ""); //删除空格

        rescanopinion = rescanopinion.replaceAll(" +", "").replaceAll("\n", "");

        if (withdrawal != null) {
            withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
        }

        // 审批
        if ("1".equals(operation)) {
            // 询证单不需要审批意见
            if (!this.isDhcInquirybill() && StringUtils.isEmpty(opinion)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
        }
        // 拒绝
        else if ("2".equals(operation)) {
            if (StringUtils.isEmpty(opinion)) { // ①审批意见必录
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin"));
                return false;
            }
            // The decision item is required only when isMustInput is "0", and an id of 0 counts as
            // not chosen.
            if (StringUtils.equals("0", pageCache.get("isMustInput")) && curDecisionItem == 0) {//②决策项必录
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10",
                        "ssc-task-formplugin"));
                return false;
            }
            // This test reads the cached withdrawal id list, not the text field, so reasons must
            // have been picked through the dialog.
            if (StringUtils.isEmpty(withdrawal)) { // ③是否维护批退原因
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin"));
                return false;
            }
        }
        // 暂挂
        else if ("3".equals(operation)) {
            // Only a null pending reason value is rejected.
            if (pendingopinions == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“暂挂原因”。", "TaskApproveFormPlugin_12",
                        "ssc-task-formplugin"));
                return false;
            }
        }
        // 退扫
        else if ("4".equals(operation)) {
            // Rescan needs a reason, checked after the same whitespace stripping.
            if (StringUtils.isEmpty(rescanopinion)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“退扫原因”。", "TaskApproveFormPlugin_13"
                        , "ssc-task-formplugin"));
                return false;
            }
        }
        return true;
    }

    /*
     * 退回共享
     */
    private boolean processRet() {
        // Returns the task to the shared-service start: it checks the state and assignee, updates
        // node audit text, then in one transaction archives and deletes the processing node tasks,
        // marks the instance repulsed and republishes the start message.
        String taskId = this.getPageCache().get("taskid");
        if (taskId == null) {
            return false;
        }
        QFilter idQfilter = new QFilter("id", "=", Long.valueOf(taskId));
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("task_task", "state,personid,assignid", new QFilter[]{
                idQfilter});
        // Only tasks waiting for audit or waiting for an image reupload can be returned.
        Set<String> normalSet = new HashSet<String>(Arrays.asList(new String[]{
            TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()}));
        if (!normalSet.contains(dynamicObject.getString("state"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49",
                    "ssc-task-formplugin"));
            return false;
        }
        String personId = dynamicObject.getString("personid");
        String userId = RequestContext.get().getUserId();

        // The task must still belong to the current user; the same "state updated" tip covers this
        // case.
        if (!StringUtils.equals(personId, userId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49",
                    "ssc-task-formplugin"));
            return false;
        }
        long workFlowId = dynamicObject.getLong("assignid");
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        // The workflow instance of this task locates its nodes in task_partaskinstnode; only nodes
        // still processing are touched.
        long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
        final DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid",
            new QFilter[]{instIdFilter, nodeStateFilter});
        try {
            //更新节点审批信息
            String auditMsg = "";
            Object opinion = this.getModel().getValue("opinion");
            if (opinion instanceof String) {
                auditMsg = (String) opinion;
            }
            // Only a NumberFormatException from the node update aborts the return here; other
            // exceptions propagate to the caller.
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(Long.valueOf(taskId), auditMsg);
        } catch (NumberFormatException e) {
            log.error("TaskApprevalPlugin.processRet: 退回共享 -> 更改节点审批信息异常", e);
            return false;
        }

        //获取实例的节点任务，过滤出所有开始节点任务id
        List<Long> taskIds = this.getStartInstTaskId(instId);

        // Without any start node task there is nothing to recreate, so the return is refused.
        if (CollectionUtils.isEmpty(taskIds)) {
            return false;
        }
        boolean retSucessFlag = true;
        Object[] keys = {};
        // 节点流程实例为处理中的才能退回
        if (!taskList.isEmpty()) {
            TXHandle h = TX.required(this.getClass().getName() + "processRet");
            try {
                ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(
                    this.getPageCache().get("withdrawal"), Long.class);

                // 记录不通过原因
                this.saveUnpassReason(withdrawals);

                // Writes the history row for the current task and deletes every processing node
                // task of the instance.
                keys = this.processCurTask(taskId, taskList);

                // 更新流程实例结束时间和状态
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
                dyo.set("id", instId);
                dyo.set("ptendtime", new Date());
                dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                SaveServiceHelper.update(new DynamicObject[]{dyo});

                // Start tasks can be live or archived, so both tables are queried and merged; an
                // empty result raises an exception that rolls everything back.
                QFilter qFilter = new QFilter("sourcetaskid", "in", taskIds);
                DynamicObjectCollection taskHistCollection = QueryServiceHelper
                    .query("task_taskhistory", "tasktypeid,billtype,billid,sscid", new QFilter[]{
                        qFilter});
                DynamicObjectCollection allTaskCollection = QueryServiceHelper
                    .query("task_task", "tasktypeid,billtype,billid,sscid", new QFilter[]{
                        qFilter});
                if (!CollectionUtils.isEmpty(taskHistCollection)) {
                    allTaskCollection.addAll(taskHistCollection);
                }
                if (CollectionUtils.isEmpty(allTaskCollection)) {
                    throw new Exception(ResManager.loadKDString("通过开始节点获取历史任务失败。",
                        "TaskApproveFormPlugin_16", "ssc-task-formplugin"));
                }
                Long[] taskTypeIds = new Long[allTaskCollection.size()];
                for (int i = 0; i < allTaskCollection.size(); i++) {
                    taskTypeIds[i] = allTaskCollection.get(i).getLong("tasktypeid");
                }
                // The bill id and bill type come from the first start task row, while every row
                // contributes a task type to the republished message.
                long billTypeID = allTaskCollection.get(0).getLong("billtype");
                String billID = allTaskCollection.get(0).getString("billid");
                new CreateParTaskByWorkFlow().publishInialMessage(billID, billTypeID, taskTypeIds,
                    workFlowId);
            } catch (Throwable e) {
                h.markRollback();
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:退回共享审核出错", e);
                retSucessFlag = false;
                return retSucessFlag;
            } finally {
                h.close();
            }
        }
        // This point is reached only when the transactional part did not fail or was skipped.
        if (retSucessFlag) {
            //插入流程任务关系表
            try {
                // The first saved history row is registered in the workflow task relation table; a
                // failure here is only logged because the return itself has already committed.
                if (keys != null && keys.length > 0) {
                    Object key = keys[0];
                    if (key instanceof DynamicObject) {
                        DynamicObject taskHis = (DynamicObject) key;
                        TaskApprevalUtil.insertWFTask(taskHis);

                    }
                }
            } catch (Exception e) {
                log.error("记录流程任务关系表失败：{}" + e.getMessage());
            }

            this.getView().showSuccessNotification(
                ResManager.loadKDString("退回成功", "TaskApprevalPlugin_48", "ssc-task-formplugin"));
            // The form closes after a successful return because the task no longer exists in the
            // live table.
            this.getView().close();
        }

        return true;
    }

    /**
     * 通过实例id，获取流程实例中流转的所有开始节点对应的任务ids
     */
    public List<Long> getStartInstTaskId(Long insId) {
        // Start node tasks of an instance are the node rows whose parenttaskid is 0; rows without
        // a task id are skipped.
        List<Long> taskIdList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("instantid", "=", insId);
        QFilter qFilter2 = new QFilter("parenttaskid", "=", 0);
        DynamicObjectCollection queryList = QueryServiceHelper.query("task_partaskinstnode", "taskid",
            new QFilter[]{qFilter1, qFilter2});
        for (DynamicObject dyo : queryList) {
            if (dyo.get("taskid") != null) {
                taskIdList.add(dyo.getLong("taskid"));
            }
        }
        return taskIdList;
    }

    /**
     * Archives the current task as rejected and deletes every listed node task from the live
     * table; duplicate and non-Long ids are ignored.
     */
    private Object[] processCurTask(String taskId, DynamicObjectCollection taskList) {
        HashSet<Object> pkList = new HashSet<Object>();
        Object[] keys = {};
        for (DynamicObject task : taskList) {
            Object taskIdTmp = task.get("taskid");
            // For node rows 101, 102 and 101 with current task "102", the set becomes {101, 102},
            // task 102 is archived and both ids are deleted.
            if (taskIdTmp != null && !pkList.contains(taskIdTmp) && taskIdTmp instanceof Long) {
                pkList.add(taskIdTmp);
                if (taskId.equals(taskIdTmp.toString())) {
                    //历史表
                    keys = this.insertTaskHistoryAndStateChangeHis((Long) taskIdTmp,
                        Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));
                }
            }
        }

        // When the current task is not among the nodes, nothing is archived and the returned keys
        // stay empty.
        QFilter qFilter = new QFilter("id", "in", pkList);
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});
        return keys;
    }

    /**
     * 通过仲裁点校验,返回true
     */
    private boolean auditPass0() {
        // Approves after the required check points in the assist view are confirmed; it returns
        // true once that check passes, whatever the audit path then does.
        IFormView assistView = this.getCurAssistViewByPgCache();
        if (!ArtiCheckPointUtil.isArtiCheckPointSelected(this.getView(), assistView.getModel())) {
            return false;
        }
        // Clears any decision item left from a reject attempt, so that the approval does not carry
        // one.
        this.getPageCache().put("decisionitem", null);
        // 嵌入式单据逻辑处理
        if (this.isEmbedBill()) {
            // Embedded bills receive an audit message in their iframe; sub-form bills audit the
            // loaded bill data directly.
            this.embedBillAudit();
        } else {
            this.nextBillAudit();
        }
        return true;
    }

    private void cancelPause() {
        // Reads the state from the live task table, so it reflects changes made by other users.
        String state = this.getSelectRowDataState();
        List<String> pauseStates = Arrays
            .asList(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
        // All four pause sub-states count as pending for this check.
        if (!pauseStates.contains(state)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只有“暂挂”状态的任务可取消暂挂。", "TaskApprevalPlugin_11"
                    , "ssc-task-formplugin"));
            return;
        }

        long taskId = this.getCacheTaskIDLong();
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);

        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        String erpNumber = this.getErpNumberAndCacheBindNum();
        // billOpr asks the service to run the bill operation only for KDCC bills.
        paramMap.put("billOpr", "KDCC".equalsIgnoreCase(erpNumber));
        IFormView subView = this.getSubViewByPageCachePgID();
        // 是否单据子页面打开
        if (subView != null) {
            // 子页面PageId
            String subPageId = subView.getPageId();
            // 子页面的AppId
            String appId = subView.getServiceAppId(subPageId);
            paramMap.put("subPageId", subPageId);
            paramMap.put("appId", appId);
        }
        // 单据操作忽略警告Key
        String ignoreWarnStr = this.getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            this.getPageCache().remove("key_billOp_ingoreWarn");
        }
        // The cancel itself runs in the remote task service; the result map uses the same success,
        // msg and msgType keys as the other service calls.
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
            .invokeBizService("ssc", "task", "ITaskService",
                "taskApproveByCancelPend", new Object[]{paramMap});
        String success = (String) resultMap.get("success");
        if ("true".equals(success)) {

            // 更新暂挂记录
            List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil
                .setPauseRecord(taskId, false);
            IFormView assistView = this.getCurAssistViewByPgCache();

            Map<String, Object> params = new HashMap<String, Object>(1);
            params.put("isPC", "true");
            ((ApprovalRecord) assistView.getControl("pauserecordap")).setParameters(params);

            ((ApprovalRecord) assistView.getControl("pauserecordap"))
                .setArData(approvalRecordGroups);
            // 填充仲裁点相关信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getCurAssistModelByPgCache(),
                "3");
            // The task returns to the approval operation and the cached state is set to awaiting
            // audit, so that setApproveInfoVisible leaves the pause layout.
            this.getModel().setValue("operationgroupfield", "1");
            this.getView().showSuccessNotification(
                ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin"));
            this.getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            this.setApproveInfoVisible(this.getPageCache().get("state"),
                this.getPageCache().get("pooltype"),
                this.getView(),
                this.getModel(),
                true);
            // The voucher buttons become available again now that the task can be processed.
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                VoucherBtnEnum.CHECK_VOUCHER.getValue(),
                VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                VoucherBtnEnum.DELETE_VOUCHER.getValue());
            this.getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            this.getView().updateView("flexpanelap");
        } else if ("false".equals(success)) {
            boolean hasShow = this.showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // An empty or WARN message type shows a tip, ERROR shows an error, and any other
                // type shows nothing.
                if (!(StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType))) {
                    if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        this.getView().showErrorNotification(msg);
                    }
                } else {
                    this.getView().showTipNotification(msg);
                }
            }
        }
    }

    /**
     * Persists the currently selected operation on the live task row as approveop.
     */
    private void saveApproveop() {
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong(getPageCache().get("taskid")));
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop",
                        new QFilter[]{toDisfilter});
        taskObjs.set("approveop", getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[]{taskObjs});
    }

    /**
     * Ends a rescan: it requires the rescan state and an image record, runs the KDCC bill
     * operation, cancels the rescan in the image service, logs the state change and returns the
     * task to awaiting audit.
     */
    private void cancelRescan() {
        Long taskId = getCacheTaskIDLong();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.RESCAN.getValue().equals(state)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有退扫状态的任务可取消退扫。",
                            "TaskApprevalPlugin_12", "ssc-task-formplugin", new Object[0]));
            return;
        }

        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            getView()
                    .showTipNotification(ResManager.loadKDString("单据无影像映射记录。",
                            "TaskApprevalPlugin_18", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // KDCC bills run bill operation "6" first; if it shows a failure, the cancel stops.
        boolean billOprSuccess = billOprByBeforeTask("6");
        if (!billOprSuccess) {
            return;
        }
        // A single space is stored as the opinion for this state change.
        String opinion = " ";
        String innermsg = (String) getModel().getValue("innermsg");

        try {
            String imageNumber = imageInfoInside.getImageNo();

            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
            // State change "20" is recorded as a move from rescan back to awaiting audit.
            insertStateChange(opinion, null, "20");
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
            // Any operation other than "5" puts the task back into awaiting audit.
            updateTaskMsg(opinion, innermsg, "20");
            // 保存审批观察点信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(), "6");
            getModel().setValue("operationgroupfield", "1");
            saveApproveop();
            getView()
                    .showSuccessNotification(ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15",
                            "ssc-task-formplugin", new Object[0]));
            // The cached state is changed so that the approval layout is drawn for a task awaiting
            // audit.
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), getView(), getModel(),
                    true);
            List<String> allShow = Arrays.asList(new String[]{VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue()});

            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            getView().updateView("flexpanelap");
        } catch (Exception e) {
            log.error("取消退扫出错：" + e.getMessage(), e);
            getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16",
                                    "ssc-task-formplugin", new Object[0]),
                            new Object[]{e.getMessage()}));
        }
    }

    /**
     * Sends the bill back for rescanning: it requires an awaiting-audit or reupload state and an
     * image record whose state is "2" or "4", then rescans, logs, saves and closes.
     */
    private boolean rescan() {
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                            "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String billid = getPageCache().get("billID");

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            getView()
                    .showTipNotification(ResManager.loadKDString("单据无影像映射记录。",
                            "TaskApprevalPlugin_18", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        String rescanOpinion = (String) getModel().getValue("rescanopinion");
        // The task message uses the rescan reason when no opinion was typed.
        if (opinion.isEmpty()) {
            opinion = rescanOpinion;
        }

        try {
            if ("2".equals(imageInfoInside.getImageState()) || "4".equals(imageInfoInside.getImageState())) {
                // KDCC bills run bill operation "4" first; a shown failure stops the rescan.
                boolean billOprSuccess = billOprByBeforeTask("4");
                if (!billOprSuccess) {
                    return false;
                }
                log.info("调用退回重扫接口参数：\tbillid:" + billid);
                SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);
                // State change "5" is recorded as a move from awaiting audit to rescan.
                insertStateChange(rescanOpinion, null, "5");
                SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
                SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());
                // The save runs without a bill operation, before the task state is moved to
                // rescan.
                doSave(false);
                updateTaskMsg(opinion, innermsg, "5");
                getView()
                        .showSuccessNotification(ResManager.loadKDString("退回重扫成功", "TaskApprevalPlugin_21",
                                "ssc-task-formplugin", new Object[0]));
                getView().close();
                return true;
            }
            // Any other image state means no usable image exists, so the approver must upload one
            // first.
            getView()
                    .showErrorNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                            "TaskApprevalPlugin_20", "ssc-task-formplugin", new Object[0]));

            return false;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                            new Object[]{e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)}));
        }
        return false;
    }

    /**
     * Handles decision item 4: it rejects the task and also rescans the image when possible; a
     * missing image record or an image state other than "2" or "4" just turns the rescan part off.
     */
    private boolean returnboth() {
        String state = getSelectRowDataState();
        boolean isCanRescan = true;
        if ((!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state))
                && (!TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                            "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (imageInfoInside == null) {
            log.info("无影像记录" + billid);
            isCanRescan = false;
        }

        // 意见
        String opinion = (String) getModel().getValue("opinion");
        // 内部意见
        String innermsg = (String) getModel().getValue("innermsg");
        // Both the opinion and the inner message default to the localized rescan caption when left
        // empty.
        if (opinion.isEmpty()) {
            opinion = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin",
                    new Object[0]);
        }
        if (innermsg.isEmpty()) {
            innermsg = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin",
                    new Object[0]);
        }
        try {
            if (isCanRescan) {
                // Rescan stays allowed only for image states "2" and "4"; other states turn it off
                // and the reject still goes ahead.
                if (("2".equals(imageInfoInside.getImageState())) || ("4".equals(imageInfoInside.getImageState()))) {
                } else {
                    log.info("单据无影像，请先上传影像" + billid);
                    isCanRescan = false;
                }
            }

            log.info("调用退回重扫接口参数:" + billid);
            String taskId = getPageCache().get("taskid");
            List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
            // Linked decision items are looked up under the reject-to-list key, but the decision
            // path below then uses the plain reject key.
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bar_repulse_mytask", taskIds);
            // Check point info is saved before branching, so both paths keep it.
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, getPageCache().get("taskid"), getModel(), null, false,
                    null, null);
            if (relationList != null && relationList.size() != 0) {
                // With linked decision items, processDecisionItemData performs the rescan and the
                // reject; hasDecision then stops the next-task jump.
                processDecisionItemData("bd_nopass", isCanRescan);
                getPageCache().put("hasDecision", "true");
            } else {
                getPageCache().put("hasDecision", null);
                if (isCanRescan) {
                    String returnReason = (String) getModel().getValue("withdrawal");
                    // The rescan reason sent to the image service is the withdrawal text, not the
                    // opinion.
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, returnReason);
                    insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");
                    updateTaskMsg(opinion, innermsg, "5");
                }
                ArrayList<Long> withdrawals = (ArrayList) SerializationUtils
                        .fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                if (isEmbedBill()) {
                    embedBillNoPassHandle(withdrawals);
                } else {
                    nextBillNoPassHandle(0, withdrawals);
                }
            }
            // Returns true whenever no exception occurred, even if the rescan part was skipped.
            return true;
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                            new Object[]{e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)}));
            return false;
        }
    }

    /**
     * Runs a reject that carries a decision item: it caches the item id, rescans the image for
     * decision 4 when allowed, then rejects through the embedded or sub-form path with that id.
     */
    private void processDecisionItemData(String operationKey, boolean isCanRescan) {
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        long itemId = getModel().getDataEntity().getLong("curdecisionitem_id");

        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        String decisionitem = getPageCache().get("decisionitem");

        String returnReason = (String) getModel().getValue("withdrawal");
        ArrayList<Long> withdrawals = (ArrayList) SerializationUtils
                .fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
        // Cached as a string so that auditHandle can forward it as decisionitemid.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(itemId));

        // Only the reject key does anything; any other key leaves the cache updated and returns.
        if ("bd_nopass".equalsIgnoreCase(operationKey)) {
            if (("4".equals(decisionitem)) && isCanRescan) {

                try {
                    if (imageInfoInside != null) {
                        String imageNumber = imageInfoInside.getImageNo();

                        SscImageServiceHelper.rescan(imageNumber, billid, returnReason);
                        insertStateChange(opinion, innermsg, "5");
                        SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                        updateTaskMsg(opinion, innermsg, "5");
                    } else {
                        getView()
                                .showTipNotification(
                                        ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18",
                                                "ssc-task-formplugin", new Object[0]));
                        return;
                    }
                } catch (Exception e) {
                    log.error("退扫出错：" + e.getMessage(), e);
                    getView()
                            .showErrorNotification(String.format(
                                    ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                                            "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                                    new Object[]{e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)}));
                    return;
                }
            }

            if (isEmbedBill()) {
                embedBillNoPassHandle(withdrawals);
            } else {
                // The sub-form path passes the chosen decision item id; the embedded path only
                // passes the withdrawal reasons.
                nextBillNoPassHandle(itemId, withdrawals);
            }
        }
    }

    /**
     * Puts the task on hold: it requires an awaiting-audit or reupload state, runs the KDCC bill
     * operation, changes the state, saves without a bill operation and closes the form.
     */
    private boolean pendBillData() {
        List<Long> selectedRowIds = getSelectedRowIDs();
        String state = getSelectRowDataState();
        if ((!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state))
                && (!TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。",
                            "TaskApprevalPlugin_23", "ssc-task-formplugin", new Object[0]));
            // submitResult stops doSubmit from jumping to the next task after this refusal.
            getView().getPageCache().put("submitResult", "false");
            return false;
        }
        boolean billOprSuccess = billOprByBeforeTask("3");
        if (!billOprSuccess) {
            return false;
        }
        // The pending reason and inner message travel with the state change.
        processPauseOrCancel(selectedRowIds, true);
        doSave(false);
        getView()
                .showSuccessNotification(
                        ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin",
                                new Object[0]));
        getView().close();
        return true;
    }

    /**
     * Wraps the current task id in a one-element list for APIs that take a selection.
     */
    private List<Long> getSelectedRowIDs() {
        List<Long> selectedRowIds = new ArrayList<>();
        long taskId = getCacheTaskIDLong();
        selectedRowIds.add(Long.valueOf(taskId));
        return selectedRowIds;
    }

    private long getCacheTaskIDLong() {
        // Throws if the task id was never cached, which afterCreateNewData does when the page
        // opens.
        String taskID = getPageCache().get("taskid");
        return Long.parseLong(taskID);
    }

    private String getSelectRowDataState() {
        long taskId = getCacheTaskIDLong();
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        return curTask.getString("state");
    }

    /**
     * Re-runs the approval bookkeeping for a sub-form bill as an approval, with fixdata set to
     * "true"; embedded bills are refused.
     */
    private void fixData() {
        if (isEmbedBill()) {
            getView().showTipNotification(ResManager.loadKDString("嵌入单据暂不支持修复数据。",
                    "TaskApproveFormPlugin_8", "ssc-task-formplugin", new Object[0]));
            return;
        }
        IFormView subView = getSubViewByPageCachePgID();

        Map<String, String> map = new HashMap();
        map.put("billtypeid", getPageCache().get("billtypeid"));
        map.put("billTypeKey", getPageCache().get("metadatatType"));
        map.put("billid", getPageCache().get("billID"));
        map.put("taskID", getPageCache().get("taskid"));
        map.put("opinion", (String) getModel().getValue("opinion"));
        map.put("fixdata", "true");
        map.put("erpNumber", getErpNumberAndCacheBindNum());
        // When no personid is cached, the state custom parameter's value is used in its place.
        String personid = getPageCache().get("personid") == null
                ? (String) getView().getFormShowParameter().getCustomParam("state")
                : getPageCache().get("personid");
        map.put("personid", personid);
        map.put("state", (String) getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        DynamicObject billData = getSubViewBilldata();
        TaskApprevalUtil.updateStateAndRecord("bar_pass", billData, map, getView(), getModel(), subView);
    }

    /**
     * Opens the circulation dialog for the cached workflow task id; closedCallBack reports how
     * many contacts received it.
     */
    private void showCirculationPage() {
        HashMap<String, Object> customParams = new HashMap();
        customParams.put("taskid", Long.parseLong(getPageCache().get("assignId")));

        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");

        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin",
                new Object[0]));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));

        getView().showForm(para);
    }

    private boolean autoPressMsgCheck(String key) {
        // The key is searched as a substring of this comma-separated list, so bar_pass, bd_nopass,
        // bar_repulse, bar_pending, bar_return and bar_returnboth all require an opinion.
        if ("bar_pass,bd_nopass,bar_repulse,bar_pending,bar_return,bar_returnboth".indexOf(key) > -1) {
            String opinion = (String) getModel().getValue("opinion");
            // An opinion that is null or only whitespace is treated as missing.
            if ((opinion == null) || (opinion.trim().length() == 0)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请录入审批意见。",
                                "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));

                return false;
            }
        }
        return true;
    }

    /**
     * Saves the approval without completing it: embedded bills get a save message in the iframe,
     * sub-form bills go through the task service; then check point info is saved with no
     * operation, which also validates required check points.
     */
    private boolean doSave(boolean billOpr) {
        Map<String, Object> resultMap;
        Long taskId = getCacheTaskIDLong();
        if (isEmbedBill()) {
            // The iframe save is fire-and-forget, so only the check point step can make this path
            // fail.
            embedBillSave();
        } else {
            boolean saveSuccess = notEmbedBillSave(billOpr);
            if (!saveSuccess) {
                return false;
            }
        }
        // 校验审批观察点是否必填和必录项
        resultMap = (Map) TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(),
                null);
        String success = (String) resultMap.get("success");
        // A check point failure shows its message and returns false even though the bill itself
        // was already saved.
        if ("false".equals(success)) {
            String msg = (String) resultMap.get("msg");
            String msgType = (String) resultMap.get("msgType");
            if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                getView().showTipNotification(msg);
            } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                getView().showErrorNotification(msg);
            }
            return false;
        }

        return true;
    }

    /**
     * Posts kdcc_bill_save to the embedded page with target origin "*" and this page's id as the
     * sender.
     */
    private void embedBillSave() {
        IFrame frame = (IFrame) getControl("iframeap");
        IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", getView().getPageId());
        frame.postMessage(msg);
    }

    /**
     * Sends the current approval inputs to the remote taskApproveBySave service; billOpr decides
     * whether the bill's own operation also runs, and the result message is shown on failure.
     */
    private boolean notEmbedBillSave(boolean billOpr) {
        long taskId = Long.parseLong(this.getPageCache().get("taskid"));
        String opinion = (String)this.getModel().getValue("opinion");
        String approveOp = (String)this.getModel().getValue("operationgroupfield");

        // The typed opinion is cached per operation, so that switching between approve and reject
        // restores each one's own text.
        if("1".equals(approveOp)){//通过
            this.getPageCache().put("apprevalmessage_success", opinion);
        }else if("2".equals(approveOp)){//不通过
            this.getPageCache().put("apprevalmessage_fail", opinion);
        }
        String innerMsg = (String)this.getModel().getValue("innermsg");

        String decisionItem = (String)this.getModel().getValue("decisionitem");
        Long curDecisionItem = (Long) this.getModel().getValue("curdecisionitem_id");
        String nodeItemId = this.getPageCache().get("nodeItemId");
        String withdrawal = (String)this.getModel().getValue("withdrawal");
        String withdrawalId = this.getPageCache().get("withdrawal");
        List<Long> withdrawalIdList = new ArrayList<>();
        if(StringUtils.isNotEmpty(withdrawalId)){
            withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
        }

        DynamicObjectCollection pendingopinions = (DynamicObjectCollection)this.getModel().getValue("pendingopinions");
        List<Long> pendingOpinionList = pendingopinions.stream().map((p) -> {
            return p.getDynamicObject("fbasedataid");
        }).map((p) -> {
            return (Long)p.getPkValue();
        }).collect(Collectors.toList());
        String pendingopinion = (String)this.getModel().getValue("pendingopinion");
        String rescanOpinion = (String)this.getModel().getValue("rescanopinion");
        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("taskId", taskId);

        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        // A pending save sends no opinion and no attachments, so attachments are not moved to
        // permanent storage in that case.
        if(!"3".equals(approveOp)){
            paramMap.put("opinion", opinion);
            Map<Long, ILocaleString> attMap = getAttachmentInfosAndSave("attachment");
            paramMap.put("attachment", attMap);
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
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());

        IFormView subView = getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        paramMap.put("billOpr", billOpr);
        String ignoreWarnStr = this.getPageCache().get("key_billOp_ingoreWarn");
        // A warning accepted earlier is consumed only when a bill operation will run.
        if(billOpr && StringUtils.isNotEmpty(ignoreWarnStr)){
            paramMap.put("ignoreWarn",ignoreWarnStr);
            this.getPageCache().remove("key_billOp_ingoreWarn");
        }
        Map<String,Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskApproveBySave", new Object[]{paramMap});
        String success = (String) resultMap.get("success");
        // Returns false on failure after the message has been shown; doSave then skips the check
        // point step.
        if("false".equals(success)){
            boolean hasShow = showBillOpResult(subView, resultMap);
            if(!hasShow){
                String msg = (String) resultMap.get("msg");
                String msgType = (String)resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    this.getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    this.getView().showErrorNotification(msg);
                }
            }
            return false;
        }else {
            return true;
        }
    }

    private IFormView getSubViewByPageCachePgID() {
        // Looks up the bill sub page from the pageID that openNextBillView cached; embedded bills
        // have no such page.
        return this.getView().getViewNoPlugin(this.getPageCache().get("pageID"));
    }

    /**
     * Returns the sub page's data entity, or throws a 500 business exception when the sub page is
     * gone, for example after the page cache was lost.
     */
    private DynamicObject getSubViewBilldata() {
        IFormView subView = this.getSubViewByPageCachePgID();
        if (subView != null) {
            return subView.getModel().getDataEntity(true);
        } else {
            log.info("共享审批界面获取子页面为null，缓存的pageID为：" + this.getPageCache().get("pageID"));
            ErrorCode code = new ErrorCode("500", ResManager.loadKDString("单据视图模型未加载，请重试。", "TaskApproveFormPlugin_17", "ssc-task-formplugin", new Object[0]));
            throw new KDBizException(code, new Object[0]);
        }
    }

    /**
     * Embedded bills open an external flowchart URL; sub-form bills use the EAS utility or the
     * platform workflow chart.
     */
    private void viewflowchart() {
        if (this.isEmbedBill()) {
            this.openEmbBillFlowChart();
        } else {
            this.openNoEmbBillFlowChart();
        }

    }

    private void openEmbBillFlowChart() {
        String url = this.getEmbWFCharUrl();
        this.openUrlByNewWindow(url);
    }

    /**
     * Opens the URL through this form and falls back to the bill sub page only when this form's
     * view is missing.
     */
    private void openUrlByNewWindow(String url) {
        IFormView parentView = this.getView();
        IFormView subView = this.getSubViewByPageCachePgID();
        if (parentView == null) {
            subView.openUrl(url);
        } else {
            parentView.openUrl(url);
        }

    }

    /**
     * Asks the ERP facade for the embedded workflow URL; a task in the completed pool is requested
     * as a history task.
     */
    private String getEmbWFCharUrl() {
        String pooltype = (String)this.getView().getFormShowParameter().getCustomParam("pooltype");
        if (pooltype == null) {
            pooltype = (String)this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        }

        boolean isHis = false;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) {
            isHis = true;
        }

        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl taskID:" + this.getCacheTaskIDLong() + ";isHis:" + isHis);
        String url = taskFacade.getEmbedWFUrl(this.getCacheTaskIDLong(), isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl end");
        return url;
    }

    private void openNoEmbBillFlowChart() {
        DynamicObject billData = this.getSubViewBilldata();
        IFormView subView = this.getSubViewByPageCachePgID();
        // The cached ERP number is lower case, so the comparison ignores case.
        if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, this.getPageCache().get("billID"), getView());
        } else {
            // Non-EAS bills show the platform flowchart for the bill's id on this page.
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));
        }

    }

    private boolean isEmbedBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing isembed parameter means the bill is not embedded.
        return formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE : (Boolean)formShowParameter.getCustomParam("isembed");
    }

    /**
     * Delegates the state change to TaskPauseOrCancel; the pending reason is attached only when
     * pausing, while the inner message is always attached.
     */
    private void processPauseOrCancel(List<Long> selectedRowIds, boolean isPending) {
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> extendMap = new HashMap();
        if (isPending) {
            extendMap.put("message", this.getModel().getValue("pendingopinion"));
        }

        extendMap.put("innermsg", this.getModel().getValue("innermsg"));
        taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
    }

    /**
     * Returns the bill type's external ERP number in lower case, querying it once and caching it
     * together with the bound bill number; callers compare it ignoring case, for example "KDCC" is
     * cached as "kdcc".
     */
    public String getErpNumberAndCacheBindNum(){
        String erpNumber = this.getPageCache().get("erpNumber");
        if(this.getPageCache().get("erpNumber") != null){
            return erpNumber;
        }
        String billtypeidStr = this.getPageCache().get("billtypeid");
        // Relies on billtypeid having been cached by afterCreateNewData.
        long billtypeid =Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number", new QFilter[]{new QFilter("id", "=", billtypeid)});
        erpNumber =(String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        this.getPageCache().put("erpNumber", erpNumber.toLowerCase());
        // Also caches the bound bill number that getBindBillById reads.
        this.getPageCache().put("bindbillNumber", bindbillNumber);

        return erpNumber.toLowerCase();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only while no bill id is cached, so the setup below happens once per page.
        if(this.getPageCache().get("billID") ==null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billID = (String)formShowParameter.getCustomParam("billid");
            String imageNumber = (String)formShowParameter.getCustomParam("imageNumber");
            String metadatatType = (String)formShowParameter.getCustomParam("billnumber");
            String billNumber = (String)formShowParameter.getCustomParam("sourcebillnumber");
            String bindform = (String)formShowParameter.getCustomParam("bindform");
            String approveop = (String)formShowParameter.getCustomParam("approveop");
            boolean disableBillType = false;
            // A separate bound form disables the bill type on the bill page; otherwise the bill
            // number itself is used as the form id.
            if (StringUtils.isNotEmpty(bindform)) {
                disableBillType = true;
            } else {
                bindform = metadatatType;
            }

            Long tasktypeid = (Long)formShowParameter.getCustomParam("tasktypeid");
            Long taskid = (Long)formShowParameter.getCustomParam("taskid");
            String bizdata = (String)formShowParameter.getCustomParam("bizdata");
            Long billTypeId = (Long)formShowParameter.getCustomParam("billtypeid");
            boolean isembed = formShowParameter.getCustomParam("isembed") == null ? false : (Boolean)formShowParameter.getCustomParam("isembed");
            String state = (String)formShowParameter.getCustomParam("state");
            String pooltype = (String)formShowParameter.getCustomParam("pooltype");
            String pooltype_mytask = (String)formShowParameter.getCustomParam("pooltype-mytask");
            // Concatenated rather than cast, so a missing sscid becomes the text "null".
            String sscid = formShowParameter.getCustomParam("sscid") + "";
            String unpassreasondata = (String)formShowParameter.getCustomParam("unpassreasondata");
            String sourcePageId = (String)formShowParameter.getCustomParam("sourcePageId");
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
            // Earlier withdrawal reasons are cached only when given, while the pending and rescan
            // keys always receive the same value.
            if (StringUtils.isNotEmpty(unpassreasondata)) {
                this.getPageCache().put("withdrawal", unpassreasondata);
            }

            this.getPageCache().put("pending", unpassreasondata);
            this.getPageCache().put("rescan", unpassreasondata);
            this.getPageCache().put("sourcePageId", sourcePageId);
            // Setup order matters: the audit buttons and decision items come first, then the
            // layout mode creates the assist view that setApproveopVisibleAndEnable reads, then
            // the toolbar is built and the bill is opened.
            this.setEmbedViewVisible();
            this.setAuditButtonVisble(formShowParameter, state, pooltype);
            ApprovePageModeEnum approvePageMode = TaskApproveUtil.getApprovePageMode(Long.parseLong(sscid));
            this.switchApprovePageMode(approvePageMode);
            this.setApproveopVisibleAndEnable(approveop, formShowParameter, state, pooltype, taskid);
            this.setBillToolbar(billTypeId, tasktypeid);
            boolean flag = this.openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed, billNumber, disableBillType);
            // When the bill cannot be opened, messages, attachments and images are not
            // initialized.
            if (!flag) {
                return;
            } else {
                this.setApprovalHandleMsg(formShowParameter);
                this.initAttachments(taskid, pooltype);

                if ("dhc_inquirybill".equals(metadatatType)) {
                    this.initViewOfDhcInquirybill();
                }
                // The center id comes from the live task or, for finished tasks, from history;
                // with neither, images are not opened.
                QFilter qFilter = new QFilter("id", "=", taskid);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[]{qFilter});
                if (dynamicObject == null) {
                    dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "sscid", new QFilter[]{qFilter});
                }

                if (dynamicObject == null) {
                    return;
                }

                String billType = (String)formShowParameter.getCustomParam("billtype");
                Long sscId = dynamicObject.getLong("sscid");
                // Images open automatically only when the form was not opened with a from
                // parameter; the bill type id is passed to autoOpenImage.
                this.autoOpenImage(billID, billType, sscId, billTypeId, formShowParameter.getCustomParam("from") == null);
                // Tasks opened from the my-task pool "1" are registered in the mutex cache under
                // the user id, and beforeClosed removes them.
                if ("1".equals(pooltype_mytask)) {
                    MutexCacheHelper.putMutexCache(String.valueOf(RequestContext.get().getCurrUserId()), taskid.toString());
                }

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The extra operations start folded every time data is bound.
        this.unfoldOperation(false);
    }

    /**
     * Restores the saved approval inputs, sets the operation from the task state, then draws the
     * matching fields; opening from the my-task pool decides whether the controls stay enabled.
     */
    private void setApproveopVisibleAndEnable(String approveop, FormShowParameter formShowParameter, String state, String pooltype, Long taskid) {
        boolean isFromMytask = false;
        if (StringUtils.isNotEmpty((CharSequence)formShowParameter.getCustomParam("pooltype-mytask"))) {
            isFromMytask = true;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        setApproveInfo(formShowParameter, model);
        setOpVisible(approveop, state, pooltype, view, model);
        setApproveInfoVisible(state, pooltype, view, model, isFromMytask);

    }

    /**
     * Rebuilds the decision item drop-down from the metadata: values 5 and 6 are always left out,
     * 3 only when processRet allows a return to shared service, 4 only when the bill type shows
     * images, and hidden items are dropped.
     */
    private void setDecisionItem(boolean processRet) {
        ComboProp comboProp = (ComboProp)this.getModel().getProperty("decisionitem");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<ComboItem>();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long billTypeId = (Long)showParameter.getCustomParam("billtypeid");
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            LocaleString name = comboItem.getName();
            boolean itemVisible = comboItem.isItemVisible();
            if (!"5".equals(value) && !"6".equals(value)) {
                // For example, processRet false and images off leave only the visible items among
                // 1 and 2.
                if ("3".equals(value) && !processRet) {
                    continue;
                }
                if (!"4".equals(value) || displayImage) {
                    if (itemVisible) {
                        ComboItem citem = new ComboItem();
                        citem.setValue(value);
                        citem.setCaption(name);
                        list.add(citem);
                    }
                }
            }
        }

        ComboEdit com = (ComboEdit)this.getControl("decisionitem");
        com.setComboItems(list);
        String decisionItemVal = (String) this.getModel().getValue("decisionitem");
        // A saved value of 4 that is no longer offered is changed to 2.
        if ("4".equals(decisionItemVal) && !displayImage) {
            this.getModel().setValue("decisionitem", "2");
        }

    }

    /**
     * Copies saved approval inputs from the show parameters into the model: the operation,
     * decision item, withdrawal text and pending and rescan reasons.
     */
    private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
        Object decisionitem = formShowParameter.getCustomParam("decisionitem");
        Object approveop = formShowParameter.getCustomParam("approveop");
        Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
        List<Map<String, Object>> pendingopinions = (List)formShowParameter.getCustomParam("pendingopinions");
        Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
        Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
        if (StringUtils.isNotBlank(approveop)) {
            model.setValue("operationgroupfield", approveop);
        }

        if (StringUtils.isNotBlank(decisionitem)) {
            model.setValue("decisionitem", decisionitem);
            // For decision items 2 and 4 the task's stored decision item and rejection node are
            // reloaded, from history when the task is archived.
            if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
                String entityName = "task_task";
                if (this.isHisTask()) {
                    entityName = "task_taskhistory";
                }

                DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingleFromCache(formShowParameter.getCustomParam("taskid"), entityName, "decisionitemnew.id,assignid,billid,itemid");
                model.setValue("curdecisionitem", taskDynObj.getLong("decisionitemnew.id"));
                loadHisDecisionRejection(taskDynObj);
            }
        }

        if (StringUtils.isNotBlank(unpassreasondesc)) {
            model.setValue("withdrawal", unpassreasondesc);
        }
        model.setValue("pendingopinion", pendingopinion);
        if (pendingopinions != null && !pendingopinions.isEmpty()) {
            // Each saved pending reason is a map whose fbasedataid entry is itself a map holding
            // the id.
            Object[] fbasedataids = pendingopinions.stream().map((p) -> {
                return p.get("fbasedataid");
            }).map((p) -> {
                return ((Map<String, Object>) p).get("id");
            }).toArray();
            model.setValue("pendingopinions", fbasedataids);
        }
        model.setValue("rescanopinion", rescanopinion);

    }

    /**
     * Restores the rejection node shown for a saved decision item: it takes the workflow's reject
     * nodes for the decision value and picks the one whose item id matches the task.
     */
    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // A zero decision item id means nothing was chosen, so nothing is loaded.
        if(decisionId == 0L){
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem", "id,decisionvalue");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId != null && itemId.equals(wfRejectNodesModel.getItemId())) {
                    this.initDecisionRejection(itemId, billId, wfRejectNodesModel);
                    break;
                }
            }
        } else {
            // With no reject nodes, initDecisionRejection falls back to the latest approval record
            // or clears the field.
            this.initDecisionRejection(itemId, billId, null);
        }
    }

    /**
     * This overload ignores its state and pool arguments; the full version reads both from the
     * page cache.
     */
    private void setApproveInfoVisible(String state, String pooltype, IFormView view, IDataModel model, boolean isFromMytask){
        setApproveInfoVisible(view, model, isFromMytask, null);
    }

    /**
     * Draws the approval area for the cached state and the current operation: rescan and pause
     * states win over the operation, then each operation shows its own fields; afterwards, pages
     * not opened from my tasks, or in the completed pool, are made read-only.
     */
    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMytask,
        List<Long> relationIds) {
        String state = view.getPageCache().get("state");
        String poolType = view.getPageCache().get("pooltype");
        IFormView assistView = getCurAssistViewByPgCache();
        // The confirmed-check-point strip starts hidden and is shown only for approvals in tab
        // mode.
        view.setVisible(false, new String[] {"flex_confirmed"});// 初始状态都不显示，后面初始化有动作的时候，由需要的情况下显示出来
        String operation = (String) model.getValue("operationgroupfield");
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            // 再次查验状态设置
            view.setVisible(false, new String[] {"operation", "opinion", "decisionitem", "withdrawal", "innermsg",
                "pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule", "selectsubscorerule", "save",
                "submit", "submitandnext", "cancelpending", "curdecisionitem", "attachment", "decisionrejection"});
            view.setEnable(false, new String[] {"rescanopinion"});
            view.setVisible(true, new String[] {"rescanopinion"});
            view.setVisible(isFromMytask, new String[] {"cancelrescan"});
            assistView.setEnable(false, new String[] {"checkpointpanelap"});
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            // 待定
            view.setVisible(false, new String[] {"operation", "opinion", "decisionitem", "withdrawal", "innermsg",
                "rescanopinion", "selectbreakrule", "selectsubscorerule", "save", "submit", "submitandnext",
                "cancelrescan", "curdecisionitem", "attachment", "decisionrejection"});
            view.setEnable(false, new String[] {"pendingopinion", "pendingopinions"});
            view.setVisible(true, new String[] {"pendingopinion", "cancelpending", "pendingopinions"});
            assistView.setEnable(false, new String[] {"checkpointpanelap"});
        } else if ("1".equals(operation)) {
            // 通过
            model.setValue("opinion", getPageCache().get("apprevalmessage_success")); // 初始化设置为默认通过文案
            view.setVisible(false,
                new String[] {"decisionitem", "withdrawal", "pendingopinion", "pendingopinions", "rescanopinion",
                    "cancelpending", "cancelrescan", "curdecisionitem", "decisionrejection"});
            view.setVisible(true,
                new String[] {"opinion", "innermsg", "save", "submit", "submitandnext", "operation", "attachment"});
            assistView.setEnable(Boolean.TRUE, new String[] {"checkpointpanelap"});
            String approvePageMode = getPageCache().get("curMode");
            // In tab mode the confirmed strip appears unless getIsHideCheckPoint says there are no
            // check points to show.
            if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) {
                boolean isHide = getIsHideCheckPoint();
                if (!isHide) {
                    view.setVisible(true, new String[] {"flex_confirmed"});
                }
            }

            view.setEnable(true, new String[] {"rescanopinion", "pendingopinion", "pendingopinions"});

            // 设置细则和关联折扣细则规则visiable
            setSubScoreRuleVisiable(view);

            FormShowParameter showParam = this.getView().getFormShowParameter();
            String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
            boolean isQualityTask = "task_quality_docheck".equals(showParam.getFormId())
                || "task_quality_dorectify".equals(showParam.getFormId())
                || "task_quality_doreview".equals(showParam.getFormId());
            // The rule picker stays visible only for quality task forms or completed my-task
            // entries, and never for inquiry bills.
            boolean isCompletMyTask =
                (StringUtils.isNotEmpty(poolType_Mytask) && "2".equals(poolType_Mytask)) ? true : false;
            if (!isQualityTask && !isCompletMyTask || this.isDhcInquirybill()) {
                // 非质量任务且非已完成的我的任务，或为询价单时，不显示选择规则
                view.setVisible(false, new String[] {"selectbreakrule"});
            }

            // 审批意见自动更新
            setDefaultOpinion(true);
        } else if ("2".equals(operation)) {
            // 不通过
            model.setValue("opinion", getPageCache().get("apprevalmessage_fail"));
            view.setVisible(false, new String[] {"pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule",
                "selectsubscorerule", "cancelpending", "cancelrescan"});
            view.setVisible(true,
                new String[] {"opinion", "decisionitem", "withdrawal", "innermsg", "save", "submit", "submitandnext",
                    "attachment"});
            assistView.setEnable(Boolean.TRUE, new String[] {"checkpointpanelap"});
            // 审批意见自动更新
            setDefaultOpinion(false);

            //判断决定项是否必填
            String taskId = getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
            String decisionItem = model.getValue("decisionitem").toString();
            boolean con1 = StringUtils.equals("2", decisionItem) || StringUtils.equals("4", decisionItem);//不合理或完全不合理
            // In the completed pool the decision item is shown only if one was saved; elsewhere
            // decision 2 or 4 shows it when reject decision items are linked, querying them here
            // when the caller passed none.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isShowDecisionItem = con1 && model.getValue("curdecisionitem") != null;
            } else if (con1) {
                //不通过 并且  决定项设置 不合理 或者 完全不合理
                if (CollectionUtils.isEmpty(relationIds)) {
                    relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass",
                        Collections.singletonList(Long.parseLong(taskId)));
                }
                isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);//有影响的审批维度 则 必填
            }
            //是否显示决定项
            getView().setVisible(isShowDecisionItem, "curdecisionitem");
            getView().setVisible(false, "decisionrejection");
            // The rejection node field follows whether a decision item value exists, independently
            // of whether the decision item field is shown.
            if (model.getValue("curdecisionitem") != null) {
                getView().setVisible(true, "decisionrejection");
            }

            //切换审批状态时，存入决定项判断缓存，用于校验决策项是否必填
            getPageCache().put("isMustInput", isShowDecisionItem ? "0" : "1");
            if (isShowDecisionItem) {
                FieldEdit edit = getControl("curdecisionitem");
                edit.setMustInput(true);
            }
        } else if ("3".equals(operation)) {
            // 待定
            view.setVisible(false, new String[] {"opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion",
                "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan", "curdecisionitem",
                "decisionrejection"});
            view.setVisible(true,
                new String[] {"pendingopinion", "pendingopinions", "save", "submit", "submitandnext", "attac",
                    "attachment"});
        } else if ("4".equals(operation)) {
            // 再次查验
            view.setVisible(false, new String[] {"opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion",
                "pendingopinions", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan",
                "curdecisionitem", "attachment", "decisionrejection"});
            view.setVisible(true, new String[] {"rescanopinion", "save", "submit", "submitandnext"});
        }
        // Pages opened outside my tasks, or showing a completed task, lose the button group and
        // the operation controls.
        if (!isFromMytask || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            // 非我的任务进入或已完成任务池时，隐藏按钮组并禁用操作区
            view.setVisible(false, new String[] {"buttongroup", "attachment"});
            view.setEnable(false, new String[] {"operation", "flexpanelap20", "nexttask"});
        }
        // 刷新辅助视图
        getView().sendFormAction(assistView);
    }

    /**
     * Shows the penalty rule picker when credit control is on or unknown and the bill type has
     * defect-pass penalty rules; credit control that is explicitly off hides it.
     */
    private void setSubScoreRuleVisiable(IFormView view) {
        boolean isHisTask = isHisTask();
        long taskId = getCacheTaskIDLong();
        Boolean openCreditControl;
        if (isHisTask) {
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(taskId);
        } else {
            DynamicObject taskInfo = TaskCreditHelper.getTaskInfo(taskId);
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskInfo);
        }
        if (openCreditControl != null && !openCreditControl) {
            // 未开启信用控制时，不显示选择细则按钮
            view.setVisible(false, new String[] {"selectsubscorerule"});
        } else {
            // 任务对应单据类型是否需要指定关联折扣细则规则
            boolean relatedSubScoreRule = billRelatedSubScoreRule();
            view.setVisible(relatedSubScoreRule, new String[] {"selectsubscorerule"});
        }
    }

    /**
     * Sets the operation from the task state or the saved approveop: a passed or not-passed state
     * forces 1 or 2, a saved operation 1 to 4 is used next, and otherwise rescan and pause states
     * hide the operation picker.
     */
    private void setOpVisible(String operation, String state, String pooltype, IFormView view, IDataModel model) {
        // 是否显示审批结果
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
            view.setVisible(false, new String[] {"operation"});
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(false, new String[] {"operation"});
        }
    }

    /**
     * 设置单据工具栏按钮及传阅按钮的显示
     *
     * @param billTypeId 单据类型ID
     * @param tasktypeid 任务类型ID
     */
    private void setBillToolbar(Long billTypeId, Long tasktypeid) {
        // 获取工具栏上控制项
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil
            .getNeedShowButtonAps(billTypeId.longValue(), tasktypeid.longValue());

        // 隐藏不需要的按钮
        int needShowButtonSize = needShowButtonAps.size();
        // The form has ten bill button slots; for three configured buttons, billbar4 to billbar10
        // are hidden.
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            this.getView().setVisible(false, new String[] {"billbar" + i});
        }

        // 根据单据类型判断是否允许查看影像
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        if (!displayImage) {
            // 隐藏查看影像按钮
            this.getView().setVisible(false, new String[] {"bar_image"});
        }

        // 赋按钮名称值
        int index = 1;
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
            String key = entry.getKey();
            // Inquiry bills hide add-knowledge on history tasks and view-knowledge on live tasks,
            // and disable add-knowledge for admin entries; a hidden button still uses up its slot.
            if (isDhcInquirybill()) {
                if (this.isHisTask()) {
                    if ("addknowledge".equals(key)) {// 隐藏新增知识
                        this.getView().setVisible(false, new String[] {"billbar" + index});
                        ++index;
                        continue;
                    }
                } else {
                    if ("viewknowledge".equals(key)) {// 隐藏查看知识
                        this.getView().setVisible(false, new String[] {"billbar" + index});
                        ++index;
                        continue;
                    } else {
                        if (this.isFromAdmin() && "addknowledge".equals(key)) {// 新增知识
                            this.getView().setEnable(false, new String[] {"billbar" + index});
                        }
                    }
                }
            }

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            Map<String, Object> value = entry.getValue();
            Map<String, Object> btnInfoMap = BillAttributeControlUtil.getBtnInfoMap(billNumber);
            String ctrlApNumber = value.get("ctrlapnumber").toString();
            String ctrlApName = "";
            // A caption from the bill's own button info wins over the configured one.
            Map<String, String> infoMap = (Map<String, String>) btnInfoMap.get(ctrlApNumber);
            if (!CollectionUtils.isEmpty(infoMap)) {
                ctrlApName = infoMap.get("ctrlapname");
            }
            if (StringUtils.isBlank(ctrlApName)) {
                ctrlApName = value.get("ctrlapname").toString();
            }
            // Only the last dot segment of the caption is shown, and the first segment of the
            // control number names the toolbar, so "main.submit" with caption "Toolbar.Submit"
            // shows "Submit" on toolbar main.
            String[] ctrlapnames = ctrlApName.split("\\.");
            String[] ctrlapnumbers = ctrlApNumber.split("\\.");
            HashMap<String, Object> map = new HashMap<>();
            IPageCache pageCache = this.getPageCache();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);
            // These three entries are what doBillOpetator reads when the slot is clicked.
            pageCache.put("billbar" + index + "_key", key);
            pageCache.put("billbar" + index + "_number",
                value.get("opkey") == null ? "" : value.get("opkey").toString());
            pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            ++index;
            // Configurations with more than ten buttons are cut off after the tenth slot.
            if (index > 10) {
                break;
            }
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(this.getPageCache().get("taskid")));
        DynamicObject task;
        String entityName = null;
        if (isHisTask()) {
            task = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[] {qFilter});
            entityName = "task_taskhistory";
        } else {
            task = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[] {qFilter});
            entityName = "task_task";
        }
        // 根据任务查询流程任务
        if (StringUtils.isEmpty((String) task.get("assignid"))) {
            this.getView().setVisible(false, new String[] {"btncirculation"});
            return;
        }
        Long assignId = Long.valueOf((String) task.get("assignid"));
        // Cached for showCirculationPage and showCirculateLog.
        getPageCache().put("assignId", assignId.toString());
        TaskInfo tasks = WorkflowServiceHelper.findTaskById(assignId);
        if (tasks != null && StringUtils.isNotBlank(tasks.getControl())) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(tasks.getControl(),
                Map.class);
            String circulate = (String) map.get("circulate");
            // A missing or non-true circulate flag in the task's control JSON hides the button; a
            // task with no control text leaves it visible.
            boolean parseBoolean = Boolean.parseBoolean(circulate);
            if (!parseBoolean) {
                // 隐藏传阅按钮
                this.getView().setVisible(false, new String[] {"btncirculation"});
            }
        }
        // Archived tasks whose workflow task is gone read the control text from the workflow
        // history table instead.
        if (tasks == null && entityName.equals("task_taskhistory")) {
            // 根据历史id在wf_hitaskinst中查找 control字段
            DynamicObject[] load = BusinessDataServiceHelper.load("wf_hitaskinst", "control",
                new QFilter[] {new QFilter("id", "=", assignId)});
            String control = null;
            for (DynamicObject dy : load) {
                control = (String) dy.get("control");
            }
            if (!StringUtils.isEmpty(control)) {
                String circulate = "false";
                // 通过正则表达式匹配circulate控件
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(control);
                if (matcher.find()) {
                    circulate = matcher.group(1);
                }
                if (circulate.equals("false")) {
                    this.getView().setVisible(false, new String[] {"btncirculation"});
                }
            } else {
                this.getView().setVisible(false, new String[] {"btncirculation"});
            }
        }
    }

    /**
     * 根据单据类型进行配置框架的隐藏和显示
     */
    private void setEmbedViewVisible() {
        // The iframe is only needed for embedded bills.
        if (!isEmbedBill()) {
            getView().setVisible(false, new String[] {"iframeap"});
        }
    }

    /**
     * 打开单据
     *
     * @param billID billid
     * @param bindform 元数据id
     * @param taskid 任务id
     * @param bizdata 业务数据包
     */
    private boolean openBillView(String billID, String bindform, Long taskid, String bizdata, String state,
        String pooltype, String pooltype_mytask, boolean isembed, String billNumber, boolean disableBillType) {
        // Embedded bills always report success here; sub-form bills can fail when the bill is
        // missing.
        if (isembed) {
            openEmbedView(billID);
            return true;
        } else {
            return openNextBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, billNumber,
                disableBillType);
        }
    }

    private void openEmbedView(String billID) {
        // "false" counts as loaded for click and itemClick, so embedded pages accept actions at
        // once.
        getPageCache().put("SSC_FORM_ISLOAD", "false");
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        String extUrl = getExtUrl(billID, taskID, isHis);
        IFrame frame = (IFrame) this.getControl("iframeap");
        frame.setSrc(extUrl);
    }

    /**
     * 根据taskID + 是否是历史 获取嵌入式单据所需要的URL地址
     * 
     * @param billID
     * @param taskID
     * @param isHis
     * @return
     */
    private String getExtUrl(String billID, String taskID, boolean isHis) {
        // The ERP facade builds the embedded URL from the bill id, the task id and whether the
        // task is archived.
        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl billID : " + billID
            + "; taskID: " + taskID + "; isHis:" + isHis);
        String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }

    /**
     * Loads the ext-param row for the cached task from the live or history table.
     */
    private DynamicObject getExtparam() {
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

    /**
     * 根据 taskID + 是否是历史查询出ext_param对象
     * 
     * @param taskID
     * @param isHis
     * @return
     */
    public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
        // Returns the first ext-param row for the task, or null when there is none.
        String extParamEntityName = "task_ext_param";
        if (isHis) {
            extParamEntityName = "taskhis_ext_param";
        }
        QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
        DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName,
            "extparam_tag,isstoredindb", new QFilter[] {extParamFilter});
        if (extParamArrays.length < 1) {
            return null;
        }
        return extParamArrays[0];
    }

    private boolean openNextBillView(String billID, String bindform, Long taskid, String bizdata, String state,
        String pooltype, String pooltype_mytask, String billNumber, boolean disableBillType) {
        // A blank bill id means the bill cannot be opened, so an error naming the bill number is
        // shown and false is returned.
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
                    "ssc-task-formplugin", new Object[] {billNumber}));
            return false;
        }
        // KDCC bills must exist in their own table before the form tries to open them.
        if ("KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum())) {
            // KDCC判断单据是否存在数据库，只有存在才往下走，不然就提示并且不能跳转到错误的单据
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(billID));
            boolean exists = QueryServiceHelper.exists(getPageCache().get("metadatatType"),
                new QFilter[] {idFilter});
            if (!exists) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。", "MytaskListPlugin_59",
                        "ssc-task-formplugin", new Object[] {billNumber}));
                return false;
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        // Business data is passed in memory only when it is not already stored in the database.
        if ((bizdata != null) && (!isExtBillStoreInDB(taskid))) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Without a my-task pool the bill opens read-only; from my tasks it opens editable with
        // submit status.
        if (pooltype_mytask == null) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setBillStatus(BillOperationStatus.SUBMIT);
        }
        parameter.setCustomParam("taskID", taskid.toString());
        parameter.setCustomParam("billID", billID);
        parameter.setCustomParam("sscId", getPageCache().get("sscid"));
        parameter.setCustomParam("pooltype", pooltype);
        parameter.setCustomParam("pooltype-mytask", pooltype_mytask);

        // 忽略授权
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parameter.setCustomParam("disableBillType", disableBillType);

        // 是否已加锁
        boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            // 用于进单据页面后取消领取和审核两按钮的控制
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
        } else {
            parameter.setCustomParam("Trip_card_hiding_and_modification_settings", "ssc");
            // Unlocked bills receive the list of fields the configuration lets the approver
            // change.
            List<String> filedList = getModifiableFields(taskid.toString(), pooltype);
            parameter.setCustomParam("ModifiableFields", filedList);
        }

        parameter.setHasRight(true);
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        // 添加审批页面相关插件（比如审批按钮控制等）
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");
        // 添加保存校验插件
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");

        // Set before showing the sub form; click and itemClick refuse actions while the flag holds
        // "true".
        getPageCache().put("SSC_FORM_ISLOAD", "true");
        this.getView().showForm(parameter);
        // Every sub view lookup in this class goes through this cached page id.
        getPageCache().put("pageID", parameter.getPageId());
        return true;
    }

    /**
     * 功能描述：获取单据的可修改字段列表
     *
     * @param taskID    任务单号id
     * @param poolType 池子类型
     * @return 可修改字段列表
     */
    private List<String> getModifiableFields(String taskID, String poolType) {
        // Resolves editable fields in three queries: task to bill type and task type, then to the
        // configuration child id, then to the child's JSON; a missing link at any step returns an
        // empty list.
        List<String> fieldList = new ArrayList<>(16);
        String algoKey = TaskApproveFormPlugin.class + ".getBillAttConfig_";
        // 源表
        String entityName = poolType.equals(TaskPoolTypeEnum.COMPLETE.getValue()) ? "task_taskhistory" : "task_task";
        // 1. 获取 billtype、tasktypeid
        DataSet taskSet;
        Long billType = 0L, taskTypeId = 0L;
        QFilter taskIdFilter = new QFilter("id", "=", Long.valueOf(taskID));
        QFilter poolTypeFilter = new QFilter("pooltype", "=", poolType);
        taskSet = QueryServiceHelper.queryDataSet(algoKey + 1, entityName, "id,billtype,tasktypeid",
                new QFilter[]{taskIdFilter, poolTypeFilter}, null, 1);
        try {
            for (Row row : taskSet) {
                billType = row.getLong("billtype");
                taskTypeId = row.getLong("tasktypeid");
            }
        } finally {
            if (taskSet != null) {
                taskSet.close();
            }
        }
        if (billType == 0L || taskTypeId == 0L) {
            log.error(String.format("异常：taskID=%s, poolType=%s, billType=%s, taskTypeId=%s", taskID, poolType, billType, taskTypeId));
            return fieldList; // 返回空的字段列表
        }
        // 2. 根据billtype、tasktypeid获取childpkid
        Long childPkId = 0L;
        QFilter billIdFil = new QFilter("id", "=", billType);
        QFilter taskTypeIdFil = new QFilter("entryentity.tasktype", "=", taskTypeId);
        DataSet taskBillSet = QueryServiceHelper.queryDataSet(algoKey + 2, "task_taskbill",
                "id,entryentity.childpkid childpkid", new QFilter[]{billIdFil, taskTypeIdFil}, null, 1);
        try {
            for (Row row : taskBillSet) {
                childPkId = row.getLong("childpkid");
            }
        } finally {
            if (taskBillSet != null) {
                taskBillSet.close();
            }
        }
        if (childPkId == 0L) {
            log.error(String.format("异常：taskID=%s, poolType=%s, billType=%s, taskTypeId=%s, childpkid=%s",
                    taskID, poolType, billType, taskTypeId, childPkId));
            return fieldList; // 返回空的字段列表
        }
        // 3. 根据childid获取billattri，得到单据的可修改字段
        String billAttriConfJson = "";
        QFilter childIdFil = new QFilter("id", "=", childPkId);
        DataSet childBillSet = QueryServiceHelper.queryDataSet(algoKey + 3, "task_taskbill_child",
                "billattriconfigjson_tag", new QFilter[]{childIdFil}, null, 1);
        try {
            for (Row row : childBillSet) {
                billAttriConfJson = row.getString("billattriconfigjson_tag");
            }
        } finally {
            if (childBillSet != null) {
                childBillSet.close();
            }
        }
        if (kd.bos.util.StringUtils.isEmpty(billAttriConfJson)) {
            log.info(String.format("未配置单据修改权限billAttriConf=%s,billAttriconfJson=%s", taskID, poolType));
            return fieldList;
        }
        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttriConfJson, Map.class);

        // Keeps only entries whose modify flag is true, so [{ctrlapnumber: amount, modify: true},
        // {ctrlapnumber: remark, modify: false}] gives [amount].
        selectedValue = selectedValue.stream().filter(stringObjectMap -> {
            return (Boolean) stringObjectMap.get("modify");
        }).collect(Collectors.toList());

        for (Map<String, Object> ctrlApInfo : selectedValue) {
            fieldList.add(ctrlApInfo.get("ctrlapnumber").toString());
        }

        return fieldList;
    }

    /**
     * 上传的影像是否存储到中间表
     */
    private boolean isExtBillStoreInDB(Long taskid) {
        // KDCC bills never store business data in the intermediate table, and a missing ext-param
        // row means false too.
        if (getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
            return false;
        }
        DynamicObject extParam = getExtparam();
        if (extParam == null) {
            return false;
        }
        return extParam.getBoolean("isstoredindb");
    }

    /**
     * 功能描述： 根据任务单状态设置审批按钮的可见性
     *
     * @param formShowParameter 任务单
     * @param state 任务单状态
     * @param pooltype 池子类型
     */
    private void setAuditButtonVisble(FormShowParameter formShowParameter, String state, String pooltype) {

        // Sets up the audit buttons from the entry point and task state, then decides whether
        // decision item 3 is offered.
        Object valueoffrom = formShowParameter.getCustomParam("from");

        Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
        Object billTypeId = formShowParameter.getCustomParam("billtypeid");
        // 只有管理员才能看到修改单据按钮
        if (!"admin".equals(valueoffrom) ||
                !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fixdata"});
        }
        // Any from parameter hides voucher generation.
        if (valueoffrom != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"genvoucher"});
        }
        // 任务状态处于审批通过和审批未通过的任务单只能查看，无法审批
        boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            this.getView()
                    .setEnable(Boolean.FALSE,
                            new String[]{"nexttask", "bar_pass", "bd_nopass", "bar_repulse", "bar_rescan",
                                    "bar_cancelrescan", "bar_pending", "bar_cancelpause", "opinion", "innermsg", "save",
                                    "genvoucher", "bar_return", "bar_returnboth"});
        }

        String taskid = formShowParameter.getCustomParam("taskid") + "";
        QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[]{qFilter});
        // Archived tasks are not in the live table, so the decision item list keeps its metadata
        // defaults.
        if (dynamicObject == null) {// 没有单据，不需要设置按钮显示
            return;
        }
        Object source = dynamicObject.get("source");
        Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2")); // 这些来源不查询决策项
        boolean processRet = true;// 是否查询决策项
        // Sources "1" and "2" never allow a return to shared service; source "5" allows it only
        // when the task bill child's taskoriginal is missing or "2".
        if (null != source && notParSet.contains(source.toString())) {
            processRet = false;
        } else if (null != source && StringUtils.equals(source.toString(), "5")) {
            String entityName = "task_taskbill";
            String selectFields = "id,entryentity.childpkid as childpkid";
            QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
            QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
            DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields,
                    new QFilter[]{billTypeFilter, taskTypeFilter});
            // A missing bill configuration or child row leaves the decision item list unchanged.
            if (dynObjCol == null) {
                return;
            }
            Long childpkid = dynObjCol.getLong("childpkid");
            QFilter filter = new QFilter("id", "=", childpkid);
            DynamicObject dyo = QueryServiceHelper.queryOne("task_taskbill_child", "taskoriginal", new QFilter[]{filter});
            if (dyo == null) {
                return;
            }
            Object taskoriginal = dyo.get("taskoriginal");
            if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
                processRet = false;
            }
        }
        setDecisionItem(processRet);
    }

    /**
     * 功能描述：根据操作类型带出默认的审批意见和内部消息
     * @param formShowParameter 表单显示参数
     */
    private void setApprovalHandleMsg(FormShowParameter formShowParameter) {
        // Fills in the opinion and inner message from the show parameters, falling back to the
        // task's default approve or reject opinion, and caches the opinion under the current
        // operation.
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        String operation = (String) this.getModel().getValue("operationgroupfield");
        if (StringUtils.isBlank(apprevalmessage)) {
            String taskId = getPageCache().get("taskid");
            if ("1".equals(operation)) {
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), true);
            }else if("2".equals(operation)){
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), false);
            }
        }
        String innermsg = (String) formShowParameter.getCustomParam("innermsg");
        IDataModel dataModel = this.getModel();
        // 设置审批后的内部消息、审批意见 到单据上
        dataModel.setValue("opinion", apprevalmessage);
        dataModel.setValue("innermsg",innermsg);

        // 设置到缓存中
        if("1".equals(operation)){
            getPageCache().put("apprevalmessage_success", apprevalmessage);
        }else if("2".equals(operation)){
            getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
    }

    /**
     * 是否是历史任务
     * @return true-历史任务/false-待办任务
     */
    private boolean isHisTask() {
        // A positive sourcetaskid marks a page opened on an archived task.
        Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");
        return sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0;
    }

    /**
     * 获取绑定的单据编号
     * @return 单据编号
     */
    private String getBindBillById() {
        // Set only after getErpNumberAndCacheBindNum has run; before that it is null.
        return getPageCache().get("bindbillNumber");
    }


    /**
     * 功能描述：任务单状态为审批通过或审批未通过时锁定审批操作
     * @param state
     * @param pooltype
     * @return
     */
    private boolean isOperLocked(String state, String pooltype) {
        // Only the passed and not-passed states lock the operations; the pool is not consulted.
        boolean isLock = false;
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            isLock = true;
        }
        return isLock;
    }

    /**
     * 查看影像，区分嵌入模式与非嵌入模式
     */
    private void viewphoto() {
        // Embedded and sub-form bills open images the same way.
        if (isEmbedBill()) {
            embedViewPhoto();
        } else {
            notembedViewPhoto();
        }
    }

    /**
     * 功能描述：嵌入模式的查看单据附件
     */
    private void embedViewPhoto() {
        viewPhotoBase();
    }

    /**
     * 功能描述：不嵌入模式下，查看联查单据附件
     */
    private void notembedViewPhoto() {
        // 查看联查单据附件
        viewPhotoBase();
    }

    /**
     * 影像查看的方法体
     */
    private void viewPhotoBase() {
        // 根据来源、任务状态和池子类型决定影像是否可编辑
        String imageNumber = getPageCache().get("imageNumber");
        String billId = getPageCache().get("billID");
        String billtype = getPageCache().get("metadatatType");
        Object valueoffrom = getView().getFormShowParameter().getCustomParam("from");
        String state = getPageCache().get("state");
        String pooltype = getPageCache().get("pooltype");
        String pooltype_mytask = getPageCache().get("pooltype-mytask");// 我的任务池类型
        // The my-task pool stands in when no pool was cached.
        if (pooltype == null) {
            pooltype = pooltype_mytask;
        }
        String isEdit;
        // Images are editable only when the form has no from parameter, the state is "1" or "7"
        // and the pool is "1"; for example state "7" from my-task pool "1" is editable.
        if (valueoffrom != null) {
            isEdit = "0";
        } else if (state != null && pooltype != null
                && (state.equals("1")
                || state.equals("7"))
                && pooltype.equals("1")) {
            isEdit = "1";
        } else {
            isEdit = "0";
        }

        SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, this.getView(), isEdit);
    }

    public void entryRowDoubleClick(RowClickEvent arg0) {
    }

    /**
     * @see AbstractFormPlugin#closedCallBack(ClosedCallBackEvent)
     *
     * @param closedCallBackEvent {@link ClosedCallBackEvent}
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The chosen templates are merged into the opinion and cached for the current operation,
        // as typed opinions are.
        if ("chooseOpinion".equals(closedCallBackEvent.getActionId())) {
            Object rtnData = closedCallBackEvent.getReturnData();
            if (rtnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;
                String opinion = getOpinions(rtnCollection);
                this.getModel().setValue("opinion",opinion);

                // 根据操作类型将审批意见保存到pageCache
                String operation = (String) this.getModel().getValue("operationgroupfield");
                if("1".equals(operation)){
                    getPageCache().put("apprevalmessage_success", opinion);
                }else if("2".equals(operation)){
                    getPageCache().put("apprevalmessage_fail", opinion);
                }

            }
        } else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            Object returnData = closedCallBackEvent.getReturnData();
            WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();
            List<Long> withdrawalids;
            String withdrawal;
            // The withdrawal list returns a row collection, while another caller can return a map
            // with withdrawalids; both become display text plus a cached JSON id list.
            if(returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection)returnData;
                withdrawalids =
                        withdrawalidList.stream().map(value -> (Long) value.getPrimaryKeyValue())
                                .collect(Collectors.toList());
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            }else{
                Map<String,Object> ret = (Map<String,Object>)returnData;
                withdrawalids = (List<Long>)ret.get("withdrawalids");
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            }

            this.getModel().setValue("withdrawal", withdrawal);
            getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
        } else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            // The rescan dialog always returns a map with rescanids; the ids are cached under the
            // rescanopinion key.
            Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Long> rescanids = (List<Long>)ret.get("rescanids");
            RescanSelectorUtil rescanSelectorUtil= new RescanSelectorUtil();
            String rescan = rescanSelectorUtil.transformRescan(rescanids);
            this.getModel().setValue("rescanopinion", rescan);
            getPageCache().put("rescanopinion",SerializationUtils.toJsonString(rescanids));
        } else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            // The rejection node dialog returns JSON with the node item id, which is cached for
            // submits, and a display name for the field.
            String jsonString = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(jsonString)) {
                Map returnDataMap = JSON.parseObject(jsonString, Map.class);
                String nodeItemId = (String) returnDataMap.get("nodeItemId");
                String nodeShowName = (String) returnDataMap.get("nodeShowName");
                getPageCache().put("nodeItemId", nodeItemId);
                this.getModel().setValue("decisionrejection", nodeShowName);
            }
        } else if ("showCirculationPage".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Reports the number of contacts returned by the circulation dialog.
            if(returnData!=null) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin"), returnData));
            }
        }
    }

    /**
     * 功能描述：根据传入的值获取多个审批意见
     * @param rtnCollection
     * @return
     */
    private String getOpinions(ListSelectedRowCollection rtnCollection) {
        // Joins the chosen templates' texts: several become numbered lines such as "1. a" and "2.
        // b" separated by newlines, one is used as it is, and none gives an empty string.
        StringBuilder opinionBuilder = new StringBuilder();
        List<Long> pkidList = new ArrayList<>(rtnCollection.size());
        Object pkValue;
        // Only Long keys are queried; other key types are skipped.
        for (ListSelectedRow row : rtnCollection) {
            pkValue = row.getPrimaryKeyValue();
            if (pkValue instanceof Long) {
                pkidList.add((Long) pkValue);
            }
        }
        QFilter qFilters[] = new QFilter[1];
        qFilters[0] = new QFilter("id","in",pkidList);
        String selectField = "opinions";
        DynamicObjectCollection opinionCollection =  QueryServiceHelper.query("task_appropinions",selectField,qFilters);
        int opSize = opinionCollection.size();
        if (opSize > 1) {
            int i = 1;
            for (DynamicObject dyo : opinionCollection) {
                Object opinionTmp = dyo.get("opinions");
                if (opinionTmp instanceof String) {
                    opinionBuilder.append(i).append(". ");
                    opinionBuilder.append((String) opinionTmp);
                    if (i < opSize) {
                        opinionBuilder.append('\n');
                    }
                    i++;
                }
            }
        } else if (opSize == 1) {
            Object opinionTmp = opinionCollection.get(0).get("opinions");
            if (opinionTmp instanceof String) {
                opinionBuilder.append((String) opinionTmp);
            }
        }
        return opinionBuilder.toString();
    }

    /**
     * 功能描述：嵌入单情况下，不通过的处理，目的是设置withdrawalunpass和对应的withdrawalunpassentry
     *
     */
    public void embedBillNoPassHandle(List<Long> withdrawalids) {
        // 1、保存不合格原因
        saveUnpassReason(withdrawalids);
        // Reasons are saved before the reject message is posted to the embedded page.
        embedBillNoPass();
    }



    /**
     * 功能描述：下一任务单的审批不通过处理
     */
    public void nextBillNoPassHandle(long decisionItemId, List<Long> withdrawalids) {
        // Caches the decision item id for auditHandle, saves the reasons, then rejects using the
        // bill data loaded from the sub page.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(decisionItemId));
        saveUnpassReason(withdrawalids);
        DynamicObject billData = getSubViewBilldata();
        auditHandle("bd_nopass", billData);
    }

    /**
     * 功能描述：保存不合格原因
     *
     */
    private void saveUnpassReason(List<Long> pkList) {
        // Replaces the task's stored reasons: old ones are deleted first, so a repeated submit
        // does not duplicate them.
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        long taskid = Long.parseLong(getPageCache().get("taskid"));
        //删除已经存在的
        utils.deleteTaskWithdrawalUnpassById(taskid);
        // 保存退回原因
        utils.saveTaskWithdrawalUnpass(pkList, taskid);
        // 关联不合格原因
        utils.saveTaskUnpass(pkList, taskid);
    }


    /**
     * 功能描述：更新任务状态
     *
     * @param opinion   审批意见
     * @param msg       内部消息
     * @param operation 操作
     */
    private void updateTaskMsg(String opinion, String msg, String operation) {
        // 更新当前任务的状态、内部消息和审批意见
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        // Operation "5" moves the live task to rescan and any other value to awaiting audit; the
        // opinion and inner message are overwritten in both cases.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
                "id,state,apprevalmessage,innerMsg");
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        obj.set("innerMsg", msg);
        obj.set("apprevalmessage", opinion);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 功能描述：新增任务单状态变更记录
     *
     * @param rescanmsg
     * @param innermsg
     * @param operation
     */
    private void insertStateChange(String rescanmsg, String innermsg, String operation) {
        // Writes a state change row for the cached task.
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
        insertStateChangeFUT(rescanmsg, innermsg, operation, taskid);

    }
    /**
     * Records who changed the task and when, with the bill and task types copied from the live
     * task; old and new states are filled only for operation "5" (to rescan) and "20" (back to
     * awaiting audit).
     */
    public void insertStateChangeFUT(String rescanmsg, String innermsg, String operation, Long taskid) {
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        long billtypeid = curTask.getLong("billtype");
        long tasktypeid = curTask.getLong("tasktypeid");

        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        long operatorid = Long.parseLong(RequestContext.get().getUserId());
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

        // 根据operation完善"oldjobstate"与"newjobstate"
        if ("5".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        orm.insert(stateChangeobj);
    }

    // 自定义事件回调
    public void customEvent(CustomEventArgs e) {
        // Events from the two attachment controls are ignored.
        List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (String key : keys) {
            if(key.equalsIgnoreCase(e.getKey())){
                return;
            }
        }
        try {
            // An argument that is not recognized as an e-mail address is parsed as JSON, and its
            // content value picks the action.
            if (!StringUtils.isEmail(e.getEventArgs())) {
                Map<String, Object> extParamMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
                String operKey = extParamMap.get("content") == null ? null : extParamMap.get("content").toString();
                // These audits run without bill data, because the bill lives in the embedded page.
                if ("kdcc-audit".equalsIgnoreCase(operKey)) {
                    embedBillAuditSscHandle();
                } else if ("kdcc-nopass".equalsIgnoreCase(operKey)) {
                    embedBillNoPassHandle();
                } else if ("kdcc-repulse".equalsIgnoreCase(operKey)) {
                    embedBillNoPassHandle();
                }
            }
        } catch (Exception ex) {
            log.error("kd.ssc.task.formplugin.TaskApproveFormPlugin.customEvent",ex);
        }
    }

	private void embedBillNoPassHandle() {
		// Rejects without bill data, as used for embedded bill events.
		auditHandle("bd_nopass", null);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent m) {
		super.confirmCallBack(m);
		String callBackId=m.getCallBackId();
		MessageBoxResult callBackRes=m.getResult();
		// The pass reminder audits only after Yes.
		if("passReminder".equals(callBackId)){
			if(callBackRes == MessageBoxResult.Yes){
				if(this.isEmbedBill()){
					embedBillAudit();
				}else{
					nextBillAudit();
				}
			}
		}else if("submited".equals(callBackId)){ //提交
			if(this.isEmbedBill()){  //嵌套单据审核
				auditPass0();
			}else{//非嵌套单据审核
				String  submitIsNext = this.getPageCache().get("submitIsNext");
				boolean isNext = Boolean.parseBoolean(submitIsNext);
				this.taskApproveSubmit(isNext);
			}
		}else if ("callBackId_billOp".equals(callBackId)) { //预警风险
			// Yes or OK on a bill-operation warning replays the clicked action with the warning
			// ignored.
			if (callBackRes == MessageBoxResult.Yes||callBackRes == MessageBoxResult.OK)
				confirmAction4BillOpWarn();
		}else if ("nopass".equals(callBackId)) { //点击不通过按钮，用于判断决策项的不通过弹框
			String decisionitem=(String) this.getModel().getValue("decisionitem");//得到决策项
			boolean isSuccess = false;
			// Runs the same decision item switch as doSubmit.
			switch (decisionitem) {
			case "1":
				this.nopass();
				break;
			case "2":
				this.nopass();
				break;
			case "3":
			//3是不通过处理
				isSuccess = this.processRet();
				break;
			case "4":
				isSuccess = this.returnboth();
				break;
			default:
				break;
			}
			// 不通过下一条功能代码位置
			String hasDecision = getPageCache().get("hasDecision");
			//判断是否启用跳转下一工单
			boolean isNext = Boolean.parseBoolean(this.getPageCache().get("isNext"));
			// Uses the isNext cached by doSubmit and the same rules for the next-task jump.
			if (isNext && isSuccess) {
				if (getView().getPageCache().get("submitResult") == null && hasDecision == null) {
					String taskId = this.getPageCache().get("taskid");
					String poolType = this.getPageCache().get("pooltype");
					String poolTask= this.getPageCache().get("pooltype-mytask");
					String selectProperties = "id,personid,sscid,receivetime,state";
					DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task",
							selectProperties);
					if (null == curtask) {
						// 当前工单已生成历史工单时，从历史工单中查找
						QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
						curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties,
								new QFilter[] { idFilter });
					}
					String sourcePageId = this.getView().getPageCache().get("sourcePageId");
					TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, sourcePageId);
				}
			}
		}
	}

	private void embedBillAudit() {
		postEmbedBillMsg("kdcc_bill_audit");
	}

	/**
	 * Sends a message key to the embedded page with target origin "*" and this page's id as the
	 * sender.
	 */
	private void postEmbedBillMsg(String msgKey) {
		IFrame frame=(IFrame)this.getControl("iframeap");
		IFrameMessage msg=new IFrameMessage(msgKey, "*", this.getView().getPageId());
		frame.postMessage(msg);
	}

	private void embedBillNoPass() {
		postEmbedBillMsg("kdcc_bill_nopass");
	}

	private void embedBillAuditSscHandle() {
		auditHandle("bar_pass", null);
	}

	private void nextBillAudit() {
		// Unlike getSubViewBilldata, this path has no null check on the sub view.
		DynamicObject billData = this.getSubViewByPageCachePgID().getModel().getDataEntity(true);
		String formName = billData.getDataEntityType().getName();
		//问询单据需校验问题回复
		if ("dhc_inquirybill".equals(formName)) {
			String questionReply = billData.getString("questionreply");
			if (org.apache.commons.lang3.StringUtils.isBlank(questionReply)) {
				this.getView().showTipNotification(ResManager.loadKDString("问题回复不能为空。", "TaskApproveFormPlugin_0", "ssc-task-formplugin", new Object[0]));
				return;
			}
			String decisionItem = (String) this.getModel().getValue("decisionitem");
			this.getPageCache().put("decisionitem", decisionItem);
		}
		
		auditHandle("bar_pass", billData);
	}

	/**
	 * Packs the approval inputs and cached ids into a string map and lets TaskApprevalUtil perform
	 * the approval or reject.
	 */
	private void auditHandle(String key, DynamicObject billData) {
		Map<String, String> map = new HashMap<String,String>();
		boolean flag = false;
		map.put("billtypeid", this.getPageCache().get("billtypeid"));
		map.put("billTypeKey", this.getPageCache().get("metadatatType"));
		map.put("billid", this.getPageCache().get("billID"));
		map.put("taskID", this.getPageCache().get("taskid"));
		map.put("opinion",  (String) this.getModel().getValue("opinion"));
		// 退回原因
		map.put("withdrawal", (String) this.getModel().getValue("withdrawal"));
		map.put("innermsg", (String) this.getModel().getValue("innermsg"));
		map.put("isEmbed", this.isEmbedBill()+"");
		map.put("erpNumber",this.getErpNumberAndCacheBindNum() );
		map.put("personid",this.getPageCache().get("personid"));
		map.put("state",this.getView().getFormShowParameter().getCustomParam("state"));
		map.put("tasktypeid",this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
		map.put("decisionitem", this.getPageCache().get("decisionitem"));
		map.put("decisionitemid", this.getPageCache().get("ssc_decisionitem_id"));
		map.put("itemId", this.getPageCache().get("nodeItemId"));
		
		putCreditSubScoreParams(key, map);
		IFormView subView = getSubViewByPageCachePgID();
		String formId = this.getView().getFormShowParameter().getFormId();
		// The split approval form id turns on the flag passed to doApproveOperation.
		if ("task_approval_spilt1".equals(formId)) {
			flag = true;
		}
		TaskApprevalUtil.doApproveOperation(key, billData, map, this.getView(),this.getModel(),subView,flag);
	}

	/**
	 * 按操作放入扣分规则或退回原因参数
	 * @param key
	 * @param map
	 */
	private void putCreditSubScoreParams(String key, Map<String, String> map) {
		// Approval adds the chosen penalty rule ids as JSON when any exist; reject adds the cached
		// withdrawal id JSON.
		switch (key) {
		case "bar_pass":
			DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel()
			        .getValue("selectsubscorerule");
			List<Long> breaskRuleIds = new ArrayList<Long>();
			for (DynamicObject dynObj : breakRules) {
				breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
			}
			if (breaskRuleIds.size() > 0) {
				map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
			}
			break;
		case "bd_nopass":
			map.put("withdrawalids", this.getPageCache().get("withdrawal"));
			break;
		default:
			break;
		}
	}

	/**
	 * 生成历史工单并记录状态流转
	 *
	 * @param taskId
	 * @param state
	 * @return
	 */
	private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
		// Copies the live task into a new history row with the given state, computes time figures,
		// saves it and records the state change; it returns the save result.
		QFilter fiterTaskId = new QFilter("id", "=", taskId);

		String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,"
				+ "personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid," +
				"coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime"
				+ ",sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,"
				+ "flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,"
				+ "orglongnumber" + ",sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,pausewaittime";
		DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[] { fiterTaskId });

		DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
		historyTask.set("sourcetaskid", taskId);
		historyTask.set("state", state);
		historyTask.set("billnumber", taskData.get("billnumber"));
		historyTask.set("subject", taskData.get("subject"));
		historyTask.set("innermsg", this.getModel().getValue("innermsg"));
		String opinion = this.getModel().getValue("opinion").toString();
		//审批消息字段长度为2000，需截取
		historyTask.set("apprevalmessage",
				opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
		// The history row always carries decision item 3, the return-to-shared-service decision.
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
		// This second assignment overrides the withdrawal text set above, so the history keeps the
		// task's own description.
		historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
		historyTask.set("imagenumber", taskData.get("imagenumber"));
		historyTask.set("iscalculated", "0");
		historyTask.set("assignid", taskData.get("assignid"));
		historyTask.set("orglongnumber", taskData.get("orglongnumber"));
		historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));

		// 计算耗费时间、剩余时间与超期状态
		CalRemainingTime cal = new CalRemainingTime();
		// Time figures are filled only when the calculator returns an entry for this task.
		RemainingTimeInfo remainingTimeInfo = cal.calCompletedTimeNoDB(Collections.singletonList(taskId)).get(taskId);
		if(remainingTimeInfo != null){
			historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());//耗费工作日
			historyTask.set("resttime", remainingTimeInfo.getReminderTime()); //剩余时间
			historyTask.set("waittime", remainingTimeInfo.getWaitTime());//超期时间
			historyTask.set("expirestate", remainingTimeInfo.getExpireState());//是否超期
			historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());//之前首次耗费工作日
			historyTask.set("pausewaittime", remainingTimeInfo.getPauseWaitTimes());
		}
		
		DynamicObject[] hisTasks = new DynamicObject[] { historyTask };
		Object[] result = SaveServiceHelper.save(hisTasks);
		// The state change is linked only when the save returned a row.
		if (result.length > 0) {
			// 增加状态流转流
			DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
			TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"),
					((DynamicObject) result[0]).getLong("id"),
					stateChange, true);
		}
		return result;
	}

	/**
	 * 获取当前工单绑定的单据编号
	 * @return
	 */
	private String getBillNo(){
		// Returns the bound bill number through the task's bill type, or an empty string when the
		// task row is missing.
		String entityName="task_task";
        if(this.isHisTask()){
            entityName="task_taskhistory";
        }
		long taskId = this.getCacheTaskIDLong();
		QFilter idFilter = new QFilter("id", "=", taskId);
		DynamicObject taskDyo=QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number", new QFilter[]{idFilter});
		if(taskDyo!=null){
			return taskDyo.getString("billtype.bindbill.number");
		}
		return "";
	}
	
	/**
	 * 返回当前工单对应的单据是否有扣分规则关联
	 * return
	 */
	private boolean billRelatedSubScoreRule(){
		// Calls the credit service for defect-pass penalty rules of this bill; a missing bill
		// number or an empty result means false.
		String billNum = this.getBillNo();
		if(StringUtils.isEmpty(billNum)){
			return false;
		}
		@SuppressWarnings("unchecked")
		List<Long> subScoreRuleIds = (List<Long>) DispatchServiceHelper.invokeBizService("fi",
				"fircm", "ICreditService",
				"getSubScoreRuleIdsByBillNumAndType",
				new Object[] { billNum, SubScoreRuleTypeEnum.DEFECT_PASS.getValue() });
		if(subScoreRuleIds == null || subScoreRuleIds.size() == 0){
			return false;
		}
		return true;
	}

	/**
	 * 初始化视图，当单据为\"dhc_inquirybill\"，该表单的问询单据需要的功能
	 */
	private void initViewOfDhcInquirybill() {
		// Inquiry bills have a fixed layout: the question reply becomes editable, reject and
		// rescan are hidden, the opinion is hidden, cleared and optional, and the operation is
		// forced to approval.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		IFormView subView = this.getSubViewByPageCachePgID();
		//问题回复可编辑，隐藏不通过与重扫按钮
		subView.setEnable(Boolean.TRUE, new String[] { "questionreply" });
		inquiryOperationVisible();
		view.setVisible(Boolean.FALSE, new String[] { "selectsubscorerule", "opinion" });
		
		model.setValue("opinion", "");
		FieldEdit opinionEdit = (FieldEdit) this.getControl("opinion");
		opinionEdit.setMustInput(false);
		
		String operation = (String) model.getValue("operationgroupfield");
		//操作项为空、2或4时统一设为1
		if (StringUtils.isBlank(operation) || "2".equals(operation) || "4".equals(operation)) {
			model.setValue("operationgroupfield", "1");
			operation = "1";
		}
		if("1".equals(operation)){
			setDecisionItemOfDhcInquirybill();
			view.setVisible(Boolean.TRUE, new String[] { "decisionitem" });
			view.setVisible(Boolean.FALSE, new String[] { "withdrawal" });
		}
	}

	/**
	 * 查询表单：决策项只保留值为5、6的选项
	 */
	private void setDecisionItemOfDhcInquirybill() {
		// Inquiry bills offer only decision items 5 and 6, make them required and default to 5
		// when the value is anything else.
		ComboProp comboProp = (ComboProp) this.getModel().getProperty("decisionitem");
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		List<ComboItem> list = new ArrayList<ComboItem>();
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			LocaleString name = comboItem.getName();
			//只把value为5&6的值赋给list
			if(!"5".equals(value) && !"6".equals(value))
				continue;
			ComboItem citem = new ComboItem();
        	citem.setValue(value);
            citem.setCaption(name); 
            list.add(citem);
		}
		
		ComboEdit com = (ComboEdit) this.getControl("decisionitem");
		com.setComboItems(list);
		com.setMustInput(true);
		String decisionItemVal = (String) this.getModel().getValue("decisionitem");
		//判断该页面decisionitem的值是否为初始化的5/6，不是则赋默认值5
		if(StringUtils.isBlank(decisionItemVal) || (!decisionItemVal.equals("5") && !decisionItemVal.equals("6"))){
			this.getModel().setValue("decisionitem", "5");
		}
	}

	/**
	 * 判断该页面是否是问询单据表单
	 */
	private boolean isDhcInquirybill() {
		// The billnumber parameter identifies inquiry bills.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String billNumber = (String) formShowParameter.getCustomParam("billnumber");
		if("dhc_inquirybill".equals(billNumber)){
			return true;
		}
		return false;
	}
	
	/**
	 * 判断该页面是否从管理员入口打开
	 */
	private boolean isFromAdmin() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object valueoffrom = formShowParameter.getCustomParam("from");
		if("admin".equals(valueoffrom)){
			return true;
		}
		return false;
	}
	
	/**
	 * 意见为空时设置默认审批意见
	 */
	private void setDefaultOpinion(boolean isPassed) {
		// Fills in the task's default approve or reject opinion only when the field is empty.
		String taskId = this.getPageCache().get("taskid");
		String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId),isPassed);
		Object opinion = this.getModel().getValue("opinion");
		if(ObjectUtils.isEmpty(opinion)) {
			this.getModel().setValue("opinion", approvalMessage);
		}
	}

	/**
	 * 打开决策项不通过的选择回退节点弹框
	 */
	private void openDecisionRejectionDialog() {
		// Opens the rejection node picker with the task, the decision value (null when no decision
		// item is chosen) and the current node.
		String taskId = this.getPageCache().get("taskid");
		String decisionValue = getDecisionValue();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_decisionrejection");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
		para.setCustomParam("taskId", taskId);
		para.setCustomParam("decisionValue", decisionValue);
		para.setCustomParam("nodeItemId", this.getPageCache().get("nodeItemId"));
		this.getView().showForm(para);
	}

	/**
	 * 获取决策项的value值
	 * @return
	 */
	private String getDecisionValue() {
		// Reads the decision value of the chosen decision item, or null when none is chosen.
		String decisionValue = null;
		DynamicObject curDecisionItem = (DynamicObject) this.getModel().getValue("curdecisionitem");
		if (curDecisionItem != null) {
			Long decisionId = (Long) this.getModel().getValue("curdecisionitem_id");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId,
					"task_decisionitem", "id,decisionvalue");
			decisionValue = dynamicObject.getString("decisionvalue");
		}
		return decisionValue;
	}

	/**
	 * 设置不通过下一节点默认值
	 * @param taskId
	 */
	private void setDecisionRejectionDefault(String taskId) {
		// Loads the live task and defaults the rejection node to the workflow's first reject node
		// for the current decision; with no nodes, the field and cached node are cleared.
		DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
				"billid,assignid,itemid");
		String billId = taskDynObj.getString("billid");
		Long workFlowId = taskDynObj.getLong("assignid");
		
		String decisionValue = getDecisionValue();
		List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
		if (!CollectionUtils.isEmpty(rejectNodeList)) {
			WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
			initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
		} else {
			this.getModel().setValue("decisionrejection", "");
			this.getPageCache().put("nodeItemId", null);
		}
	}

	/**
	 * 回退节点下拉框数据获取，默认值获取，分2步：获取最新一次审批记录，获取审批记录拒绝失败，该回退节点默认值降级处理，从流程引擎拿取选项，将第一个作为默认值
	 * @param itemId
	 * @param billId
	 * @param wfRejectNodesModel
	 */
	private void initDecisionRejection(String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
		// Prefers the latest approval record of the bill for that node, shown as activity name,
		// hyphen and assignee; then the reject node's own name; otherwise clears both the field
		// and the cached node id.
		Map<String, ApprovalRecordItem> latestApprovalRecordMap
				= WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
		ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);
		if (approvalRecordItem != null) {
			//赋默认值:流程实例的最新一次审批记录，该审批记录关联的节点+处理人
			String decisionRejection = approvalRecordItem.getActivityName()+"-"+approvalRecordItem.getAssignee();
			this.getModel().setValue("decisionrejection", decisionRejection);
			this.getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
		} else if (wfRejectNodesModel != null && wfRejectNodesModel.getName() != null) {
			this.getModel().setValue("decisionrejection", wfRejectNodesModel.getName());
			this.getPageCache().put("nodeItemId", itemId);
		} else {
			this.getModel().setValue("decisionrejection", "");
			this.getPageCache().put("nodeItemId", null);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Tasks opened from my-task pool "1" release their mutex entry when the form closes.
		if("1".equals(this.getPageCache().get("pooltype-mytask"))) {
			MutexCacheHelper.containsMutexCache(this.getPageCache().get("taskid"));
			MutexCacheHelper.removeMutexCache(this.getPageCache().get("taskid"));
		}
	}

	/**
	 * Shows pending and rescan when unfolded and hides them when folded, showing only the label
	 * that switches to the other state; rescan also stays hidden when the bill type shows no
	 * images, and inquiry bills hide reject and rescan.
	 */
	private void unfoldOperation(boolean unfold) {
		this.getView().setVisible(unfold, new String[] {"op_pending", "op_rescan"});
		this.getView().setVisible(unfold, new String[] {"foldapproveop"});
		this.getView().setVisible(!unfold, new String[] {"unfoldapproveop"});
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
		if(!displayImage){
			this.getView().setVisible(Boolean.FALSE, new String[] {"op_rescan"});
		}
		//问询单据隐藏不通过与重扫按钮
		if(isDhcInquirybill()){
			inquiryOperationVisible();
		}
	}

	/**
	 * 如果是查询表单，隐藏不通过与重扫按钮
	 */
	private void inquiryOperationVisible() {
		this.getView().setVisible(Boolean.FALSE, new String[] {"op_nopass", "op_rescan"});
	}

    /**
     * After a successful approval or reject, saves check points, sets the credit workflow variable
     * under the matching operation key, and applies credit scoring with the task's history row.
     */
    private void afterApproveSuccess(Long taskId, String operation) {
        // 审批通过后处理
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,
            getCurAssistModelByPgCache(), operation);
        HashMap<String, String> creditMap = putCreditSubScoreParams(operation);
        String operationKey = "";
        if ("1".equals(operation)) {
            operationKey = "bar_pass";
        } else if ("2".equals(operation)) {
            operationKey = "bd_nopass";
        }
        TaskApproveHelper.creditSetWfVariable(operationKey, creditMap, taskId);
        // 积分
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

    /**
     * After pend or rescan, the bill is saved without a bill operation and check points are saved
     * under the operation.
     */
    private void afterApproveSuccessByOtherOpr(Long taskId, String operation) {
        // 审批通过后处理 by 其它操作
        // 1、若有业务单据，调用保存；2、审批归档检查点保存
        // 业务单据保存
        notEmbedBillSave(false);
        // 审批归档检查点保存
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,
            getCurAssistModelByPgCache(), operation);
    }

    /**
     * Builds the credit map by operation: approval adds penalty rule ids as JSON when any are
     * chosen, reject adds the cached withdrawal JSON, and other operations get an empty map.
     */
    private HashMap<String, String> putCreditSubScoreParams(String operation) {
        HashMap<String, String> creditMap = new HashMap<>();
        if ("1".equals(operation)) {
            // 违规积分子规则
            DynamicObjectCollection breakRules = (DynamicObjectCollection)getModel().
                    getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            if (breaskRuleIds.size() > 0) {
                creditMap.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
            }
        } else if ("2".equals(operation)) {
            creditMap.put("withdrawalids", getPageCache().get("withdrawal"));
        }
        return creditMap;
    }

    /**
     * BeforeF7SelectListener 接口提供的方法
     *
     * @param beforeF7SelectEvent the source event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 挂起原因过滤
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        // Pending reasons are limited to configured ids, the center's base data scope and entries
        // not marked hidden.
        switch (name) {
            case "pendingopinions":
                PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
                Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
                String taskid = this.getPageCache().get("taskid");
                Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.
                    getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
                QFilter baseDataFilter = BaseDataServiceHelper.
                    getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idSet));
                beforeF7SelectEvent.addCustomQFilter(baseDataFilter);
                QFilter hiddenFilter = new QFilter("hidden", "=", "0");
                beforeF7SelectEvent.addCustomQFilter(hiddenFilter);
                break;
            default: break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
    }

    /**
     * 金蝶出纳云单据在任务处理前执行单据操作
     *
     * @param operation 操作
     * @return true:继续后续处理; false:不继续后续处理
     */
    private boolean billOprByBeforeTask(String operation) {
        // For KDCC bills, runs the bill operation before a pend, rescan or cancel; it returns
        // false only when a failure was shown to the user, so a failure that was not shown still
        // lets the task step go ahead.
        String erpNumber = getErpNumberAndCacheBindNum();
        if ("KDCC".equalsIgnoreCase(erpNumber)) {
            // 审批任务提交金蝶出纳云，若有异常内容需要弹出，则后续流程不需要处理
            Map<String, String> map = new HashMap<>();
            map.put("origin", ApproveOriginEnum.FORM.getValue());
            // 子页面ID
            IFormView subView = getSubViewByPageCachePgID();
            String subPageId = subView.getPageId();
            // 业务应用标识
            String appId = subView.getServiceAppId(subPageId);
            map.put("subPageId", subPageId);
            map.put("appId", appId);
            // 业务类型
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long taskBillId = (Long)customParams.get("billtypeid");
            Long taskTypeId = (Long)customParams.get("tasktypeid");
            String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
            // 是否忽略告警标识
            if (StringUtils.isNotEmpty(ignoreWarnStr)) {
                map.put("ignoreWarn", ignoreWarnStr);
                getPageCache().remove("key_billOp_ingoreWarn");
            }
            Map<String, Object> billOpResultMap = BillOperationHelper.
                saveKDCCBillData(map, taskBillId, taskTypeId, operation);
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);
            if (failureResult != null) {
                boolean hasShow = showBillOpResult(subView, failureResult);
                // 存在失败的时候不需要对原有流程进行处理
                if (hasShow) {
                    return false;
                }
            }
        }
        return true;
    }

    private void autoOpenImage(String billId, String billType, Long sscId, Long taskTypeId, boolean fromMyTask) {
        // 根据sscid获取自动打开影像标识
        if (!fromMyTask) {
            return;
        }
        // The center's autoopenimage parameter defaults to false.
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam(
            "autoopenimage", sscId, false);
        log.info(sscId + "自动打开双屏影像参数值为：" + autoOpenImageSwitch);
        if (autoOpenImageSwitch) {
            // 根据业务类型获取是否允许启用影像
            boolean taskBillOpenImage = false; // 默认情况下不启用影像
            // The bill type must also allow images; a missing row means images stay closed.
            DynamicObject taskBillDyn = QueryServiceHelper.queryOne("task_taskbill",
                "isuseimage", new QFilter[]{new QFilter("id", "=", taskTypeId)});
            if (taskBillDyn != null) {
                taskBillOpenImage = taskBillDyn.getBoolean("isuseimage");
            }
            if (taskBillOpenImage) {
                try {
                    // 自动打开影像
                    SscImageServiceHelper.autoOpenImage(billId, getView(), billType);
                } catch (Exception ex) {
                    getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    // 返回true表示对操作结果进行了提示
    // false表示操作结果未对用户进行提示
    private boolean showBillOpResult(IFormView subView, Map<String, Object> resultMap) {
        // Returns true only when a failed bill operation result was shown, either by forwarding
        // the server's client actions or by showing the result in the sub view; a missing sub view
        // or a successful operation returns false.
        boolean hasShow = false;
        if (subView == null) {
            return hasShow;
        }
        OperationResult opResult = (OperationResult)resultMap.get("billOpResult");
        if (opResult != null && !opResult.isSuccess()) {
            // 若操作本身结果为失败，则进一步判断服务操作会是否返回需要前端处理的结果，若有则由前端统一进行处理
            boolean billActionResult = false;
            List<Object> actionResult = (List<Object>)resultMap.get("billActionResult");
            if (!CollectionUtils.isEmpty(actionResult)) {
                for (Object actionResultObj : actionResult) {
                    if (!(actionResultObj instanceof Map)) {
                        continue;
                    }
                    // A server confirm box is rewired to callBackId_billOp and its listener is
                    // cached, so the user's answer reaches confirmCallBack here.
                    if ("showConfirm".equals(((Map<String, Object>)actionResultObj).get("a"))) {
                        // 需要有二次确认界面
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_billOp",
                            this.getClass().getTypeName());
                        getPageCache().put("ConfirmCallBackListener.callBackId_billOp",
                            SerializationUtils.toJsonString(confirmCallBacks));
                        ((List<Map<String, Object>>)((Map<String, Object>)actionResultObj).
                                get("p")).get(0)
                                .put("id", "callBackId_billOp");
                        billActionResult = true;
                        // 不需要继续处理
                        break;
                    }
                    // A form requested by the server opens as a child of this page.
                    if ("showForm".equals(((Map<String, Object>)actionResultObj).get("a"))) {
                        billActionResult = true;
                        ((List<Map<String, Object>>)((Map<String, Object>)actionResultObj)
                                .get("p"))
                                .get(0).put("parentPageId", this.getView().getPageId());
                        // 不需要继续处理
                        break;
                    }
                    if ("ShowNotificationMsg".equals(((Map<String, Object>)actionResultObj).get("a"))) {
                        // 固定提示，不需要特殊处理
                        billActionResult = true;
                        // 不需要继续处理
                        break;
                    }
                }
                // 存在特殊操作，需要传递到前端处理
                if (billActionResult) {
                    // The whole action list is replayed on this page once any special action is
                    // found.
                    Map<String, Object> arg = new HashMap<>(3);
                    arg.put("pageId", this.getView().getPageId());
                    arg.put("actions", actionResult);
                    ((IClientViewProxy)getView().getService(IClientViewProxy.class))
                        .addAction("sendDynamicFormAction", arg, "confirmOperationResult");
                    hasShow = true;
                }
            }
            // Without special actions, the failed result is shown inside the bill sub view and
            // pushed to the client.
            if (!billActionResult) {
                subView.showOperationResult(opResult);
                this.getView().sendFormAction(subView);
                hasShow = true;
            }
        }
        return hasShow;
    }

    /**
     * 切换审批tab页签显示/隐藏
     * @param isShow 显示/隐藏
     */
    private void changeApproveTabVisible(boolean isShow) {
        // Toggles the split container and the panel beneath it together.
        this.getView().setVisible(isShow, "auditsplitcontainer");
        this.getView().setVisible(isShow, "flexpanelap4");
    }

    /**
     * 切换审批界面模式
     * @param approvePageMode 界面模式
     */
    private void switchApprovePageMode(ApprovePageModeEnum approvePageMode) {
        // Sets up tab or resident layout: each mode opens its assist view once, stores its page id
        // under its own cache key and records curMode, which getCurAssistViewByPgCache reads; a
        // null mode changes nothing.
        if (approvePageMode == null) {
            return;
        }
        // 参数准备
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billId = (String)formShowParameter.getCustomParam("billid");
        String billNumber = (String)formShowParameter.getCustomParam("billnumber");
        Long taskId = (Long)formShowParameter.getCustomParam("taskid");
        Long billTypeId = (Long)formShowParameter.getCustomParam("billtypeid");
        Long taskTypeId = (Long)formShowParameter.getCustomParam("tasktypeid");
        String poolType = (String)formShowParameter.getCustomParam("pooltype");
        Object sourceObj = formShowParameter.getCustomParam("sourcetaskid");
        Long sourceTaskId = 0L;
        if (sourceObj != null) {
            sourceTaskId = Long.valueOf(sourceObj.toString());
        }
        String from = (String)formShowParameter.getCustomParam("from");

        // 是否是历史任务
        boolean isHist = this.isHisTask();

        if (ApprovePageModeEnum.TAB_MODE == approvePageMode) { // 页签模式
            SplitContainer auditContainer = this.getControl("auditsplitcontainer");
            // Tab mode collapses the upper split panel and shows the tab container instead.
            auditContainer.hidePanel(SplitDirection.up, true);
            getView().setVisible(Boolean.TRUE, "tabmode");
            IFormView assistView = getAssistViewByPgCache("tabmodePageID");
            if (assistView == null) {
                // 加载审批辅助界面
                FormShowParameter showParameter = TaskApproveUtil.openApproveAssistView("tabmode_assist",
                    billId, billNumber, taskId, billTypeId, taskTypeId, poolType, sourceTaskId, isHist, from);
                this.getView().showForm(showParameter);
                getPageCache().put("tabmodePageID", showParameter.getPageId());
            }
            // 确认检查点处理
            String operation = (String)getModel().getValue("operationgroupfield");
            // In tab mode, approvals show the confirmed strip unless no check points apply.
            if ("1".equals(operation)) {
                // 流程显示审批归档检查点字段
                boolean isHide = getIsHideCheckPoint();
                if (!isHide) {
                    getView().setVisible(Boolean.TRUE, "flex_confirmed");
                }
            }
            getView().getPageCache().put("curMode", approvePageMode.getValue());
        } else if (ApprovePageModeEnum.RESIDENT_MODE == approvePageMode) { // 独立模式
            getView().setVisible(Boolean.FALSE, "tabmode");
            // 独立模式下，默认确认检查点隐藏
            getView().setVisible(Boolean.FALSE, "flex_confirmed");
            // 不收起独立模式，可上下拖动
            SplitContainer auditContainer = this.getControl("auditsplitcontainer");
            // Resident mode keeps both split panels, so they can be resized by dragging.
            auditContainer.hidePanel(SplitDirection.up, false);
            IFormView assistView = getAssistViewByPgCache("residentPageID");
            if (assistView == null) {
                FormShowParameter showParameter = TaskApproveUtil.openApproveAssistView("splitpanelap2",
                    billId, billNumber, taskId, billTypeId, taskTypeId, poolType, sourceTaskId, isHist, from);
                this.getView().showForm(showParameter);
                getPageCache().put("residentPageID", showParameter.getPageId());
            }
            getView().getPageCache().put("curMode", approvePageMode.getValue());
        }
        getView().updateView("splitpanelap2");
    }

    /**
     * 获取审批归档检查点面板是否需要隐藏
     * @return 需要隐藏/不需要隐藏
     */
    private boolean getIsHideCheckPoint() {
        // 从缓存中获取标识，提高效率
        String isHideKey = "hide-checkpointpanelap";
        // The answer is cached in the page cache, so the check point query runs only once per
        // page.
        String isHide = getView().getPageCache().get(isHideKey);
        if (StringUtils.isNotEmpty(isHide)) {
            return "true".equals(isHide);
        }
        // 1. 已完成界面不显示内容
        // 2. 判断审批归档检查点配置，未配置检查点时不显示
        // 3. 展示未选中的检查点
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billId = (String)formShowParameter.getCustomParam("billid");
        Long taskid = (Long)formShowParameter.getCustomParam("taskid");
        Long billTypeId = (Long)formShowParameter.getCustomParam("billtypeid");
        Long tasktypeid = (Long)formShowParameter.getCustomParam("tasktypeid");
        String pooltype = (String)formShowParameter.getCustomParam("pooltype");
        QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.
            query("task_articheckpointrecord", "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname," +
                " iscontented as articheckpointselected", new QFilter[]{filter});
        // With no saved records, completed tasks hide the panel and other tasks fall back to the
        // check points configured for the bill type; a null configuration also hides it.
        if (articheckpointrecords == null || articheckpointrecords.size() == 0) {
            // 开启审批归档检查点配置检查
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                getPageCache().put(isHideKey, "true");
                return true;
            } else {
                articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(
                    billTypeId, String.valueOf(tasktypeid), billId);
                if (articheckpointrecords == null) {
                    getPageCache().put(isHideKey, "true");
                    return true;
                }
            }
        }
        // 未选中的数量
        int itemCount = 0;
        for (DynamicObject recordDo : articheckpointrecords) {
            boolean selected = recordDo.getBoolean("articheckpointselected");
            if (!selected) {
                itemCount++;
            }
        }
        setCheckPointItemCount(itemCount);
        getPageCache().put(isHideKey, "false");
        return false;
    }

    /**
     * 设置审批归档检查点未选中的数量
     * @param itemCount 未选中数量
     */
    private void setCheckPointItemCount(int itemCount) {
        Label label = (Label)this.getView().getControl("itemcount");
        // The label shows the count followed by a localized unit word.
        String item = ResManager.loadKDString("项", "TaskApproveFormPlugin_18", "ssc-task-formplugin", new Object[0]);
        label.setText(itemCount + item);
    }

    /**
     * 获取当前独立模式/页签模式的形态
     */
    private IFormView getCurAssistViewByPgCache() {
        // 当前模式
        String approvePageMode = getPageCache().get("curMode");
        // Resident mode is the default when curMode has not been set.
        String cacheKey = "residentPageID";
        // 独立模式
        if (ApprovePageModeEnum.RESIDENT_MODE.getValue().equals(approvePageMode)) {
            cacheKey = "residentPageID";
        } else if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) { // 页签模式
            cacheKey = "tabmodePageID";
        }
        return getAssistViewByPgCache(cacheKey);
    }

    /**
     * 根据缓存的cacheKey获取对应的形态界面
     * @param cacheKey 缓存key
     */
    private IFormView getAssistViewByPgCache(String cacheKey) {
        // Returns null when the cached page id does not resolve to a view.
        String assistPageID = getPageCache().get(cacheKey);
        return getView().getViewNoPlugin(assistPageID);
    }

    /**
     * 获取独立模型/页签辅助界面的model
     */
    private IDataModel getCurAssistModelByPgCache() {
        IFormView assistView = getCurAssistViewByPgCache();
        if (assistView != null) {
            return assistView.getModel();
        }
        return null;
    }

    /**
     * 金蝶出纳云执行操作中二次确认是点击了确定按钮
     */
    private void confirmAction4BillOpWarn() {
        // Replays the clicked action after a warning has been accepted: the click key is consumed
        // and the ignore-warning flag is set even when no key was stored.
        IPageCache pageCache = getPageCache();
        // 获取到之前点击的按钮标识
        String clickKey = pageCache.get("key_clickKey");
        pageCache.remove("key_clickKey");
        pageCache.put("key_billOp_ingoreWarn", String.valueOf(true));
        if (StringUtils.isEmpty(clickKey)) {
            return;
        }
        if ("save".equals(clickKey)) {
            boolean success = doSave(true);
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskApproveFormPlugin_15", "ssc-task-formplugin", new Object[0]));
            }
        } else if ("submit".equals(clickKey)) {
            if (isEmbedBill()) {
                doSubmit(false);
            } else {
                doSubmitNew(false);
            }
        } else if ("submitandnext".equals(clickKey)) {
            if (isEmbedBill()) {
                doSubmit(true);
            } else {
                doSubmitNew(true);
            }
        } else if ("cancelpending".equals(clickKey)) {
            this.cancelPause();
        } else if ("cancelrescan".equals(clickKey)) {
            this.cancelRescan();
        }
    }

    /**
     * 从附件组件上获取所有附件信息，并保存
     * @param attFieldKey 附件字段key
     * @return 附件集合；key：fbasedataid id；value：附件name
     */
    private Map<Long, ILocaleString> getAttachmentInfosAndSave(String attFieldKey) {
        // Returns attachment ids mapped to their names in entry order; an attachment without base
        // data gets an empty name, and no attachments gives an empty map without saving.
        DynamicObjectCollection attColl = (DynamicObjectCollection)getModel().getValue(attFieldKey);
        if (CollectionUtils.isEmpty(attColl)) {
            return new HashMap<>(0);
        } else {
            Map<Long, ILocaleString> attInfos = new LinkedHashMap<>(attColl.size());
            for (DynamicObject dynObj : attColl) {
                Long attId = dynObj.getLong("fbasedataid_id");
                DynamicObject baseDataObj = (DynamicObject)dynObj.get("fbasedataid");
                attInfos.put(attId, baseDataObj != null ? baseDataObj.getLocaleString("name") : new LocaleString());
            }
            // 回写业务附件字段（临时附件表-> 正式附件表）
            AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());
            return attInfos;
        }
    }

    /**
     * 从状态变更表中根据任务id查询最新的补充资料附件，填入当前任务的附件字段
     * @param taskId 任务id
     * @param poolType 任务所在头表
     */
    private void initAttachments(Long taskId, String poolType) {
        // Prefills the attachment field with the files from the task's latest
        // supplementary-material state change.
        List<Long> attIds = getAttachmentIdsFromStateChange(taskId, poolType);
        if (!CollectionUtils.isEmpty(attIds)) {
            getModel().setValue("attachment", attIds.toArray());
        }
    }

    /**
     * 根据任务id获取状态变更表中单据附件
     * @param taskId 任务id
     * @param poolType 任务所在头表
     * @return 单据附件id
     */
    private List<Long> getAttachmentIdsFromStateChange(Long taskId, String poolType) {
        QFilter taskIdFil = new QFilter("jobid", "=", taskId);
        // 26:补充资料（打回）
        QFilter opFil = new QFilter("operation", "=", "26");
        String entityName = "task_statechange";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            entityName = "task_statechangehis";
        }
        List<Long> ret = new ArrayList<>(8);
        DynamicObject[] tscArr = BusinessDataServiceHelper.
            load(entityName, "jobid, entry.attid", new QFilter[] {taskIdFil, opFil}, "changetime desc", 1);
        if (tscArr != null && tscArr.length > 0) {
            DynamicObject tscDyo = tscArr[0]; // get first
            DynamicObjectCollection enties = tscDyo.getDynamicObjectCollection("entry");
            enties.forEach(e -> ret.add(e.getLong("attid")));
        }
        return ret;
    }
}
