/*
 * Handles toolbar clicks, list operations, row double-clicks and dialog callbacks for a
 * shared-service task list, covering approval (pass and reject), rescan and cancel rescan, pause
 * and cancel pause, priority change, task fetching, circulation, and the image, flowchart,
 * state-tracker and analytics views. Most actions follow one path: validate the selected rows,
 * open a modal form registered with a close-callback id, then closedCallBack routes the returned
 * data to the matching *Action method, which calls approval helpers or task services and refreshes
 * the list and the parent tree. Steps of one operation share state through page-cache keys such as
 * sscid.id, pooltype, state, action, isembed, taskid, nodeItemId and selectedTaskInfo, so each
 * cache write must happen before the callback that reads it. Approval splits on the cached isembed
 * flag: embedded bill types run the per-operation doApproveOperation path, and all others submit
 * each task through TaskApproveService.
 */
package kd.ssc.task.formplugin.taskpool;

import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.ssc.util.CirculateUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.enums.approveRebuild.PriorityDownAdjustEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.TaskModifyPriority;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.taskpool.baseclass.Action;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

import org.apache.commons.lang3.ArrayUtils;

public class TaskListButtonPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    private static final Log log = LogFactory.getLog(TaskListButtonPlugin.class);
    /**
     * 决策项关联表单标识
     */
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
    /**
     * 共享问询工单
     */
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
    /**
     * 操作key 通过
     */
    private static final String OPERATIONKEY_PASS = "bar_pass";
    /**
     * 操作key 批退
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";
    /**
     * 批退单据
     */
    private static final String FORM_APPROVALWITHDRAWAL = "task_approvalwithdrawal";
    /**
     * 单次批量处理数量
     */
    private static final int BATCHCOUNT = 20;

    /**
     * 暂挂单据
     */
    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    /**
     * 退扫原因单据
     */
    private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
    private static final int PARAM_PASS = 0;
    private static final int PARAM_NOT_PASS = 1;

    // 传递参数
    /**
     * 单据类型参数
     */
    List<?> billTypeClass;
    /**
     * 单据类型
     */
    Long billType;

    /**
     * Page-cache key under which modifyTaskPriorityOp stores the JSON of the selected task ids
     * while the priority picker is open; modifyPriorityAction reads it back, so the ids survive
     * the round trip through the modal list.
     */
    private static final String SELECTED_TASK_INFO = "selectedTaskInfo";

    /**
     * Reads the page's custom parameters once. The shared-service-center id is kept in the page
     * cache as text, because itemClick and afterDoOperation do nothing unless it is present. The
     * pool type is derived from the action resolved for showpooltype: a DoneAction marks the page
     * as the completed pool, and any other action marks it as the processing pool. If the
     * parameter is absent, pooltype stays unset and getTaskEntityFromCache falls back to
     * task_task.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Both values are only forwarded unchanged to the ask-task form in askTaskOp.
        billTypeClass = (List<?>) customParams.get("showbillclassid");
        billType = (Long) customParams.get("showbilltype");

        Object sscIdObject = customParams.get("showsscid");
        if (sscIdObject != null) {
            this.getPageCache().put("sscid.id", sscIdObject.toString());
        }

        String showpooltype = (String) customParams.get("showpooltype");
        if (showpooltype != null) {
            Action action = Factory.getAction(showpooltype);
            if (action instanceof DoneAction) {
                this.getPageCache().put("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
            } else {
                this.getPageCache().put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            }
        }
    }

    /**
     * Item keys for which beforeItemClick runs the per-row reassignment check; keys outside this
     * list, such as tk_close, skip it.
     */
    private static final String[] itemClickName = {"tk_viewphoto", "tk_rescan", "",
            "tk_cancelrescan", "tk_mytask_pass", "tk_mytask_nopass", "tk_mytask_pause",
            "tk_cancelpause", "tk_mytask_modifypriority", "tk_mytask_viewflowchart",
            "tk_checkvoucherbtn", "tk_mytask_statetracker", "tk_btncirculation", "tk_circulatelog"};


    /**
     * Runs before any toolbar item handler. The reassignment check applies only while the page is
     * not the completed pool and the cached state is neither audit-passed nor audit-not-passed. It
     * asks TaskQueryServiceHelper about each selected row in order and cancels the click on the
     * first row for which the helper returns true. tk_close is always cancelled here and forwarded
     * to the parent page's close operation, so the hosting page carries out the close.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String state = this.getPageCache().get("state");
        String poolType = this.getPageCache().get("pooltype");
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) &&
                !TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            if (ArrayUtils.contains(itemClickName, itemKey)) {
                ListSelectedRowCollection selected = ((BillList) this.getControl("billlistap")).getSelectedRows();
                for (int i = 0; i < selected.size(); i++) {
                    Long id = Long.valueOf(selected.get(i).getPrimaryKeyValue() + "");
                    if (TaskQueryServiceHelper.isTaskforcurrentperson(id)) {
                        this.getView().showTipNotification(ResManager.loadKDString("此任务已重分配，请刷新页面。",
                                "MytaskListPlugin_0", "ssc-task-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
        // 从参数中获取，可能为空
        this.getPageCache().get("sscid.id");
        if ("tk_close".equals(itemKey)) {
            evt.setCancel(true);
            // 调用菜单的关闭事件
            invokeParentOperation("close", null);
        }
    }

    /***
     *
     * @param operationKey 不通过类型 repulse 或 repulse_both
     */
    private void noPass(String operationKey) {
        // The cached action decides later decisionitem values: getTaskAndAppreval and
        // getTaskAndApprevalNew map repulse to "2" and repulse_both to "4". getTaskAndApprevalOld
        // starts a rescan only for repulse_both.
        this.getPageCache().put("action", operationKey);
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // State validation runs before the single-row limit, so an empty or wrongly-stated
        // selection reports that problem first; after it passes, reject accepts exactly one task.
        if (checkTaskState(selectedRows, operationKey)) {
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条任务处理。",
                        "MytaskListPlugin_6", "ssc-task-formplugin"));
                return;
            }
            // This key equals OPERATIONKEY_NOPASS and ACTION_NOPASS. It selects which decision
            // items apply, and it ends up as the callback id of the opinion dialog, which is how
            // closedCallBack reaches noPassAction at the end of the chain.
            String itemKey = "bd_nopass";
            Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
            List<Long> idList = Collections.singletonList(id);
            DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(idList, "task_task");
            if (!CollectionUtils.isEmpty(taskObjs)) {
                for (DynamicObject task : taskObjs) {
                    String billnumber = task.getString("billnumber");
                    if (FORM_DHC_INQUIRYBILL.equals(billnumber)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，不能处理，请重新选择。",
                                        "MytaskListPlugin_63", "ssc-task-formplugin"));
                        return;
                    }
                    // With a single selected task, the cached isembed flag describes that task;
                    // noPassAction reads it to choose between the old and the new approval path.
                    boolean isEmbed = task.getBoolean("billtype.isembed");
                    this.getView().getPageCache().put("isembed", String.valueOf(isEmbed));
                }
            }
            // 有关联决策项时先选决策项，否则直接选批退原因
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(itemKey, idList);
            // The dialogs form a chain: an optional decision item list, then the withdrawal reason
            // list, then the opinion dialog. Each passes the collected ids forward as custom
            // params and gets them back in its close data.
            if (null == relationList || relationList.size() == 0) {
                this.openWithDrawalDialog(this.getView(), itemKey, idList, null, null, null, null, null);
            } else {
                this.openDecisionItemDialog(this.getView(), itemKey, idList, null, null, null, null);
            }
        }
    }

    /***
     * 批退操作
     * @param params 弹窗的入参
     */
    @SuppressWarnings("unchecked")
    private void noPassAction(Map<String, Object> params) {
        // Called with the opinion dialog's close data for the reject flow. "btnup" in btnkey means
        // step back: the withdrawal list is reopened with the current decision items, reasons and
        // texts preselected. Otherwise, when task ids are present, the chosen withdrawal reasons
        // are resolved to names. The rejection then runs through the old or the new path,
        // depending on the cached isembed flag.
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        String btnKey = params.get("btnkey") == null ? null : params.get("btnkey").toString();
        List<Long> taskids = (List<Long>) params.get("taskids");
        List<Object> decisionitemids = (List<Object>) params.get("decisionitemids");
        String nodeItemId = (String) params.get("nodeItemId");
        // Cached because getTaskAndApprevalNew and getTaskAndApprevalExt read nodeItemId from the
        // page cache rather than from their parameters.
        this.getView().getPageCache().put("nodeItemId", nodeItemId);
        List<Object> withDrawalIds = (List<Object>) params.get("withdrawalids");
        // The deleted-bill check and the new approval path act on the list's current selection,
        // while the old path uses the taskids carried through the dialogs.
        List<Long> pkIds = getSelectedRowIds();
        // Only null is rejected here; an empty opinion string passes this check.
        if (opinion != null && innermsg != null) {
            List<String> notExistList = getNotExistsTaskData(pkIds);
            if (!CollectionUtils.isEmpty(notExistList)) {
                String join = StringUtils.join(notExistList.toArray(), ",");
                this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
                        "MytaskListPlugin_59", "ssc-task-formplugin", join));
                return;
            }
            if ("btnup".equalsIgnoreCase(btnKey)) {
                openWithDrawalDialog(this.getView(), OPERATIONKEY_NOPASS, taskids, decisionitemids, withDrawalIds, opinion,
                        innermsg, nodeItemId);
            } else if (taskids != null && taskids.size() != 0) {
                String withdrawal = "";
                // The withdrawalids value read as a List above is used here as a fastjson
                // JSONArray, which implements List; toJavaList converts each element to Long, so
                // the id filter gets Long values.
                JSONArray jsonArray = (JSONArray) params.get("withdrawalids");
                List<Long> rejectIds = jsonArray.toJavaList(Long.class);
                DynamicObjectCollection rejectInfos = QueryServiceHelper.query("task_withdrawal", "id,name", new QFilter[]{new QFilter("id", "in", rejectIds)});
                // Names of the matched reasons are joined with ";", so reasons named A and B give
                // "A;B". When no reason row matches, withdrawal stays the empty string.
                if (rejectIds != null && rejectInfos.size() > 0) {
                    withdrawal = String.join(";", rejectInfos.stream().map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList()));
                }
                boolean isEmbed = false;
                String isEmbedStr = this.getView().getPageCache().get("isembed");
                // Only a non-empty cached value that parses as true selects the old path; a
                // missing value counts as not embedded.
                if (kd.bos.util.StringUtils.isNotEmpty(isEmbedStr) && Boolean.parseBoolean(isEmbedStr)) {
                    //判断内置
                    isEmbed = true;
                }
                if (isEmbed) {
                    getTaskAndApprevalOld(opinion, innermsg, taskids, decisionitemids, withdrawal, withDrawalIds, pkIds);
                } else {
                    int totalSuccessCount = this.getTaskAndApprevalNew(OPERATIONKEY_NOPASS, pkIds, opinion, innermsg, decisionitemids, withdrawal, withDrawalIds, this.getView());
                    // The new path stops at the first failed task and returns how many tasks
                    // succeeded. For example, three selected tasks with the second failing return
                    // 1, so no success notice appears. The failure message was already shown, and
                    // the list is still refreshed.
                    if (!CollectionUtils.isEmpty(pkIds) && (totalSuccessCount == pkIds.size())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                                "TaskApproveHelper_2", "ssc-task-formplugin"));
                    }
                    this.refreshBillListAp(true);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin"));
        }
    }

    /**
     * Old-style rejection for embedded bill types. Each task with a numeric billid must pass the
     * return-time voucher check, and the first failure ends the method before anything is saved.
     * For repulse_both, the task must also be in a rescannable state, and its image is sent back
     * for rescan; any exception there aborts the rejection with an error notice. Then the reasons
     * are stored, and approval runs with decision items through getTaskAndApprevalExt, or without
     * them through getTaskAndAppreval.
     */
    private void getTaskAndApprevalOld(String opinion, String innermsg, List<Long> taskids, List<Object> decisionitemids, String withdrawal, List<Object> withDrawalIds, List<Long> pkIds) {
        IFormView view = this.getView();
        DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskids, "task_task");
        String billnumber = null;
        String billNo = null;
        Long billid = 0L;
        for (DynamicObject task : taskVoucherInfos) {
            // A non-numeric billid cannot be read with getLong, so such tasks skip the voucher
            // check.
            if (!kd.bos.util.StringUtils.isNumeric(task.getString("billid"))) {
                continue;
            }
            billid = task.getLong("billid");
            billnumber = task.getString("billnumber");
            billNo = task.getString("billNo");
            if (!VoucherUtil.voucherVerifyByReturn(billnumber, billid, view, null, billNo)) {
                return;
            }
        }
        if ("repulse_both".equals(this.getPageCache().get("action"))) {
            // This overload also stores the first selected task id under "taskid" in the page
            // cache. checkRescan's insertStateChange and updateTaskMsg read that id, so this call
            // must run before checkRescan.
            if (!checkTaskState("5")) {
                return;
            }
            try {
                checkRescan(opinion, innermsg, withdrawal);
            } catch (Exception exception) {
                log.error("退扫通知出错：" + exception.getMessage(), exception);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错！出错原因：%s",
                        "MytaskListPlugin_36", "ssc-task-formplugin"), exception.getMessage()));
                return;
            }
        }
        // Reasons are saved against the first task only; noPass limits the reject flow to one
        // selected task.
        saveUnPassResion(withDrawalIds, taskids.get(0));
        if (decisionitemids != null && decisionitemids.size() != 0) {
            this.getTaskAndApprevalExt(OPERATIONKEY_NOPASS, opinion, innermsg, taskids, decisionitemids, withDrawalIds, this.getView(), false);
        } else {
            this.getTaskAndAppreval(OPERATIONKEY_NOPASS, pkIds, opinion, innermsg, withDrawalIds, this.getView(), false);
        }
    }

    /***
     * 通过
     */
    private void pass() {
        // Validates the selection for pass and opens the opinion dialog; the approval itself
        // happens later in passAction, when the dialog closes. The selected tasks must share bill
        // type and task type, contain no inquiry bill, pass the voucher checks and have their
        // required check points selected.
        IFormView view = this.getView();
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
        String billnumber = "";
        String billid = "";
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // Clearing the action keeps reject-only decisionitem values out of a pass:
        // getTaskAndAppreval adds no decisionitem, and getTaskAndApprevalNew sends an empty
        // decisionItem.
        this.getPageCache().put("action",null);
        if (this.checkTaskState(selectedRows, "pass")) {
            // Primary keys are cast straight to Long, so this code expects Long ids on the task
            // rows.
            List<Long> taskIdList = new ArrayList<>(10);
            Object[] ids = selectedRows.getPrimaryKeyValues();
            for (Object item : ids) {
                taskIdList.add((Long) item);
            }
            if (!TaskApprevalPluginUtil.beforeApprovalValidateBillType(taskIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的数据中包含不同类型的业务单据,请选择同一类型的业务单据数据。",
                        "MytaskListPlugin_7", "ssc-task-formplugin"));
                return;
            } else if (!TaskApprevalPluginUtil.beforeApprovalValidateTaskType(taskIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择相同任务类型的任务。",
                        "MytaskListPlugin_8", "ssc-task-formplugin"));
                return;
            }
            DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(taskIdList, "task_task");
            boolean isEmbedFlag = false;
            if (taskObjs != null && taskObjs.size() > 0) {
                // Tasks whose billid is not numeric skip both the voucher checks and the isembed
                // caching below. An inquiry bill anywhere in the selection stops the pass before
                // the dialog opens.
                for (DynamicObject task : taskObjs) {
                    billtypeid = task.getLong("billtype");
                    tasktypeid = task.getLong("tasktypeid");
                    billnumber = task.getString("billnumber");
                    billid = task.getString("billid");
                    if (FORM_DHC_INQUIRYBILL.equals(billnumber)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("选择的任务中包括共享问询工单任务，不能处理，请重新选择。",
                                        "MytaskListPlugin_63", "ssc-task-formplugin"));
                        return;
                    }
                    if (!kd.bos.util.StringUtils.isNumeric(billid)) {
                        continue;
                    }
                    //1.判断是外置还是内置。
                    boolean isEmbed = task.getBoolean("billtype.isembed");
                    // Embedded bill types get a blocking voucher check that ends the pass on
                    // failure. Other types only get a warning message from
                    // voucherWeakVerifyBySubmit, and the pass continues.
                    if (isEmbed) {
                        if (!VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid),
                                view, null)) {
                            return;
                        }
                    } else {
                        //2.判断是否有单据关联凭证
                        String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid,
                                billnumber, Long.parseLong(billid));
                        if (kd.bos.util.StringUtils.isNotEmpty(voucherMsg)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s",
                                    "VoucherUtil_0", "ssc-task-formplugin"), voucherMsg));
                        }
                    }
                    // Only the first task that reaches this point writes the isembed flag, which
                    // passAction later reads for the whole selection.
                    if (!isEmbedFlag) {
                        this.getView().getPageCache().put("isembed", String.valueOf(isEmbed));
                        isEmbedFlag = true;
                    }
                }
            }
            if (!ArtiCheckPointUtil.isArtiCheckPointSelectedOfList(this.getView(), taskIdList)) {
                return;
            }
            // The dialog opens for the focused row only, with ispass set to 0; its close id
            // action_pass routes the result to passAction.
            this.openOpinionsAndInnerMsg4Pass();
        }
    }

    /**
     * 通过操作
     */
    @SuppressWarnings("unchecked")
    private void passAction(Map<String, Object> params) {
        // Receives the opinion dialog's close data for a pass. It first confirms that every
        // selected task's bill still exists. Selections of BATCHCOUNT or more go to the progress
        // form; smaller ones are approved directly, through getTaskAndAppreval for embedded bill
        // types or getTaskAndApprevalNew otherwise.
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        List<Long> taskids = (List<Long>) params.get("taskids");
        List<Long> pkIds = getSelectedRowIds();
        if (opinion != null && innermsg != null) {
            List<String> notExistList = getNotExistsTaskData(pkIds);
            if (!CollectionUtils.isEmpty(notExistList)) {
                String join = StringUtils.join(notExistList.toArray(), ",");
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
                                "MytaskListPlugin_59", "ssc-task-formplugin", join));
                return;
            }
            if (pkIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "MytaskListPlugin_1", "ssc-task-formplugin"));
                return;
            }
            // The flag comes from pass(); it is forwarded to the progress form, so batch
            // processing gets the same embedded choice.
            String isEmbed = this.getView().getPageCache().get("isembed");
            // For example, 25 selected tasks open task_approval_progress with all 25 ids, while 19
            // tasks are approved here in this request.
            if (isBatchProcessing(pkIds, taskids)) {
                batchProcessing(OPERATIONKEY_PASS, opinion, innermsg, pkIds, taskids, null, null, isEmbed);
            } else {
                if (kd.bos.util.StringUtils.isNotEmpty(isEmbed) && Boolean.parseBoolean(isEmbed)) {
                    this.getTaskAndAppreval(OPERATIONKEY_PASS, pkIds, opinion, innermsg, null, this.getView(), false);
                } else {
                    int totalSuccessCount = this.getTaskAndApprevalNew(OPERATIONKEY_PASS, pkIds, opinion, innermsg, null, null, null, this.getView());
                    // The success notice compares the count with the size of the taskids list
                    // returned by the dialog.
                    if (taskids != null && (totalSuccessCount == taskids.size())) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                                "TaskApproveHelper_2", "ssc-task-formplugin"));
                    }
                    this.refreshBillListAp(true);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "ssc-task-formplugin"));
        }
    }

    /**
     * Returns the billnumber of each task whose business bill can no longer be found. Each task's
     * bill type is mapped to its bound bill entity through buildTypeMap, and the bill is looked up
     * in that entity by id. Tasks that task_task no longer holds are not reported, and an empty
     * result means every loaded bill exists.
     */
    private List<String> getNotExistsTaskData(List<Long> taskIds) {
        // 查询所有任务，判断单据是否存在，返回单据已不存在的任务编号
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billtype,billid,pooltype,billnumber";
        DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector,
                filter.toArray());
        Map<Long, String> billTypeMap = this.buildTypeMap();  // 基础资料
        List<String> notExistList = new ArrayList<>(20); // 不存在的编号集合

        for (DynamicObject dyo : taskList) {
            // 任务数据
            String metaNum = billTypeMap.get(dyo.getLong("billtype.id"));
            // Bills with numeric ids are matched by a Long id; other bills are matched by the text
            // value of billid.
            Object billId;
            if (kd.bos.util.StringUtils.isNumeric(dyo.getString("billid"))) {
                billId = dyo.getLong("billid");
            } else {
                billId = dyo.getString("billid");
            }
            QFilter idFilters = new QFilter("id", "=", billId);
            boolean exists = QueryServiceHelper.exists(metaNum, new QFilter[]{idFilters});
            if (!exists) {
                notExistList.add(dyo.getString("billnumber"));
            }
        }
        return notExistList;
    }

    /**
     * Validates the selection for pass, repulse and repulse_both, and shows a tip for the first
     * problem found. It rejects an empty selection, a page whose cached state is audit-passed or
     * audit-not-passed, and any row that is a quality-check or handling task. It also rejects a
     * row whose state does not fit the operation and a row missing billid, billtype or tasktypeid.
     * Each row is re-read with getDataMyTasklist, so state changes made since the list loaded are
     * seen.
     */
    private boolean checkTaskState(ListSelectedRowCollection selectedRows, String operationKey) {
        String state = this.getPageCache().get("state");
        this.getTaskEntityFromCache();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return false;
        }
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            this.getView().showTipNotification(ResManager.loadKDString("“已完成”的任务，无需审批。", "MytaskListPlugin_2", "ssc-task-formplugin"));
            return false;
        } else {
            for (int m = 0; m < selectedRows.size(); m++) {
                Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
                for (int i = 0; i < col.size(); i++) {
                    // 任务属性：
                    String taskProperty = col.get(i).getString("tasktypeid.qualityjudge");
                    if (TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskProperty)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。",
                                        "MytaskListPlugin_3", "ssc-task-formplugin"));
                        return false;
                    } else if (TaskPropertyEnum.HANDLE_TASK.getValue().equals(taskProperty)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("选择的任务中包含“办理任务”，请选择非“办理任务”进行处理。",
                                        "TaskListButtonPlugin_5", "ssc-task-formplugin"));
                        return false;
                    }
                    String tempState = col.get(i).getString("state");
                    boolean displayImage = col.get(i).getBoolean("billtype.isuseimage");
                    // Reject is allowed from the to-be-audited, rescan and reupload-image states;
                    // the message mentions the image states only when the bill type uses images.
                    if ("repulse".equals(operationKey)
                            || "repulse_both".equals(operationKey)) {
                        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState)
                                && !TaskStateEnum.RESCAN.getValue().equals(tempState)
                                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
                            if (displayImage) {
                                this.getView()
                                        .showTipNotification(ResManager
                                                .loadKDString("只有“待处理”、“退回重扫”、“影像重传”状态的任务才能进行“不通过”操作。",
                                                        "TaskListButtonPlugin_6",
                                                        "ssc-task-formplugin"));
                            } else {
                                this.getView().showTipNotification(ResManager
                                        .loadKDString("只有“待处理”状态的任务才能进行“不通过”操作。",
                                                "TaskListButtonPlugin_7",
                                                "ssc-task-formplugin"));
                            }
                            return false;
                        }
                    } else if ("pass".equals(operationKey) && !TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
                        if (displayImage) {
                            this.getView()
                                    .showTipNotification(ResManager
                                            .loadKDString("只有“待处理”和“影像重传”状态的任务才能进行“通过”操作。",
                                                    "TaskListButtonPlugin_1", "ssc-task-formplugin"));
                        } else {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("只有“待处理”状态的任务才能进行“通过”操作。", "TaskListButtonPlugin_2", "ssc-task-formplugin"));
                        }
                        return false;
                    }
                    // The approval helpers that follow read bill id, bill type and task type, so a
                    // task missing any of them stops here.
                    if ((col.get(i).get("billid") == null)
                            || (col.get(i).get("billtype") == null)
                            || (col.get(i).get("tasktypeid") == null)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("此任务数据有误。", "MytaskListPlugin_5", "ssc-task-formplugin"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Opens the pass opinion dialog for the focused row; it relies on checkTaskState having
     * already confirmed that rows are selected.
     */
    private void openOpinionsAndInnerMsg4Pass() {
        ListSelectedRow selectedRowInfo = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
        long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.setCustomParam("taskids", Collections.singletonList(taskId));
        parameEdit.setCustomParam("ispass", 0);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // 回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "action_pass");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 弹出审批意见弹窗
     *
     * @param key
     * @param decisionItemIds
     * @param taskids
     * @param withDrawalIds
     */
    private void openOpinionsAndInnerMsg4Repulse(String key, List<Object> decisionItemIds, List<Long> taskids,
                                                 List<Object> withDrawalIds, String opinion, String innermsg, String nodeItemId) {
        // The reject opinion dialog gets ispass set to 1 and every carried value, so its close
        // data can either go forward to noPassAction or step back to the withdrawal list. Null
        // lists are replaced with empty ones, so the dialog always receives lists. The given key
        // becomes the callback id; the caller here passes OPERATIONKEY_NOPASS.
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // 回调
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameEdit.setCloseCallBack(closeCallBack);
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
        parameEdit.setCustomParam("key", key);
        parameEdit.setCustomParam("ispass", 1);
        this.getView().showForm(parameEdit);
    }

    /**
     * Handles operations bound to toolbar items after the framework has run them, mapping
     * operation keys to the same handlers that itemClick uses for item keys. Nothing happens
     * unless initialize cached a shared-service-center id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 从参数中获取，可能为空
        String sscId = this.getPageCache().get("sscid.id");
        if (kd.bos.util.StringUtils.isNotEmpty(sscId)) {
            String key = afterDoOperationEventArgs.getOperateKey();
            switch (key) {
                case "viewphoto":
                    // 查看影像
                    viewPhoto();
                    break;
                case "viewflowchart":
                    // 查看流程图
                    viewFlowchart();
                    break;
                case "qingview":
                    // 轻分析
                    qingView();
                    break;
                case "statetracker":
                    // 状态变化仪表图
                    stateTracker();
                    break;
                case "refresh":
                    // 刷新
                    this.refreshBillListAp(true);
                    break;
                case "checkvoucherbtn":
                    // 关联凭证
                    VoucherUtil.checkVoucher(this.getView());
                    break;
                case "donothingcir":
                    // 任务暴露接口传阅
                    circulate();
                    break;
                case "donothinglog":
                    // 任务暴露接口传阅记录
                    circulatelog();
                    break;
                case "rescan": //退扫
                    reScan();
                    break;
                case "cancelrescan": //取消退扫
                    cancelReScan();
                    break;
                case "pass":
                    pass();
                    break;
                case "repulse":
                case "nopass":
                    noPass("repulse");
                    break;
                case "repulse_both":
                    noPass("repulse_both");
                    break;
                case "pause":
                    pauseOp();
                    break;
                case "cancelpause":
                    cancelPauseOp();
                    // cancelPauseOp does not refresh on its own, so the list is refreshed here
                    // after it.
                    this.refreshBillListAp(true);
                    break;
                case "modifypriority":
                    modifyTaskPriorityOp();
                    break;
                case "ask":
                    askTaskOp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * itemClick returns early for these operation keys, so items bound to these operations never
     * reach its item-key switch; the ones with handlers run through afterDoOperation instead.
     */
    private static final String[] opperationName = {"refresh", "exportlistbyselectfields", "view", "close", "viewphoto",
            "rescan", "cancelrescan", "pass", "nopass", "repulse_both", "repulse", "pause", "cancelpause", "modifypriority",
            "ask", "viewflowchart", "checkvoucherbtn", "qingview", "statetracker", "donothingcir", "donothinglog"};
    private static final String OPKEY_RESCAN = "tk_rescan";//退扫
    private static final String OPKEY_CANCELRESCAN = "tk_cancelrescan";
    private static final String OPKEY_PASS = "tk_mytask_pass";//通过
    private static final String OPKEY_REPULSE = "tk_repulse";//打回
    private static final String OPKEY_REPULSE_BOTH = "tk_repulse_both";//两者都打回
    private static final String OPKEY_PAUSE = "tk_mytask_pause";
    private static final String OPKEY_CANCELPAUSE = "tk_cancelpause";
    private static final String OPKEY_MODIFYPRIORITY = "tk_mytask_modifypriority";
    private static final String OPKEY_ASK = "tk_mytask_ask";
    /**
     * Close-callback ids compared in closedCallBack. ACTION_NOPASS has the same value as
     * OPERATIONKEY_NOPASS, which is the id the reject opinion dialog opens with.
     */
    private static final String ACTION_DOQUATASK_MSG = "action_doquatask_msg";
    private static final String ACTION_RESCANREASON = "action_rescanreason";
    private static final String ACTION_BILLHANDLING1 = "action_billhandling1";
    private static final String ACTION_PASS = "action_pass";
    private static final String ACTION_NOPASS = "bd_nopass";
    private static final String ACTION_REPENDING = "action_repending";
    private static final String ACTION_QC_REPENDING = "action_qc_repending";
    private static final String ACTION_MODIFYPRIORITY = "action_modifypriority";
    private static final String ACTION_ASKTASK = "action_asktask";
    private static final String ACTION_DECISIONITEMDIALOG = "action_decisionitemdialog";
    private static final String ACTION_REWITHDRAWAL = "action_reWithdrawal";
    private static final String ACTION_BATCHAUDIT = "action_batchAudit";


    /**
     * Handles toolbar items whose operation key is not in opperationName. Like afterDoOperation,
     * it does nothing without a cached shared-service-center id. Export is delegated to the
     * standard exportlistbyselectfields operation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if (kd.bos.util.StringUtils.isNotEmpty(operationKey) && (ArrayUtils.contains(opperationName, operationKey))) {
            return;
        }
        // 从参数中获取，可能为空
        String sscId = this.getPageCache().get("sscid.id");
        if (kd.bos.util.StringUtils.isNotEmpty(sscId)) {
            String key = evt.getItemKey();
            switch (key) {
                case "tk_viewphoto":
                    // 查看影像
                    viewPhoto();
                    break;
                case "tk_mytask_viewflowchart":
                    // 查看流程图
                    viewFlowchart();
                    break;
                case "tk_qingviewlist":
                    // 轻分析
                    qingView();
                    break;
                case "tk_mytask_statetracker":
                    // 状态变化仪表图
                    stateTracker();
                    break;
                case "tk_mytask_exportexcel":
                    // 导出excel
                    this.getView().invokeOperation("exportlistbyselectfields");
                    break;
                case "tk_refresh":
                    // 刷新
                    this.refreshBillListAp(true);
                    break;
                case "tk_checkvoucherbtn":
                    // 关联凭证
                    VoucherUtil.checkVoucher(this.getView());
                    break;
                case "tk_btncirculation":
                    // 任务暴露接口传阅
                    circulate();
                    break;
                case "tk_circulatelog":
                    // 任务暴露接口传阅记录
                    circulatelog();
                    break;
                case OPKEY_RESCAN: //退扫
                    reScan();
                    break;
                case OPKEY_CANCELRESCAN:
                    cancelReScan();
                    break;
                case OPKEY_PASS:
                    pass();
                    break;
                case OPKEY_REPULSE:
                case "tk_mytask_nopass":
                    // 不通过
                    noPass("repulse");
                    break;
                case OPKEY_REPULSE_BOTH:
                    // 不通过
                    noPass("repulse_both");
                    break;
                case OPKEY_PAUSE:
                    pauseOp();
                    break;
                case OPKEY_CANCELPAUSE:
                    cancelPauseOp();
                    this.refreshBillListAp(true);
                    break;
                case OPKEY_MODIFYPRIORITY:
                    modifyTaskPriorityOp();
                    break;
                case OPKEY_ASK:
                    askTaskOp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 任务暴露接口传阅
     */
    private void circulate() {
        // Circulation needs exactly one selected row. CirculateUtil decides whether the task can
        // be circulated. If it can, the returned workflow task id goes to the circulation form; if
        // not, its message is shown as a tip.
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() != 1) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1",
                                    "ssc-task-formplugin"));
            return;
        }
        Map<String, Object> result = CirculateUtil.checkTaskAndCirculateParam(taskIds.get(0), entityName);
        if (!(Boolean) result.get("canCirculate")) {
            this.getView().showTipNotification((String) result.get("msg"));
            return;
        }
        Long wfTaskId = (Long) result.get("wfTaskId");
        showCirculationPage(wfTaskId);
    }

    /**
     * 打开任务传阅页面
     * @param assignId
     */
    private void showCirculationPage(Long assignId) {
        // The form's close data is the number of contacts reached; closedCallBack formats it into
        // the success message under the showCirculationPage id.
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", assignId);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4",
                "ssc-task-formplugin"));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        this.getView().showForm(para);
    }

    /**
     * 任务暴露接口传阅记录
     */
    private void circulatelog() {
        // Opens the circulation log for exactly one task that is not a quality-check task. The
        // assignment id is read from task_task or task_taskhistory, according to the pool type. If
        // the id is missing or not numeric, Long.valueOf throws; this is logged and assignId stays
        // 0, so the log form opens without a taskid parameter.
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() != 1) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1",
                                    "ssc-task-formplugin"));
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("请选择审单任务查询“传阅记录”。", "TaskCirculationPlugin_8", "ssc-task-formplugin"));
            return;
        }
        // 判断任务
        if (!taskIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", taskIds.get(0));
            DynamicObject dynamicObject;
            if (entityName.equals("task_task")) {
                dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            } else {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            }
            Long assignId = 0L;
            String assignIdStr = dynamicObject.getString("assignid");
            try {
                assignId = Long.valueOf(assignIdStr);
            } catch (Exception e) {
                log.warn("错误的assignId：" + assignIdStr);
            }
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setFormId("task_taskcirculationlog");
            if (assignId != 0L) {
                para.setCustomParam("taskid", assignId);
            }
            para.setCaption(ResManager.loadKDString("传阅记录", "MytaskListPlugin_77", "ssc-task-formplugin"));
            this.getView().showForm(para);
        }
    }

    private void viewPhoto() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // When showTips returns true, the viewer is not opened.
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
            return;
        }
        Long selectedRowId = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + "");
        DynamicObjectCollection selectedRowData = null;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, true);
        } else {
            selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
        }
        // 影像编号
        String imageNumber = selectedRowData.get(0).getString("imagenumber");

        String billid = selectedRowData.get(0).getString("billid");

        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        String pooltype = selectedRowData.get(0).getString("pooltype");
        String state = selectedRowData.get(0).getString("state");
        String qualitysamplelibrary =
                selectedRowData.get(0).getString("qualitysamplelibrary");
        // Editing is allowed only in the processing pool, for to-be-audited or reupload-image
        // tasks whose qualitysamplelibrary is null or "0". For example, a to-be-audited task with
        // library "0" in the processing pool gives "1", while the same task viewed in the
        // completed pool gives "0".
        boolean condition = (kd.bos.util.StringUtils.isNotEmpty(pooltype) && kd.bos.util.StringUtils.isNotEmpty(state)
                && pooltype.equals(TaskPoolTypeEnum.PROCESSING.getValue())
                && (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))
                && (qualitysamplelibrary == null || qualitysamplelibrary.equals("0")));
        String isEdit = condition ? "1" : "0";

        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(), isEdit);
    }

    /**
     * Shows the workflow diagram of exactly one selected task, reading the task from the history
     * or the live table according to the pool type. Tasks whose qualityjudge is "4" show the
     * diagram for the id returned by findParentBillId. Bills whose external ERP number is EAS use
     * ViewFlowchartUtil, and all others show the diagram by billid.
     */
    private void viewFlowchart() {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择一行数据。", "MytaskListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        long id = (long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection col = null;
        // 我的任务已办查询
        boolean isHistory;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            isHistory = true;
        } else {
            isHistory = false;
        }
        col = TaskQueryServiceHelper.getDataMyTasklist(id, isHistory);
        DynamicObject dynamicObject = col.get(0);
        // 单据标识
        String billid = (String) dynamicObject.get("billid");
        // 单据类型
        long billtypeid = (long) dynamicObject.get("billtype");
        // 任务属性
        String qualityjudge = dynamicObject.getString("tasktypeid.qualityjudge");
        if ("4".equals(qualityjudge)) {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(),
                    TaskQueryServiceHelper.findParentBillId(id, !isHistory));
        } else if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
            ViewFlowchartUtil.viewFlowchart(log, this.getView(), billid);
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billid);
        }
    }

    /**
     * Turns the quality-check form's close code into a five-second success notice. An unknown code
     * shows no notice, and the list is refreshed in every case.
     */
    private void doQuaTaskMsgAction(String msg) {
        if ("submit".equals(msg)) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("提交成功。", "MytaskListPlugin_30", "ssc-task-formplugin"), 5000);
        } else if ("haschecked".equals(msg)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("任务已发送给整改人进行整改。", "MytaskListPlugin_31", "ssc-task-formplugin"), 5000);
        } else if ("hasreturnorignalperson".equals(msg)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("任务已发送给质检员进行复核。", "MytaskListPlugin_32", "ssc-task-formplugin"), 5000);
        } else if ("returncheck".equals(msg)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("任务已退回给整改人进行再次整改。", "MytaskListPlugin_33", "ssc-task-formplugin"), 5000);
        } else if ("hasreviewd".equals(msg)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("任务已完成质检。", "MytaskListPlugin_34", "ssc-task-formplugin"), 5000);
        }
        this.refreshBillListAp(true);
    }

    /**
     * Opens the fetch-task form for the cached shared-service center, along with the bill type
     * parameters taken in initialize. Without a center id, only an OK box is shown. The result
     * returns through action_asktask to askTaskAction.
     */
    private void askTaskOp() {
        FormShowParameter parameEdit = new FormShowParameter();
        String sscIDStr = this.getPageCache().get("sscid.id");
        if (sscIDStr == null) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("未维护共享中心，无法获取任务。", "MytaskListPlugin_13", "ssc-task-formplugin"),
                            MessageBoxOptions.OK);
            return;
        }
        parameEdit.setFormId("task_taskask");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("sscid.id", sscIDStr);// 共享中心
        parameEdit.setCustomParam("taskbillType", billTypeClass);// 单据类型
        parameEdit.setCustomParam("taskbill", billType);// 业务单据
        // 回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "action_asktask");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * Shows only the first message present, checking "success", then "parent", then "local". A
     * success message uses the success style; the other two use a tip. The operation log entry is
     * written whenever data came back, and the list is refreshed afterwards.
     */
    private void askTaskAction(Map<String, StringBuffer> dataMap) {
        // 获取成功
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
            // 记录日志
            MultiLangEnumBridge opName =
                    new MultiLangEnumBridge("获取任务", "MytaskListPlugin_71", "ssc-task-formplugin");
            MultiLangEnumBridge opDes =
                    new MultiLangEnumBridge("获取任务操作。", "MytaskListPlugin_70", "ssc-task-formplugin");
            OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null,
                    "task_task", "askTask", opName, opDes);
            LogServiceHelper.addLog(opLogAppInfo);
        }
        this.refreshBillListAp(true);
    }

    /**
     * Opens the state-change chart for one task that is not a quality-check task. Ids are
     * collected into a set, so a duplicated key counts once. The cached pool type is passed along
     * as state_trace_pooltype.
     */
    private void stateTracker() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        Set<Long> taskIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一行数据。", "MytaskListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        if (QualityCheckSchemeUtil.isQualityCheckTask(taskIds.toArray(), entityName)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。",
                            "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }
        List<Long> taskidList = new ArrayList<>(taskIds);
        FormShowParameter parameterEdit = new FormShowParameter();
        parameterEdit.setFormId("task_statechangeshow");
        parameterEdit.setCustomParam("taskdis", taskidList);
        parameterEdit.setCustomParam("state_trace_pooltype", this.getPageCache().get("pooltype"));
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_mytask");
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameterEdit);
    }

    /**
     * Starts a rescan by checking the task and its image, then opening the rescan reason list; the
     * rescan itself runs in reScanAction. checkTaskState("5") requires a to-be-audited or
     * reupload-image task and caches its id, which openRescanDialog reads. The image record is
     * found by billid, and only image states "2" and "4" open the dialog. Any other state, or a
     * bill without an image number, gives the upload tip.
     */
    private void reScan() {
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。",
                            "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }
        if (this.checkTaskState("5")) {
            long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
            String billid = (String) col.get(0).get("billid");
            String imageEntityName = "billimagemaintain";
            String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
            QFilter qFilter = new QFilter("billid", "=", billid);
            DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[]{qFilter});
            String imageNumber = null;
            if (image != null) {
                imageNumber = image.get("imagenumber").toString();
            }
            if (kd.bos.util.StringUtils.isEmpty(imageNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin"));
                return;
            }
            try {
                // 获取影像信息
                DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
                if (imageInfo.getString("imagestate").equals("2")
                        || imageInfo.getString("imagestate").equals("4")) {
                    this.openRescanDialog();
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin"));
                }
            } catch (Exception e) {
                log.error("退扫更新表出错：" + e.getMessage(), e);
                this.getView()
                        .showErrorNotification(String.format(
                                ResManager.loadKDString("退扫更新表出错：%s。",
                                        "MytaskListPlugin_16", "ssc-task-formplugin"),
                                e.getMessage()));
            }
        }
    }

    /**
     * Performs the rescan after the reasons were chosen. The reason ids are turned into text, the
     * image service is told to rescan, and a state-change row plus the task's message and rescan
     * state are written. The image record is set to "3", and for a single selection the task also
     * stores the reason text and approveop "4". Any failure is logged and rethrown as
     * KDBizException with the stack trace in its message, so the list refresh at the end is
     * skipped.
     */
    private void reScanAction(Map<String, Object> dataMap) {
        @SuppressWarnings("unchecked")
        List<Long> rescanids = (List<Long>) dataMap.get("rescanids");
        RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
        String rescan = rescanSelectorUtil.transformRescan(rescanids);

        List<Long> selectedRowIds = this.getSelectedRowIds();
        if (selectedRowIds.isEmpty()) {
            return;
        }

        Long taskId = selectedRowIds.get(0);
        DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(taskId, false);
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        String billid = (String) col.get(0).get("billid");
        String imageEntityName = "billimagemaintain";
        String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
        QFilter qFilter = new QFilter("billid", "=", billid);
        DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[]{qFilter});
        String imageNumber = "";
        if (image != null) {
            imageNumber = image.get("imagenumber").toString();
        }
        try {
            log.info("--imagenumber：" + imageNumber + " billid:" + billid);
            SscImageServiceHelper.rescan(imageNumber, billid, rescan);
            // 插入状态跟踪表
            this.insertStateChange(null, null, "5");
            // 将影像状态改为退扫
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
            // 更新任务收件夹
            updateTaskMsg(null, rescan, "5");

            // The reason text and approveop are written only when exactly one row is selected.
            if (selectedRowIds.size() == 1) {
                Long taskid = selectedRowIds.get(0);
                // 在任务上写上退扫原因
                QFilter toDisfilter = new QFilter("id", "in", taskid);
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("task_task",
                        "pooltype,state,innermsg,completetime,bizdata_tag,apprevalmessage,billtype,approveop,decisionitem,unpassreasonid,pendingopinion,rescanopinion,unpassreasondesc,unpassreasondata",
                        new QFilter[]{toDisfilter});
                taskObj.set("rescanopinion", rescan);
                // cancelReScan later resets approveop to "1" through saveApproveop.
                taskObj.set("approveop", "4");
                SaveServiceHelper.save(new DynamicObject[]{taskObj});
            }
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("退回重扫成功", "MytaskListPlugin_35", "ssc-task-formplugin"));
        } catch (Exception exception) {
            log.error("退扫通知出错：" + exception.getMessage() + "\n" + ExceptionUtil.getStackTrace(exception));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("退扫出错！出错原因：%s", "MytaskListPlugin_36", "ssc-task-formplugin"),
                            exception.getMessage() + "\n" + ExceptionUtil.getStackTrace(exception)));
        }
        this.refreshBillListAp(true);
    }

    /**
     * 任务退扫
     */
    private void openRescanDialog() {
        // Opens the rescan reason list, filtered to reasons configured for the task's bill type
        // and task type and shared with its shared-service center. It reads the task id cached by
        // checkTaskState. It first re-checks that the task is still in task_task, because an audit
        // or reassignment may have removed it since.
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALRESCAN);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        String taskid = this.getPageCache().get("taskid");

        //校验是否被审核或重分配
        boolean exists = QueryServiceHelper.exists("task_task", new QFilter("id", "=", Long.valueOf(taskid)).toArray());
        if (!exists) {
            //不存在
            view.showErrorNotification(ResManager.loadKDString("该任务已被审核或重分配，请刷新后重试。", "MytaskListPlugin_64", "ssc-task-formplugin"));
            return;
        }

        List<Long> taskIds = new ArrayList<Long>(1);
        taskIds.add(Long.valueOf(taskid));
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (null == billTypeList || billTypeList.size() == 0) {
            view.showErrorNotification(
                    ResManager.loadKDString("未能打开“退扫原因列表”。错误原因：未查询到此任务的业务单据。",
                            "TaskApprevalPlugin_53", "ssc-task-formplugin"));
            return;
        }
        if (null == taskTypeList || taskTypeList.size() == 0) {
            view.showErrorNotification(
                    ResManager.loadKDString("打开退扫原因列表失败，未查询到此任务的任务类型。",
                            "TaskApprevalPlugin_54", "ssc-task-formplugin"));
            return;
        }
        RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
        // Only the first bill type and task type entries are used; the list holds a single task
        // here.
        Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        // 是否共享
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason", billInfo.get("sscid").get(0));
        filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter));
        para.setListFilterParameter(filter);
        para.setCloseCallBack(new CloseCallBack(this, ACTION_RESCANREASON));
        view.showForm(para);
    }

    /**
     * Opens the pause reason form for audit tasks, passing the shared-service center from the
     * first task's bill info. The result returns through ACTION_REPENDING to pauseActionNew.
     */
    private void openPendingDialog(List<Long> taskIds) {
        IFormView sview = this.getView();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("task_pendingreasonsel");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        ListSelectedRowCollection selectedRows =
                ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }

        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        Long sscid = billInfo.get("sscid").get(0);
        para.setCustomParam("sscid", String.valueOf(sscid));
        para.setCloseCallBack(new CloseCallBack(this, ACTION_REPENDING));
        sview.showForm(para);
    }

    /**
     * Reverses a rescan for one task. checkTaskState("20") requires the task to be in rescan state
     * and caches its id. After the image service is told, a state-change row records the move from
     * rescan back to to-be-audited, and the image record is set to "2". The task is then set to
     * to-be-audited with an empty opinion and the localized cancel-rescan inner message, and
     * approveop is reset to "1". A failure shows a tip, and the list is refreshed either way.
     */
    private void cancelReScan() {
        String entityName = this.getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
            return;
        }
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。",
                            "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }
        List<Long> selectedRowIds = new ArrayList<>(10);
        String imageNumber;
        if (this.checkTaskState("20")) {
            long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            selectedRowIds.add(id);
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
            String billid = (String) col.get(0).get("billid");
            String imageEntityName = "billimagemaintain";
            String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
            QFilter qFilter = new QFilter("billid", "=", billid);
            DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[]{qFilter});
            imageNumber = "";
            if (image != null) {
                imageNumber = image.get("imagenumber").toString();
            }
            if (kd.bos.util.StringUtils.isEmpty(imageNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("单据无影像，请先上传影像。", "MytaskListPlugin_10", "ssc-task-formplugin"));
                return;
            }
            try {
                log.info("通知--imagenumber：" + imageNumber + "billid:" + billid);
                SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");
                // 插入状态跟踪表
                String innerMsg = ResManager.loadKDString("取消退回重扫",
                        "MytaskListPlugin_17", "ssc-task-formplugin");
                // The same localized text becomes both the state-change inner message and the
                // task's innerMsg through updateTaskMsg.
                this.insertStateChange("", innerMsg, "20");
                // 将影像状态改为正常
                SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");
                // 更新任务收件夹
                updateTaskMsg(innerMsg, "", "20");
                // 更新任务的审批操作
                saveApproveop(selectedRowIds);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("取消退扫成功", "MytaskListPlugin_18", "ssc-task-formplugin"));
            } catch (Exception e) {
                log.error("取消退扫出错：" + e.getMessage(), e);
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("取消退扫出错，错误原因：%s。", "MytaskListPlugin_19",
                                        "ssc-task-formplugin"),
                                e.getMessage()));
            }
            this.refreshBillListAp(true);
        }
    }

    /**
     * Opens the light-analysis page in a new main tab. It hands over the list's current filters as
     * a general filter string, the page id, the user id and the task entity for the pool. The new
     * page gets the same parent page as this list.
     */
    private void qingView() {
        FormShowParameter showParameter = new FormShowParameter();
        String pageId = this.getView().getPageId();
        BillList list = (BillList) this.getControl("billlistap");
        String poolType = this.getPageCache().get("pooltype");
        String entityName = getTaskEntityFromCache(poolType);
        showParameter.setCustomParam("billFormId", entityName);
        String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.getFilterParameter().getQFilters(), false);
        IFormView view = this.getView();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("pageId", pageId);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        showParameter.setCaption(ResManager.loadKDString("我的任务轻分析", "MytaskListPlugin_20", "ssc-task-formplugin"));
        FormShowParameter parent = this.getView().getFormShowParameter();
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * Pauses the selected tasks after sorting them into quality-check tasks and audit tasks, which
     * must not be mixed. For quality tasks, the dialog opens unless none of them is pausable; for
     * example, three selected with two not pausable still opens with all three ids. For audit
     * tasks, every task must be to-be-audited or reupload-image. The wording of the tip depends on
     * whether any selected bill uses images.
     */
    private void pauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        Set<Long> taskList = new HashSet<>(8);
        boolean isuseimage = false;
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
            taskList.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = selectedRowData.get(0);
            // A positive sample library id marks a quality-check task.
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            String state = taskDo.getString("state");
            // One image-using bill in the selection is enough to choose the image wording.
            isuseimage = isuseimage || taskDo.getBoolean("billtype.isuseimage");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskList);
        if (hasQualityTask && hasAuditTask) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务和质检任务。",
                    "MytaskListPlugin_67", "ssc-task-formplugin"));
        } else if (hasQualityTask) {
            if (taskIds.size() == abnormalQualityTask) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改或待复核的质检任务。",
                        "MytaskListPlugin_66", "ssc-task-formplugin"));
            } else {
                openQualityPendingDialog(taskIds);
            }
        } else if (hasAuditTask) {
            if (abnormalAuditTask > 0) {
                if (isuseimage) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。", "MytaskListPlugin_25", "ssc-task-formplugin"));
                    return;
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“待处理”状态的任务才可以暂挂。", "MytaskListPlugin_79", "ssc-task-formplugin"));
                    return;
                }
            }
            openPendingDialog(taskIds);
        }
    }

    /**
     * 质检任务暂挂
     */
    private void openQualityPendingDialog(List<Long> taskIds) {
        // The quality pause form receives the ids. Its result returns through ACTION_QC_REPENDING,
        // where QualityApprovalPendingHelper handles it before the refresh.
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = this.getView();
            FormShowParameter para = new FormShowParameter();
            para.setFormId("task_qcpendingreasonsel");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            para.setCloseCallBack(new CloseCallBack(this, ACTION_QC_REPENDING));
            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }

    /**
     * Pauses each selected task through the ITaskService taskApproveByPend service, with the
     * chosen reason ids and text. The first failure shows its message and stops: a tip when
     * msgType is empty or WARN, an error when it is ERROR. Tasks handled before the failure stay
     * paused, and the list is not refreshed. Only when all tasks succeed is the list refreshed and
     * success shown; an empty selection does nothing.
     */
    @SuppressWarnings("unchecked")
    private void pauseActionNew(Map<String, Object> dataMap) {
        // pendingids reason
        List<Long> selectedRowIds = this.getSelectedRowIds();
        List<Long> pendingids = (List<Long>) dataMap.get("pendingids");
        String pending = (String) dataMap.get("reason");
        if (!CollectionUtils.isEmpty(selectedRowIds)) {
            for (Long taskId : selectedRowIds) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("taskId", taskId);
                // 获取当前用户
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("pendingOpinionList", pendingids);
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("reason", pending);
                paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap =
                        (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                                "taskApproveByPend", new Object[]{paramMap});
                String success = (String) resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String) resultMap.get("msg");
                    String msgType = (String) resultMap.get("msgType");
                    if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        this.getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        this.getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            this.refreshBillListAp(true);
            this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。",
                    "MytaskListPlugin_49", "ssc-task-formplugin"));
        }
    }

    /**
     * Cancels the pause for the selection, splitting quality-check and audit tasks as pauseOp
     * does. Quality tasks go to QualityApprovalPendingHelper unless none of them can be resumed.
     * Audit tasks must all be paused; they are resumed one at a time through
     * taskApproveByCancelPend, stopping at the first failure with its message. The method does not
     * refresh the list; both callers refresh after it.
     */
    private void cancelPauseOp() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。",
                            "MytaskListPlugin_1", "ssc-task-formplugin"));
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
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            String state = taskDo.getString("state");
            if (isQualityTask) {
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                hasAuditTask = true;
                if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<>(taskIdSet);
        if (hasQualityTask && hasAuditTask) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿同时选择审核任务和质检任务。",
                    "MytaskListPlugin_67", "ssc-task-formplugin"));
        } else if (hasQualityTask) {
            if (taskIds.size() == abnormalQualityTask) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“质检暂挂”、“整改暂挂”、“复核暂挂”的质检任务。",
                        "MytaskListPlugin_68", "ssc-task-formplugin"));
            } else {
                // The helper cancels the pauses, and qualityCancelPauseAction reports its returned
                // data on this view.
                Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
                QualityApprovalPendingHelper.qualityCancelPauseAction(this.getView(), returnData);
            }
        } else if (hasAuditTask) {
            if (abnormalAuditTask > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂。", "MytaskListPlugin_27", "ssc-task-formplugin"));
                return;
            }
            for (Long taskId : taskIds) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("taskId", taskId);
                // 获取当前用户
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap =
                        (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                                "taskApproveByCancelPend", new Object[]{paramMap});
                String success = (String) resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String) resultMap.get("msg");
                    String msgType = (String) resultMap.get("msgType");
                    if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        this.getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        this.getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。",
                    "MytaskListPlugin_48", "ssc-task-formplugin"));
        }
    }

    /**
     * Used by cancelReScan: sets approveop to "1" on every given task and saves them all in one
     * call.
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
     * Opens the priority picker for selected tasks that are not quality-check tasks; it is skipped
     * entirely when the page was opened from task_administrate. Every task must be to-be-audited
     * or reupload-image, and the tip wording depends on the task's bill-type image flag. The
     * picker is single-select and lists only enabled levels whose ids are among the selected
     * tasks' current priorities.
     */
    private void modifyTaskPriorityOp() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String form = (String) parameter.getCustomParam("formId");
        // 从 task_administrate 打开时不处理
        if ("task_administrate".equals(form)) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }

        // 质检任务校验
        String entityName = this.getTaskEntityFromCache();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。",
                            "MytaskListPlugin_3", "ssc-task-formplugin"));
            return;
        }

        Set<Long> selectedRowIds = selectedRows.stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + ""))
                .collect(Collectors.toSet());
        Map<Long, Boolean> isuseimageMap = new HashMap<>(selectedRowIds.size());
        // The data set is closed by try-with-resources once the image flags are copied into the
        // map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("TaskListButtonPlugin#modifyTaskPriorityOp",
                "task_task",
                "id,billtype.isuseimage",
                new QFilter[]{new QFilter("id", "in", selectedRowIds)}, null)) {
            for (Row row : dataSet) {
                isuseimageMap.put(row.getLong("id"), row.getBoolean("billtype.isuseimage"));
            }
        }

        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
        Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());
        for (Map<String, Object> map : myTaskListInfo) {
            String state = (String) map.get("state");
            Long id = (Long) map.get("id");
            if (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                //处理状态为待处理和影像重传
            } else {
                if (isuseimageMap.get(id)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以修改优先级。",
                            "MytaskListPlugin_28", "ssc-task-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以修改优先级。",
                            "MytaskListPlugin_80", "ssc-task-formplugin"));
                }
                return;
            }
            // Priorities are collected only from tasks that passed the state check; a failing task
            // ends the method before the picker opens.
            Long priority = (Long) map.get("priority");
            priorityIdSet.add(priority);
        }
        // Cached only after every task passed the state check; modifyPriorityAction reads it when
        // the picker closes.
        this.getPageCache().put(SELECTED_TASK_INFO, SerializationUtils.toJsonString(selectedRowIds));
        // 打开优先级选择界面
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setHasRight(true);
        para.setShowTitle(false);
        para.setCloseCallBack(new CloseCallBack(this, ACTION_MODIFYPRIORITY));
        para.setIsolationOrg(false);
        ListFilterParameter filter = new ListFilterParameter();
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);
        this.getView().showForm(para);
    }

    /**
     * 修改优先级回调
     */
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        // The first selected level is the target. The cached task ids are sent with it to the
        // ITaskService taskModifyPriority service, and TaskModifyPriority reports the result using
        // the number of tasks. When the cache holds no ids, taskIdList stays empty and is not put
        // into the parameters.
        ListSelectedRow returnData = selRowCollection.get(0);

        Long targetLevelId = (Long) returnData.getPrimaryKeyValue();
        Set<Long> pkIdSet = SerializationUtils.fromJsonString(this.getPageCache().get(SELECTED_TASK_INFO), Set.class);
        Map<String, Object> paramMap = new HashMap<>(8);
        List<Long> taskIdList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(pkIdSet)) {
            taskIdList = new ArrayList<>(pkIdSet);
            paramMap.put("taskIdList", taskIdList);
        }
        // 当前用户
        Long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("targetLevelId", targetLevelId);
        paramMap.put("adjustSource", PriorityDownAdjustEnum.MY_TASK_LIST.getValue());
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("ssc", "task", "ITaskService", "taskModifyPriority", new Object[]{paramMap});
        TaskModifyPriority.taskModifyPriorityAction(this.getView(), resultMap, taskIdList.size());
        this.refreshBillListAp(true);
    }

    // 列表双击事件
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The default row-open is cancelled, so a double-click opens the task's approval or
        // quality-check page instead.
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
        showFormApprovalTask();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (ACTION_BILLHANDLING1.equalsIgnoreCase(actionId)) {
            this.refreshBillListAp(true);
            return;
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if (ACTION_DOQUATASK_MSG.equalsIgnoreCase(actionId)) {
            doQuaTaskMsgAction((String) returnData);
        } else if (ACTION_ASKTASK.equalsIgnoreCase(actionId)) {
            askTaskAction((Map<String, StringBuffer>) returnData);
        } else if (ACTION_MODIFYPRIORITY.equalsIgnoreCase(actionId)) {
            modifyPriorityAction((ListSelectedRowCollection) returnData);
        } else if (ACTION_RESCANREASON.equals(actionId)) {
            reScanAction((Map<String, Object>) returnData);
        } else if (ACTION_REPENDING.equals(actionId)) {
            pauseActionNew((Map<String, Object>) returnData);
        } else if (ACTION_PASS.equals(actionId)) {
            passAction((Map<String, Object>) returnData);
        } else if (ACTION_NOPASS.equals(actionId)) {
            noPassAction((Map<String, Object>) returnData);
        } else if (ACTION_REWITHDRAWAL.equalsIgnoreCase(actionId)) {
            withDrawalDialogAction((Map<String, Object>) returnData);
        } else if (ACTION_DECISIONITEMDIALOG.equalsIgnoreCase(actionId)) {
            this.decisionItemDialogAction((Map<String, Object>) returnData);
        } else if (ACTION_BATCHAUDIT.equalsIgnoreCase(actionId)) {
            this.batchProcessedAction((Map<String, Object>) returnData);
        } else if (ACTION_QC_REPENDING.equals(actionId)) {
            QualityApprovalPendingHelper.qualityPauseAction(this.getView(), (Map) returnData);
            this.refreshBillListAp(true);
        } else if ("showCirculationPage".equalsIgnoreCase(e.getActionId())) {
            this.getView()
                    .showSuccessNotification(String.format(
                            ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6",
                                    "ssc-task-formplugin"),
                            e.getReturnData()));
        }
    }

    /**
     * Sends a rejected task's image back for rescan during a repulse_both rejection. A bill
     * without an image number is only logged, and the rejection continues. An image in state "2"
     * or "4" is rescanned, recorded in the state-change table and set to "3", and the task is set
     * to rescan state with the opinion. Other image states are only logged. Exceptions propagate
     * to getTaskAndApprevalOld, which aborts the rejection.
     */
    private void checkRescan(String opinion, String innermsg, String rejectReason) throws Exception {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
        String billid = (String) col.get(0).get("billid");
        String imageEntityName = "billimagemaintain";
        String selectfields = "billid,imagenumber,imagestate,,billnumber,creatororgid";
        QFilter qFilter = new QFilter("billid", "=", billid);
        DynamicObject image = BusinessDataServiceHelper.loadSingle(imageEntityName, selectfields, new QFilter[]{qFilter});
        String imageNumber = "";
        if (image != null) {
            imageNumber = image.get("imagenumber").toString();
        }
        if (kd.bos.util.StringUtils.isEmpty(imageNumber)) {
            log.info("单据无影像，请先上传影像" + billid);
            return;
        }
        DynamicObject imageInfo = SscImageServiceUtil.getImageMapByImageNumber(imageNumber);
        if (imageInfo != null
                && (imageInfo.getString("imagestate").equals("2") || imageInfo.getString("imagestate").equals("4"))) {
            try {
                SscImageServiceHelper.rescan(imageNumber, billid, rejectReason);
                // 插入状态跟踪表
                this.insertStateChange(opinion, innermsg, "5");
                // 将影像状态改为退扫
                SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                // 更新任务收件夹
                updateTaskMsg(innermsg, opinion, "5");
                return;
            } catch (Exception e) {
                throw e;
            }
        } else {
            log.info("影像映射表的影像状态为退扫或重传，无法退回重扫" + billid);
        }
    }

    /**
     * 构建单据类型ID到绑定单据编码的map
     */
    private Map<Long, String> buildTypeMap() {
        // Loads every task_taskbill row without a filter and maps its id to the number of its
        // bound bill entity, leaving out rows without one. getNotExistsTaskData uses the map to
        // query each bill's own entity.
        DynamicObject[] billTypeDyObjs =
                BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);
        Map<Long, String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            if (!kd.bos.util.StringUtils.isEmpty(billTypeNum)) {
                billTypeMap.put(billTypeID, billTypeNum);
            }
        }
        return billTypeMap;
    }

    /**
     * 审核操作
     *
     * @param key
     * @param opinion
     * @param innermsg
     * @param formView
     */
    @SuppressWarnings("unchecked")
    public void getTaskAndAppreval(String key, List<Long> pkIds, String opinion, String innermsg, List<Object> withdrawalids,
                                   IFormView formView, boolean isBatchProcessing) {
        // For each task, every operation configuration row of its bill type gets one
        // doApproveOperation call. The bill is either loaded by id with ORM, which needs a numeric
        // billid, or rebuilt from the JSON snapshot in bizdata_tag with a serializer bound to the
        // bill's entity type. The map carries every value as a string, plus the withdrawal ids as
        // JSON and a decisionitem derived from the cached action. Outside batch mode, the list is
        // refreshed after every task, and dealSuccess is removed from the page cache at the end.
        if (pkIds != null && pkIds.size() != 0) {
            for (int m = 0; m < pkIds.size(); m++) {
                Long id = pkIds.get(m);
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
                for (int i = 0; i < col.size(); i++) {
                    String billid = col.get(i).get("billid").toString();
                    long billtypeid = (long) col.get(i).get("billtype");
                    String tasktypeid = col.get(i).getString("tasktypeid");
                    String personid = col.get(i).getString("personid");
                    String state = col.get(i).getString("state");
                    Object bizdata_tag = col.get(i).get("bizdata_tag");
                    String bizdata = null;
                    if (bizdata_tag != null) {
                        String bizdataString = bizdata_tag.toString();
                        if (!kd.bos.util.StringUtils.isEmpty(bizdataString)) {
                            bizdata = bizdataString;
                        }
                    }
                    Map<String, String> map = new HashMap<>();
                    DynamicObjectCollection collection =
                            TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                    String isEmed = col.get(i).getString("billtype.isembed");
                    // If the bill type has no configuration rows, there is nothing to call, and
                    // the tip is shown once per task row.
                    if (collection.size() > 0) {
                        for (int j = 0; j < collection.size(); j++) {
                            String billType = (String) collection.get(j).get("bindbill.number");
                            String erpNumber = collection.get(j).getString("externalerp" +
                                    ".number");
                            DynamicObject dataEntity = null;
                            if (bizdata == null) {
                                ORM orm = ORM.create();
                                dataEntity = orm.getById(billType, Long.parseLong(billid));
                            } else {
                                // 构建序列化绑定类
                                DynamicObjectSerializationBinder binder =
                                        new DynamicObjectSerializationBinder(
                                                (DynamicObjectType) ORM.create().getDataEntityType(billType));
                                // 取得序列化工具
                                DcJsonSerializer jser = new DcJsonSerializer(binder);
                                dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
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
                            // bd_nopass maps to "1", repulse to "2" and repulse_both to "4". Any
                            // other cached action, including the null that pass() stores, adds no
                            // decisionitem.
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
                        formView.showTipNotification(
                                ResManager.loadKDString("业务单据不存在或配置的操作不存在。",
                                        "MytaskListPlugin_29", "ssc-task-formplugin"));
                    }
                }
                if (!isBatchProcessing) {
                    // 更新界面
                    this.refreshBillListAp(true);
                }
            }
            formView.getPageCache().remove("dealSuccess");
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
        }
    }

    @SuppressWarnings("unchecked")
    public void getTaskAndApprevalExt(String key, String opinion, String innermsg, List<Long> taskIds,
                                      List<Object> decisionItemIds, List<Object> withdrawalids, IFormView formView, boolean isBatchProcessing) {
        if (taskIds != null && taskIds.size() != 0) {
            if (decisionItemIds != null && decisionItemIds.size() != 0) {
                for (int m = 0; m < taskIds.size(); m++) {
                    Long id = taskIds.get(m);
                    DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
                    for (int i = 0; i < col.size(); i++) {
                        String billid = col.get(i).get("billid").toString();
                        long billtypeid = (long) col.get(i).get("billtype");
                        String tasktypeid = col.get(i).getString("tasktypeid");
                        String personid = col.get(i).getString("personid");
                        String state = col.get(i).getString("state");
                        Object bizdata_tag = col.get(i).get("bizdata_tag");
                        String bizdata = null;
                        if (bizdata_tag != null) {
                            String bizdataString = bizdata_tag.toString();
                            if (!kd.bos.util.StringUtils.isEmpty(bizdataString)) {
                                bizdata = bizdataString;
                            }
                        }
                        Map<String, String> map = new HashMap<>(16);
                        DynamicObjectCollection collection =
                                TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                        String isEmed = col.get(i).getString("billtype.isembed");
                        if (collection.size() > 0) {
                            for (int j = 0; j < collection.size(); j++) {
                                String billType = (String) collection.get(j).get("bindbill.number");
                                String erpNumber = collection.get(j).getString("externalerp.number");
                                DynamicObject dataEntity = null;
                                if (bizdata == null) {
                                    ORM orm = ORM.create();
                                    dataEntity = orm.getById(billType, Long.parseLong(billid));
                                } else {
                                    // 构建序列化绑定类
                                    DynamicObjectSerializationBinder binder =
                                            new DynamicObjectSerializationBinder(
                                                    (DynamicObjectType) ORM.create().getDataEntityType(billType));
                                    // 取得序列化工具
                                    DcJsonSerializer jser = new DcJsonSerializer(binder);
                                    dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                                }
                                map.put("billtypeid", billtypeid + "");
                                map.put("billTypeKey", billType);
                                map.put("billid", billid + "");
                                map.put("taskID", id + "");
                                map.put("innermsg", innermsg);
                                map.put("opinion", opinion);
                                map.put("isEmbed", isEmed);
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
                                    map.put("decisionitem", "1");
                                } else if ("repulse".equals(action)) {
                                    map.put("decisionitem", "2");
                                } else if ("repulse_both".equals(action)) {
                                    map.put("decisionitem", "4");
                                }
                                TaskApprevalUtil.doApproveOperation(key, dataEntity, map, formView, null, null, false);
                            }
                        } else {
                            formView.showTipNotification(
                                    ResManager.loadKDString("业务单据不存在或配置的操作不存在。",
                                            "MytaskListPlugin_29", "ssc-task-formplugin"));
                        }
                    }
                    if (!isBatchProcessing) {
                        // 更新界面
                        this.refreshBillListAp(true);
                    }
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请配置决策项，决策项不允许为空。",
                                "MytaskListPlugin_40", "ssc-task-formplugin"));
            }
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
        }
    }

    // 列表单据超链接事件
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Every hyperlink's default action is cancelled; only the subject column opens the task
        // page.
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        String fielldName = args.getHyperLinkClickEvent().getFieldName();
        if ("subject".equals(fielldName)) {
            showFormApprovalTask();
        }
    }

    /**
     * Opens the right page for the focused task. The completed pool reads task_taskhistory and
     * sets no close callback. The processing pool reads task_task and refreshes the list on close
     * through ACTION_BILLHANDLING1. HR centers use HR forms for approval and handling tasks,
     * quality samples open the quality-check page, and all other tasks open the standard approval
     * page.
     */
    private void showFormApprovalTask() {
        ListSelectedRow selectedRowInfo = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
        String poolType = this.getPageCache().get("pooltype");
        if (selectedRowInfo == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
        boolean isHisTask = true;
        String entityName = "task_taskhistory";
        CloseCallBack closeCallBack = null;
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            isHisTask = false;
            entityName = "task_task";
            closeCallBack = new CloseCallBack(this, ACTION_BILLHANDLING1);
        }
        QFilter idFilter = new QFilter("id", "=", taskId);
        DynamicObject simpleTaskObj = QueryServiceHelper.queryOne(entityName, "id, personid.id, qualitysamplelibrary.id," +
                "tasktypeid.qualityjudge", new QFilter[]{idFilter});
        if (simpleTaskObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("任务已删除，请刷新任务列表。",
                    "MytaskListPlugin_52", "ssc-task-formplugin"));
            return;
        }
        // The owner check runs only in the processing pool and is skipped when the cached state is
        // to-be-tracked.
        if (!isHisTask && !(TaskStateEnum.TO_BE_TRACKED.getValue().equals(this.getPageCache().get("state")))
                && (RequestContext.get().getCurrUserId() != simpleTaskObj.getLong("personid.id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("此任务已重分配，请刷新页面。",
                    "MytaskListPlugin_0", "ssc-task-formplugin"));
            return;
        }
        Object sscType = this.getView().getFormShowParameter().getCustomParam("sscType");
        String qualityjudge = simpleTaskObj.getString("tasktypeid.qualityjudge");
        // The lambdas need an effectively final variable, and isHisTask is reassigned above, so
        // its negation is copied here.
        boolean ifProcessing = !isHisTask;
        // HR共享中心，审批任务和办理任务使用HR的处理页面
        if (SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.APPROVETASK.getValue().equals(qualityjudge)) {
            TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask, closeCallBack,
                    TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), (p, task) -> {
                        p.setFormId("hstc_taskapprove_billhr");
                        p.setCustomParam("ifProcessing", ifProcessing);
                        p.setCustomParam("sscid", task.getLong("sscid.id"));
                    });
        } else if (SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.HANDLE_TASK.getValue().equals(qualityjudge)) {
            TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask, closeCallBack,
                    TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), (p, task) -> {
                        p.setFormId("hstc_taskapprove_acthr");
                        p.setCustomParam("ifProcessing", ifProcessing);
                        p.setCustomParam("sscid", task.getLong("sscid.id"));
                    });
        } else if (simpleTaskObj.getLong("qualitysamplelibrary.id") > 0) {
            // 跳转到质检表单
            closeCallBack = new CloseCallBack(this, ACTION_DOQUATASK_MSG);
            // 是否采样中任务
            boolean isTracked = (TaskStateEnum.TO_BE_TRACKED.getValue().equals(this.getPageCache().get("state")));
            // Quality pages always get the ACTION_DOQUATASK_MSG callback set just above, even in
            // the completed pool, so doQuaTaskMsgAction can show their result code.
            TaskApprevalHelper.showFormToQualityCheck(this.getView(), taskId, isHisTask, closeCallBack,
                    TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue(), isTracked);
        } else {
            TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask, closeCallBack,
                    TaskApprovePageInvokerEnum.MY_TASK_LIST.getValue());
        }
    }

    /**
     * Updates the cached task, not the current selection. Operation "5" sets rescan state and "20"
     * sets to-be-audited; both store the opinion cut to its first 2000 characters, so a
     * 2500-character opinion keeps characters 0 to 1999. Any other operation only sets
     * to-be-audited. The inner message is written only when it is non-empty. For "5" and "20", the
     * opinion must not be null, because its length is read.
     */
    private void updateTaskMsg(String msg, String opinion, String operation) {
        Long taskid = Long.parseLong(this.getPageCache().get("taskid"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task",
                "id,state,apprevalmessage,innerMsg");
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
            obj.set("apprevalmessage",
                    opinion.length() > 2000 ?
                            opinion.substring(0, 2000) : opinion);
        } else if (operation.equals("20")) {
            obj.set("apprevalmessage",
                    opinion.length() > 2000 ? opinion.substring(0,
                            2000) : opinion);
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        if (!kd.bos.util.StringUtils.isEmpty(msg)) {
            obj.set("innerMsg", msg);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Writes one task_statechange row for the cached task, taking the bill type and task type from
     * the first selected row. Operation "5" records a move from to-be-audited to rescan, and "20"
     * records the move back; other operations leave the old and new states unset. The operator id
     * is the current user id parsed as a long.
     */
    private void insertStateChange(String rescanmsg, String innermsg, String operation) {
        Long taskid = Long.parseLong(this.getPageCache().get("taskid"));
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + "");
        DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
        long billtypeid = (long) col.get(0).get("billtype");
        long tasktypeid = (long) col.get(0).get("tasktypeid");

        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        long operatorid = Long.parseLong(RequestContext.get().getUserId());

        ORM orm = ORM.create();
        DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
        stateChangeobj.set("message", rescanmsg);
        stateChangeobj.set("innermsg", innermsg);
        stateChangeobj.set("operatorid", operatorid);
        stateChangeobj.set("operation", operation);
        stateChangeobj.set("changetime", changetime);
        stateChangeobj.set("jobid", taskid);
        stateChangeobj.set("tasktype", tasktypeid);
        stateChangeobj.set("billtype", billtypeid);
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
     * Checks the first selected row for rescan ("5") or cancel rescan (any other value). The task
     * is read from task_task, so tasks that have left that table are reported as not existing.
     * Rescan needs to-be-audited or reupload-image state; cancel rescan needs rescan state.
     */
    private boolean checkTaskState(String operation) {
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return false;
        }
        Long taskid = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // The id is cached before the existence and state checks, so it is in place even when this
        // method returns false.
        this.getPageCache().put("taskid", taskid.toString());
        QFilter filter = new QFilter("id", "=", taskid);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject obj = QueryServiceHelper.queryOne("task_task",
                "id, state,billtype.isuseimage,tasktypeid.qualityjudge", filters);
        if (obj == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("任务不存在。", "MytaskListPlugin_43", "ssc-task-formplugin"));
            return false;
        }
        String taskState = obj.getString("state");
        if (operation.equals("5")) {
            if (TaskStateEnum.TO_BE_AUDIT.getValue().equals(taskState)
                    || TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(taskState)) {
                return true;
            } else {
                this.getView()
                        .showTipNotification(ResManager
                                .loadKDString("只有“待处理”或“影像重传”状态的审单任务才可以退扫。", "MytaskListPlugin_44", "ssc-task-formplugin"));
                return false;
            }
        } else {
            if (TaskStateEnum.RESCAN.getValue().equals(taskState)) {
                return true;
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择退扫状态的任务。",
                                "MytaskListPlugin_45", "ssc-task-formplugin"));
                return false;
            }
        }
    }

    /**
     * Converts each selected key through its text form, so numeric keys of any type become Long.
     * Selection order is kept, and an empty selection gives an empty list.
     */
    private List<Long> getSelectedRowIds() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        List<Long> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * 弹出任务决策项
     *
     * @param view
     * @param operationKey
     * @param taskIds
     * @param selectRows
     */
    private void openDecisionItemDialog(IFormView view, String operationKey, List<Long> taskIds,
                                        List<Object> selectRows, List<Object> selectWithDrawals, String opinion, String innermsg) {
        // Opens the decision item list for the given tasks, single-select. When relation ids
        // exist, the list is limited to them and to items shared with the first task's
        // shared-service center. The previously chosen item, or else the first relation, is then
        // preselected; for the reject key, a previous selection is also set as the selected rows.
        // Withdrawal ids, opinion and inner message travel along, so stepping back and forth keeps
        // them.
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALDECISIONITEMRELATION);
        para.setMultiSelect(false);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        // 获取合适的关联决策项合计
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(operationKey, taskIds);
        // 获取任务单据信息
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        if (!CollectionUtils.isEmpty(relationIds)) {
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("id", "in", relationIds));
            // 是否共享
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
            filter.setFilter(new QFilter("id", "in", relationIds).and(baseDataFilter));
            para.setListFilterParameter(filter);
            if (CollectionUtils.isEmpty(selectRows)) {
                para.setSelectedRow(relationIds.get(0));
            } else {
                para.setSelectedRow(selectRows.get(0));
            }
        }
        // 批退，根据选择行设置默认选中
        if (OPERATIONKEY_NOPASS.equalsIgnoreCase(operationKey) && !CollectionUtils.isEmpty(selectRows)) {
            para.setSelectedRows(selectRows.toArray());
        }
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("withdrawalids", selectWithDrawals);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_DECISIONITEMDIALOG);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * Only the reject key moves on. It opens the withdrawal list with the chosen decision items
     * and the nodeItemId returned by the decision list.
     */
    @SuppressWarnings("unchecked")
    private void decisionItemDialogAction(Map<String, Object> dataMap) {
        List<Object> decisionItemIds = (List<Object>) dataMap.get("decisionitemids"); // 决策项ID
        List<Object> withdrawalids = (List<Object>) dataMap.get("withdrawalids");
        List<Long> taskids = (List<Long>) dataMap.get("taskids");
        String operationkey = (String) dataMap.get("operationkey");
        String opinion = dataMap.get("opinion") == null ? null : dataMap.get("opinion").toString();
        String innermsg = dataMap.get("innermsg") == null ? null : dataMap.get("innermsg").toString();
        String nodeItemId = dataMap.get("nodeItemId") == null ? null : dataMap.get("nodeItemId").toString();
        if (OPERATIONKEY_NOPASS.equalsIgnoreCase(operationkey)) {
            openWithDrawalDialog(this.getView(), operationkey, taskids, decisionItemIds, withdrawalids, opinion, innermsg,
                    nodeItemId);
        }
    }

    /**
     * 弹出批退原因的列表
     *
     * @param view
     * @param operationKey 操作标识 nopass
     * @param taskIds      任务ID集合
     */
    public void openWithDrawalDialog(IFormView view, String operationKey, List<Long> taskIds,
                                     List<Object> decisionItemIds, List<Object> withdrawalids, String opinion, String innermsg, String nodeItemId) {
        // Opens the withdrawal reason list, limited to reasons configured for the first task's
        // bill type and task type and shared with its shared-service center. Any reasons chosen
        // before are preselected. Every collected value is passed on, and the close returns
        // through ACTION_REWITHDRAWAL to withDrawalDialogAction. Missing bill type or task type
        // data stops with an error notice.
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALWITHDRAWAL);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (null == billTypeList || billTypeList.size() == 0) {
            view.showErrorNotification(
                    ResManager.loadKDString("打开“批退原因列表”失败，未查询到此任务的业务单据。",
                            "MytaskListPlugin_46", "ssc-task-formplugin"));
            return;
        }
        if (null == taskTypeList || taskTypeList.size() == 0) {
            view.showErrorNotification(
                    ResManager.loadKDString("打开批退原因列表失败，未查询到此任务的任务类型。",
                            "MytaskListPlugin_47", "ssc-task-formplugin"));
            return;
        }
        // 设置默认的选中
        if (!CollectionUtils.isEmpty(withdrawalids) && withdrawalids.size() > 0) {
            para.setSelectedRows(withdrawalids.toArray());
        }

        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        Set<Long> idSet = withdrawalSelector
                .getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0), taskTypeList.get(0));
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        // 是否共享
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        filter.setFilter(new QFilter("id", "in", idSet).and(baseDataFilter));
        para.setListFilterParameter(filter);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("decisionitemids", decisionItemIds);
        para.setCustomParam("nodeItemId", nodeItemId);
        para.setCustomParam("bf", "task_task");
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_REWITHDRAWAL);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * Moves the reject flow according to the button pressed in the withdrawal list. btnup returns
     * to the decision item list, btndown goes on to the opinion dialog, and any other close stores
     * the chosen reasons for the first task straight away.
     */
    private void withDrawalDialogAction(Map<String, Object> dataMap) {
        String btnKey = dataMap.get("btnkey") == null ? null : dataMap.get("btnkey").toString();
        @SuppressWarnings("unchecked")
        List<Long> taskids = (List<Long>) dataMap.get("taskids");
        @SuppressWarnings("unchecked")
        List<Object> decisionItemIds = (List<Object>) dataMap.get("decisionitemids");
        @SuppressWarnings("unchecked")
        List<Object> withdrawalids = (List<Object>) dataMap.get("withdrawalids");
        String opinion = dataMap.get("opinion") == null ? null : dataMap.get("opinion").toString();
        String innermsg = dataMap.get("innermsg") == null ? null : dataMap.get("innermsg").toString();
        String nodeItemId = dataMap.get("nodeItemId") == null ? null : dataMap.get("nodeItemId").toString();
        if ("btnup".equalsIgnoreCase(btnKey)) {
            openDecisionItemDialog(this.getView(), OPERATIONKEY_NOPASS, taskids, decisionItemIds, withdrawalids,
                    opinion, innermsg);
        } else if ("btndown".equalsIgnoreCase(btnKey)) {
            openOpinionsAndInnerMsg4Repulse(OPERATIONKEY_NOPASS, decisionItemIds, taskids, withdrawalids, opinion,
                    innermsg, nodeItemId);
        } else {
            saveUnPassResion(withdrawalids, taskids.get(0));
        }
    }

    /**
     * Replaces the stored rejection reasons of one task: the old rows are deleted, then the reason
     * links and the task's unpass data are saved. The three writes share a new transaction,
     * separate from any caller's. An exception in any of them marks that transaction for rollback,
     * so none of the writes persist. An empty list changes nothing, and the elements must be Long
     * values.
     */
    private void saveUnPassResion(List<Object> withdrawalids, Long taskid) {
        if (withdrawalids.size() > 0) {
            WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
            List<Long> pkList = new ArrayList<>(10);
            for (Object item : withdrawalids) {
                pkList.add((Long) item);
            }
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    utils.deleteTaskWithdrawalUnpassById(taskid);
                    utils.saveTaskWithdrawalUnpass(pkList, taskid);
                    utils.saveTaskUnpass(pkList, taskid);
                } catch (Exception excption) {
                    txHandle.markRollback();
                }
            }
        }
    }

    /**
     * 批量处理方法
     *
     * @param opKey
     * @param opinion
     * @param innerMsg
     * @param pkIds
     * @param taskIds
     * @param decisionItemIds
     * @param withdrawalIds
     */
    private void batchProcessing(String opKey, String opinion, String innerMsg, List<Long> pkIds,
                                 List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds, String isEmbed) {
        // The progress form performs the approval; its close reaches batchProcessedAction through
        // ACTION_BATCHAUDIT.
        FormShowParameter showParameter =
                getBatchForm(opKey, opinion, innerMsg, pkIds, taskIds, decisionItemIds, withdrawalIds, isEmbed);
        this.getView().showForm(showParameter);
    }

    /**
     * 批量审核回调处理方法
     *
     * @param params
     */
    private void batchProcessedAction(Map<String, Object> params) {
        // The returned data is not read; completion is reported and the list refreshed in every
        // case.
        this.getView().showSuccessNotification(ResManager.loadKDString("批量审批完成",
                "MytaskListPlugin_50", "ssc-task-formplugin"));
        this.refreshBillListAp(true);
    }

    /**
     * 弹出批量审核表单参数
     *
     * @param opKey
     * @param opinion
     * @param innerMsg
     * @param pkIds
     * @param taskIds
     * @param decisionItemIds
     * @param withdrawalIds
     * @return
     */
    private FormShowParameter getBatchForm(String opKey, String opinion, String innerMsg, List<Long> pkIds,
                                           List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds, String isEmbed) {
        // The id lists are passed as JSON strings, BATCHCOUNT as batchcount and the cached isembed
        // flag as isEmbed.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_approval_progress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opkey", opKey);
        showParameter.getCustomParams().put("opinion", opinion);
        showParameter.getCustomParams().put("innerMsg", innerMsg);
        showParameter.getCustomParams().put("pkIds", SerializationUtils.toJsonString(pkIds));
        showParameter.getCustomParams().put("taskIds", SerializationUtils.toJsonString(taskIds));
        showParameter.getCustomParams().put("decisionitemids", SerializationUtils.toJsonString(decisionItemIds));
        showParameter.getCustomParams().put("withdrawalids", SerializationUtils.toJsonString(withdrawalIds));
        showParameter.getCustomParams().put("batchcount", BATCHCOUNT);
        showParameter.getCustomParams().put("isEmbed", isEmbed);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_BATCHAUDIT);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * 如果选择的任务超过单次处理上限，触发批量审核
     *
     * @param pkIds
     * @param taskIds
     * @return
     */
    private boolean isBatchProcessing(List<Long> pkIds, List<Long> taskIds) {
        // && binds tighter than ||, so either list alone at or above BATCHCOUNT is enough; for
        // example, 5 pkIds with 20 taskIds returns true.
        return pkIds != null && pkIds.size() >= BATCHCOUNT || taskIds != null && taskIds.size() >= BATCHCOUNT;
    }

    /**
     * Resolves the task entity from the cached pool type.
     */
    private String getTaskEntityFromCache() {
        String poolType = this.getPageCache().get("pooltype");
        return getTaskEntityFromCache(poolType);
    }

    /**
     * Only the completed pool maps to task_taskhistory; a null or any other pool type maps to
     * task_task.
     */
    private String getTaskEntityFromCache(String poolType) {
        return TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)
                ? "task_taskhistory"
                : "task_task";
    }

    /**
     * 刷新
     *
     * @param isClearSelRows 是否清空选行
     */
    private void refreshBillListAp(boolean isClearSelRows) {
        ((IListView) this.getView()).refresh();
        if (isClearSelRows) {
            BillList list = (BillList) this.getControl("billlistap");
            list.clearSelection();
        }
        // After the list, the parent page's refreshtree operation runs with nodeid set to this
        // page's shownodeid parameter, so the parent's tree is refreshed together with the list.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("shownodeid");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("nodeid", customParam);
        invokeParentOperation("refreshtree", operateOption);
    }

    /**
     * 获取合适的任务并审核操作
     *
     * @param pkIds
     * @param opinion
     * @param innerMsg
     * @param decisionItemIds
     * @param withdrawal
     * @param withdrawalIdList
     * @param formView
     */
    public int getTaskAndApprevalNew(String key, List<Long> pkIds, String opinion, String innerMsg, List<Object> decisionItemIds,
                                     String withdrawal, List<Object> withdrawalIdList, IFormView formView) {
        // Submits each task through TaskApproveService, with operation "1" for pass and "2" for
        // reject, the decisionItem derived from the cached action, the first decision item, the
        // reasons and the source bill. Processing stops at the first task that fails, after
        // showing its message as a tip, error or popup according to msgType. The count of tasks
        // approved so far is returned: three tasks failing at the second return 1, and the third
        // is never submitted. Each success also runs afterApproveSuccess.
        int totalSuccessCount = 0;
        for (Long taskId : pkIds) {
            DynamicObject taskDo = TaskApproveHelper.getTaskDo(taskId);
            String operation = "";
            if (OPERATIONKEY_PASS.equals(key)) {
                operation = "1";
            } else if (OPERATIONKEY_NOPASS.equals(key)) {
                operation = "2";
            }
            String decisionItem = "";
            String action = formView.getPageCache().get("action");
            if ("repulse".equals(action)) {
                decisionItem = "2";
            } else if ("repulse_both".equals(action)) {
                decisionItem = "4";
            }
            Long curDecisionItem = null;
            if (!CollectionUtils.isEmpty(decisionItemIds)) {
                // The first element is cast to Long, so decision ids must arrive as Long values.
                curDecisionItem = (Long) decisionItemIds.get(0);
            }
            String withdrawalId = "";
            if (!CollectionUtils.isEmpty(withdrawalIdList)) {
                withdrawalId = SerializationUtils.toJsonString(withdrawalIdList);
            }
            String nodeItemId = this.getPageCache().get("nodeItemId");
            // 组装参数
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("taskId", taskId);
            paramMap.put("operation", operation);
            // 获取当前用户
            long currUserId = RequestContext.get().getCurrUserId();
            paramMap.put("currentPersonId", currUserId);
            paramMap.put("decisionItem", decisionItem);
            paramMap.put("curDecisionItem", curDecisionItem);
            paramMap.put("opinion", opinion);
            paramMap.put("withdrawal", withdrawal);
            if (!kd.bos.util.StringUtils.isEmpty(withdrawalId)) {
                // The id list is included only when it is non-empty, while the joined reason names
                // in withdrawal are always sent.
                paramMap.put("withdrawalIdList", withdrawalIdList);
            }
            paramMap.put("innerMsg", innerMsg);
            paramMap.put("nodeItemId", nodeItemId);
            paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
            // 获取业务数据
            String billId = taskDo.getString("billid");
            String billType = taskDo.getString("billtype.bindbill.number");
            DynamicObject billData = TaskApproveHelper.geSourceBillData(billType, billId);
            paramMap.put("billData", billData);
            paramMap.put("view", this.getView());
            paramMap.put("model", null);
            paramMap.put("subView", null);
            // 提交审批
            TaskApproveService taskApproveService = new TaskApproveService();
            Map<String, Object> resultMap = taskApproveService.taskApproveSubmit(paramMap);
            String success = (String) resultMap.get("success");
            if ("false".equals(success)) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // 如果没有msgType，则当成警告
                if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    this.getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    this.getView().showErrorNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo = ResManager.loadKDString("审核出错",
                            "TaskApproveFormPlugin_14", "ssc-task-formplugin");
                    this.getView().showMessage(errorInfo, msg, MessageTypes.Default);
                }
                return totalSuccessCount;
            } else if ("true".equals(success)) {
                this.afterApproveSuccess(taskId, operation, withdrawalId);
                totalSuccessCount++;
            }
        }
        return totalSuccessCount;
    }

    /**
     * 审核成功后执行
     *
     * @param taskId
     * @param operation
     * @param withdrawalId
     */
    private void afterApproveSuccess(Long taskId, String operation, String withdrawalId) {
        // 获取已办任务
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        // 保存审核点描述信息
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, null, operation);

        // Runs after a successful approval. The check point info is stored, the withdrawal-ids
        // JSON is set as a credit workflow variable under the pass or reject key, and the credit
        // score is deducted using the history task loaded above. Operation "1" maps back to
        // OPERATIONKEY_PASS and "2" to OPERATIONKEY_NOPASS.
        HashMap<String, String> creditMap = new HashMap<>();
        creditMap.put("withdrawalids", withdrawalId);
        String param = "";
        if ("1".equals(operation)) {
            param = OPERATIONKEY_PASS;
        } else if ("2".equals(operation)) {
            param = OPERATIONKEY_NOPASS;
        }
        // 保存岗位积分相关工作流参数
        TaskApproveHelper.creditSetWfVariable(param, creditMap, taskId);
        // 扣减个人岗位积分
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

    /**
     * Runs an operation on the parent page, used here for close and for refreshtree. A blank key
     * or a missing parent view does nothing. The variables always include ishasright set to true,
     * plus any option variables, which overwrite it if they share the key. Client actions returned
     * by the parent's operation are queued on this view's client proxy, addressed to the parent
     * page id, so the parent's UI updates in the same response.
     */
    private void invokeParentOperation(String operateKey, OperateOption operateOption) {
        if (kd.bos.util.StringUtils.isBlank(operateKey)) {
            return;
        }
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView != null) {
            String appId = parentView.getServiceAppId(parentView.getPageId());
            Map<String, String> variable = new HashMap<>();
            //默认设置为有权限
            variable.put("ishasright", String.valueOf(true));
            if (operateOption != null) {
                Map<String, String> operateOptionMap = operateOption.getVariables();
                variable.putAll(operateOptionMap);
            }
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
                    .invokeBOSService(appId, FormService.class.getSimpleName(), "invokeOperationFromService",
                            new Object[]{parentPageId, operateKey, variable});
            List<Object> actionResult = (List<Object>) resultMap.get("actionResult");
            if (!CollectionUtils.isEmpty(actionResult)) {
                Map<String, Object> arg = new HashMap<>(3);
                arg.put("pageId", parentPageId);
                arg.put("actions", actionResult);
                ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
            }
        }
    }
}
