package kd.ssc.task.backup;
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
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

/**
 * 任务审核表单插件，备份
 **/

public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    /**
     * 退单逻辑
     */
    private void nopass() {
        // The task id comes from the page cache as a string. It must be present and numeric,
        // because Long.valueOf fails on null or on text.
        String taskId = (String) this.getPageCache().get("taskid");
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", taskIds);
        // If decision items are bound to "bd_nopass" for this task, the decision-item flow handles
        // the rejection and sets "hasDecision". Otherwise the flag is cleared and the rejection
        // runs directly with the cached withdrawal reason ids.
        if (relationList != null && relationList.size() > 0) {
            processDecisionItemData("bd_nopass", false);
            this.getPageCache().put("hasDecision", "true");
        } else {
            getPageCache().put("hasDecision", null);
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
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = (String)this.getPageCache().get("withdrawal");
        // Spaces and line breaks are stripped, so an opinion made only of whitespace counts as
        // empty in the checks below.
        opinion = opinion.replaceAll(" +", "").replaceAll("\n", "");
        rescanopinion = rescanopinion.replaceAll(" +", "").replaceAll("\n", "");
        if (withdrawal != null){
            withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
        }
        // Operation codes: "1" pass, "2" reject, "3" suspend, "4" rescan. Any other code passes
        // with no check.
        if ("1".equals(operation)) {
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
                // A decision item is required only when the cache flag "isMustInput" is "0" and no
                // decision item is chosen (id 0).
                if(StringUtils.equals("0", (String) pageCache.get("isMustInput")) && curDecisionItem==0){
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
            // The suspend reason is only checked for null, not for blank text.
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
        String taskId = (String) this.getPageCache().get("taskid");
        if (taskId == null) {
            return false;
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(taskId));
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "state,personid,assignid", new QFilter[]{qFilter});
        Set<String> normalSet = new HashSet<String>(Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        // Only tasks still waiting for audit or for image re-upload can be returned. Any other
        // state means someone else has already changed the task.
        if (!normalSet.contains(task.getString("state"))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u72b6\u6001\u5df2\u88ab\u66f4\u65b0\uff0c\u6b63\u5728\u5c1d\u8bd5\u7684\u64cd\u4f5c\u65e0\u6cd5\u5b8c\u6210\u3002", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        //判断当前节点责任人是否为单据节点责任人
        String personId = task.getString("personid");
        String userId = RequestContext.get().getUserId();
        // Only the task's current responsible person may return it. Otherwise the same "state
        // changed" tip is shown.
        if (!StringUtils.equals(personId, userId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u72b6\u6001\u5df2\u88ab\u66f4\u65b0\uff0c\u6b63\u5728\u5c1d\u8bd5\u7684\u64cd\u4f5c\u65e0\u6cd5\u5b8c\u6210\u3002", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        long workFlowId = task.getLong("assignid");

        ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
        long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));
        QFilter instIdFilter = new QFilter("instantid", "=", instId);
        QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
        // These are the nodes of this flow instance that are still processing. They are the tasks
        // closed and deleted inside the transaction.
        DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid",
                new QFilter[]{instIdFilter, nodeStateFilter});

        /*修改节点审批意见，审批人等信息*/
        try {
            String auditMsg = "";
            Object opinion = getModel().getValue("opinion");
            if(opinion instanceof String){
                auditMsg = (String)opinion;
            }
            // The node audit message is written before the transaction starts, so a later rollback
            // does not undo it. An opinion that is not a String is written as an empty message.
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(Long.valueOf(taskId),
                                                                auditMsg);
        } catch (NumberFormatException e) {
            log.error("TaskApprevalPlugin.processRet: \u9000\u56de\u5171\u4eab -> \u66f4\u6539\u8282\u70b9\u5ba1\u6279\u4fe1\u606f\u5f02\u5e38", e);
            return false;
        }

        List<Long> taskIds = getStartInstTaskId(instId);
        // Start tasks are needed to find the bill and to restart the flow. With none, the return
        // stops here and nothing is changed except the node messages.
        if(CollectionUtils.isEmpty(taskIds)){
            return false;
        }

        boolean retSucessFlag = true;
        Object[] keys = new Object[0];
        // If no node is processing, the transaction is skipped, keys stays empty, and the success
        // notice below is still shown.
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
                    dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                    SaveServiceHelper.update(new DynamicObject[]{dyo});

                    QFilter qFilter2 = new QFilter("sourcetaskid", "in", taskIds);
                    DynamicObjectCollection taskHistCollection = QueryServiceHelper.query("task_taskhistory","tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter2});
                    // Tasks are looked up in both the live and history tables, because a start
                    // task may already be finished and moved to history.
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
                    // Any error, including a failed restart, rolls back the reason save, the task
                    // deletion and the instance update together.
                    h.markRollback();
                    log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:\u9000\u56de\u5171\u4eab\u5ba1\u6838\u51fa\u9519", e1);
                    retSucessFlag = false;
                    return retSucessFlag;
                }
            }
        }

        if (retSucessFlag) {
            try {
                // Only the first key is linked to the workflow task. A failure here is logged only
                // and does not undo the return.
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
        // Start nodes are the nodes with parent task id 0. Rows with a null task id are skipped.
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
            // Skips null, duplicate and non-Long ids, so each task is handled once and the later
            // "in" filter holds only Long ids.
            if (taskIdTmp == null || pkList.contains(taskIdTmp) || !(taskIdTmp instanceof Long))
                continue;

            //插入任务历史，状态变更历史
            pkList.add(taskIdTmp);
            // Only the task being acted on gets a history row with state "audit not passed". The
            // other processing tasks are just deleted.
            if (taskId.equals(taskIdTmp.toString())) {
                keys = insertTaskHistoryAndStateChangeHis((Long) taskIdTmp, Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));
            }

        }

        QFilter qFilter = new QFilter("id", "in", pkList);
        // Deletes every collected processing task from the live table. The history row inserted
        // above is what keeps the current task's record.
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});

        return keys;
    }

    /**
     * 审核通过，先校验人工检查点是否已选择，未通过校验则不能审核。
     */
    private boolean auditPass0() {
        if(!ArtiCheckPointUtil.isArtiCheckPointSelected(getView(),getModel())){
            return false;
        }
        // Clears any decision item left over from an earlier rejection attempt, so it does not
        // carry into the pass.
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
        List<String> pauseStates = Arrays.asList(
                TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
        // Any of the four pause variants can be cancelled. Every other state is refused.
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
        IFormView subView = getSubViewByPageCachePgID();
        if(subView != null){
            String subPageId = subView.getPageId();
            String appId = subView.getServiceAppId(subPageId);
            paramMap.put("subPageId", subPageId);
            paramMap.put("appId", appId);
        }
        Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "taskApproveByCancelPend", new Object[]{paramMap});
        String success = (String)resultMap.get("success");
        // The service reports its result as the strings "true" or "false". Any other value leaves
        // the view unchanged.
        if("true".equals(success)){
            //业务操作成功
            List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setPauseRecord(taskId, false);
            Map<String, Object> params = new HashMap(1);
            params.put("isPC", "true");
            ((ApprovalRecord) getControl("pauserecordap")).setParameters(params);
            ((ApprovalRecord) getControl("pauserecordap")).setArData(approvalRecordGroups);
            // The manual checkpoint info is saved with operation code "3".
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,this.getModel(),"3");
            //取消暂挂后设置为“审批通过”
            getModel().setValue("operationgroupfield", "1");
            getView().showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u6682\u6302\u6210\u529f\u3002",
                    "MytaskListPlugin_48", "ssc-task-formplugin", new Object[0]));
            // The cached state is set to "to be audit" before setApproveInfoVisible reads it back,
            // so the approval panel is shown as for an open audit task.
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            //根据任务状态和任务池来设置审批信息可见
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), this.getView(), this.getModel(), true);
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(), VoucherBtnEnum.CHECK_VOUCHER.getValue(),
                    VoucherBtnEnum.SAVE_VOUCHER.getValue(), VoucherBtnEnum.DELETE_VOUCHER.getValue());
            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[0]));
            getView().updateView("flexpanelap");
        } else if("false".equals(success)){
            //业务操作失败
            boolean hasShow = showBillOpResult(subView, resultMap);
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
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong((String)this.getPageCache().get("taskid")));
        // Only the approveop field is loaded and saved, so the list column reflects the choice in
        // operationgroupfield without touching other task fields.
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop", new QFilter[] { toDisfilter });
        taskObjs.set("approveop", this.getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[] { taskObjs });
    }
}
