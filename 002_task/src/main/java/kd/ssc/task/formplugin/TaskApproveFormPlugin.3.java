package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
    BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    private void doBillOpetator(String key) {
        try {
            String billKey = this.getPageCache().get(key + "_key");//获取子页面的key
            String billOpetator = this.getPageCache().get(key + "_number");//操作标识
            String billToolbar = this.getPageCache().get(key + "_toolbar");//按钮标识
            String subViewPageID = this.getPageCache().get("pageID");//子页面ID
            FormView view = (FormView) getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // The four placeholders are filled in order: toolbar control key, then the item key
            // and the operation number as the two itemClick arguments, giving a one-element action
            // batch.
            String requestParams = "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]";
            requestParams = String.format(requestParams, billToolbar, billKey, billOpetator);
            log.info("requestParams:" + requestParams);
            // The action runs on the service app that owns the sub page, so the app id is resolved
            // from the cached sub page id rather than this form's own app.
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                new Object[]{subViewPageID, requestParams});
            // A null result is only logged. The user gets no notification and no action is sent to
            // the client.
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
            // The returned action list is pushed back to the client for the sub page, so the
            // bill's own UI reflects the operation.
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
        String taskId = (String) this.getPageCache().get("taskid");
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", taskIds);
        // When decision items are linked, the decision flow takes over and the withdrawal handling
        // below is skipped. The hasDecision flag records which path ran.
        if (relationList != null && relationList.size() > 0) { //是否有关联决策项
            this.processDecisionItemData("bd_nopass", false);
            this.getPageCache().put("hasDecision", "true");
        } else {
            this.getPageCache().put("hasDecision", null);

            // 嵌入式单据逻辑处理
            ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(
                this.getPageCache().get("withdrawal"), Long.class);
            if (this.isEmbedBill()) {
                this.embedBillNoPassHandle(withdrawals);
            } else {
                // The handling starts from index 0.
                this.nextBillNoPassHandle(0, withdrawals);
            }

        }
    }

    /**
     * 判断单据操作是否必录
     *
     */
    private boolean checkMustRecord(String operation) {
        IPageCache pageCache = this.getPageCache();
        String opinion = (String) this.getModel().getValue("opinion");//pop审批意见
        Object pendingopinions = this.getModel().getValue("pendingopinions");//暂挂原因
        String rescanopinion = (String) this.getModel().getValue("rescanopinion");//退扫原因
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = this.getPageCache().get("withdrawal");

        // Only spaces and line feeds are removed, so "  a b\n" becomes "ab", while tabs or
        // carriage returns still count as content. The opinion and rescan opinion must be non-null
        // here. Only withdrawal is null-checked.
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
            // A decision item is required only when the cached isMustInput is "0". An id of 0
            // means none is selected.
            if (StringUtils.equals("0", pageCache.get("isMustInput")) && curDecisionItem == 0) {//②决策项必录
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10",
                        "ssc-task-formplugin"));
                return false;
            }
            // The withdrawal value is the cached JSON list of reasons. It is judged after
            // whitespace removal, the same as the opinion.
            if (StringUtils.isEmpty(withdrawal)) { // ③是否维护批退原因
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin"));
                return false;
            }
        }
        // 暂挂
        else if ("3".equals(operation)) {
            // The pending reason is checked only for null, not for empty text.
            if (pendingopinions == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请录入“暂挂原因”。", "TaskApproveFormPlugin_12",
                        "ssc-task-formplugin"));
                return false;
            }
        }
        // 退扫
        else if ("4".equals(operation)) {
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
        String taskId = (String) this.getPageCache().get("taskid");
        // Without a cached task id the method fails without showing any message.
        if (taskId == null) {
            return false;
        }
        QFilter idQfilter = new QFilter("id", "=", Long.valueOf(taskId));
        DynamicObject dynamicObject = QueryServiceHelper
            .queryOne("task_task", "state,personid,assignid", new QFilter[]{
                idQfilter});
        Set<String> normalSet = new HashSet<String>(Arrays.asList(new String[]{
            TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()}));
        // Returning is allowed only while the task awaits audit or image re-upload. It is also
        // rejected below if someone else now holds it. Both cases show the same "state updated"
        // tip.
        if (!normalSet.contains(dynamicObject.getString("state"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49",
                    "ssc-task-formplugin"));
            return false;
        }
        String personId = dynamicObject.getString("personid");
        String userId = RequestContext.get().getUserId();

        if (!StringUtils.equals(personId, userId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49",
                    "ssc-task-formplugin"));
            return false;
        }
        long workFlowId = dynamicObject.getLong("assignid");
        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
        // These are the instance's nodes still in processing. They are read before any change, and
        // their tasks are the ones deleted by processCurTask.
        final DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid",
            new QFilter[]{instIdFilter, nodeStateFilter});
        try {
            //更新节点审批信息
            String auditMsg = "";
            Object opinion = this.getModel().getValue("opinion");
            if (opinion instanceof String) {
                auditMsg = (String) opinion;
            }
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(Long.valueOf(taskId), auditMsg);
        } catch (NumberFormatException e) {
            log.error("TaskApprevalPlugin.processRet: 退回共享 -> 更改节点审批信息异常", e);
            return false;
        }

        //获取实例的节点任务，过滤出所有开始节点任务id
        List<Long> taskIds = this.getStartInstTaskId(instId);

        // By this point the node audit message has already been updated. Returning false here
        // shows no tip.
        if (CollectionUtils.isEmpty(taskIds)) {
            return false;
        }
        boolean retSucessFlag = true;
        Object[] keys = {};
        // 节点流程实例为处理中的才能退回
        if (!taskList.isEmpty()) {
            // History, deletion, instance status and the initial message all share this
            // transaction. Any Throwable marks it for rollback.
            TXHandle h = TX.required(this.getClass().getName() + "processRet");
            try {
                ArrayList<Long> withdrawals = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(
                    this.getPageCache().get("withdrawal"), Long.class);

                // 记录不通过原因
                this.saveUnpassReason(withdrawals);

                keys = this.processCurTask(taskId, taskList);

                // 更新流程实例结束时间和状态
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
                dyo.set("id", instId);
                dyo.set("ptendtime", new Date());
                dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                SaveServiceHelper.update(new DynamicObject[]{dyo});

                // Start-node tasks may already be archived, so both the live and history tables
                // are merged before use.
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
                    taskTypeIds[i] = ((DynamicObject) allTaskCollection.get(i)).getLong("tasktypeid");
                }
                // The bill type and bill id come from the first row only. This assumes every start
                // task belongs to the same bill.
                long billTypeID = ((DynamicObject) allTaskCollection.get(0)).getLong("billtype");
                String billID = ((DynamicObject) allTaskCollection.get(0)).getString("billid");
                new CreateParTaskByWorkFlow().publishInialMessage(billID, billTypeID, taskTypeIds,
                    workFlowId);
            } catch (Throwable e) {
                h.markRollback();
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:退回共享审核出错", e);
                retSucessFlag = false;
                // The value returned here is false. The finally block still closes the handle.
                return retSucessFlag;
            } finally {
                h.close();
            }
        }
        if (retSucessFlag) {
            //插入流程任务关系表
            try {
                // keys[0] is the history record written for the current task. This insert runs
                // after the transaction has closed, so its failure is only logged and the return
                // still succeeds.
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
            this.getView().close();
        }

        return true;
    }

    /**
     * 通过实例id，获取流程实例中流转的所有开始节点对应的任务ids
     */
    public List<Long> getStartInstTaskId(Long insId) {
        List<Long> taskIdList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("instantid", "=", insId);
        // A parent task id of 0 marks start nodes. Rows without a task id are skipped.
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

    private Object[] processCurTask(String taskId, DynamicObjectCollection taskList) {
        HashSet<Object> pkList = new HashSet<Object>();
        Object[] keys = {};
        for (DynamicObject task : taskList) {
            Object taskIdTmp = task.get("taskid");
            // Duplicate ids are counted once, and ids that are not Long are ignored. Only the
            // current task, matched by its string form, gets a history record with state "audit
            // not passed".
            if (taskIdTmp != null && !pkList.contains(taskIdTmp) && taskIdTmp instanceof Long) {
                pkList.add(taskIdTmp);
                if (taskId.equals(taskIdTmp.toString())) {
                    //历史表
                    keys = this.insertTaskHistoryAndStateChangeHis((Long) taskIdTmp,
                        Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));
                }
            }
        }

        QFilter qFilter = new QFilter("id", "in", pkList);
        // Every collected processing task is deleted, including the current one whose history was
        // just written.
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});
        return keys;
    }

    /**
     * 通过仲裁点校验,返回true
     */
    private boolean auditPass0() {
        IFormView assistView = this.getCurAssistViewByPgCache();
        // Without a selected arbitration check point nothing happens. The cached decision item is
        // cleared before either audit path runs.
        if (!ArtiCheckPointUtil.isArtiCheckPointSelected(this.getView(), assistView.getModel())) {
            return false;
        }
        this.getPageCache().put("decisionitem", null);
        // 嵌入式单据逻辑处理
        if (this.isEmbedBill()) {
            this.embedBillAudit();
        } else {
            this.nextBillAudit();
        }
        return true;
    }

    private void cancelPause() {
        String state = this.getSelectRowDataState();
        // All four pause variants count as pended and can be cancelled.
        List<String> pauseStates = Arrays
            .asList(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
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
        // Bill operations are requested only when the ERP number is "KDCC", compared
        // case-insensitively.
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
            // The ignore-warning flag is consumed once, so a later call does not silently skip
            // warnings again.
            this.getPageCache().remove("key_billOp_ingoreWarn");
        }
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
            .invokeBizService("ssc", "task", "ITaskService",
                "taskApproveByCancelPend", new Object[]{paramMap});
        // success is a string. Any value other than "true" or "false" leaves the view unchanged.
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
            this.getModel().setValue("operationgroupfield", "1");
            this.getView().showSuccessNotification(
                ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "ssc-task-formplugin"));
            // The state must be cached as "to be audited" before setApproveInfoVisible reads it
            // back from the cache.
            this.getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            this.setApproveInfoVisible(this.getPageCache().get("state"),
                this.getPageCache().get("pooltype"),
                this.getView(),
                this.getModel(),
                true);
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                VoucherBtnEnum.CHECK_VOUCHER.getValue(),
                VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                VoucherBtnEnum.DELETE_VOUCHER.getValue());
            this.getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            this.getView().updateView("flexpanelap");
        } else if ("false".equals(success)) {
            // A result already shown by the bill sub page suppresses the generic message.
            boolean hasShow = this.showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // An empty or WARN type shows a tip and ERROR shows an error. Any other type shows
                // nothing.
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
}
