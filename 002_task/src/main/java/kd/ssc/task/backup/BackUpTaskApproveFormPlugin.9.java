package kd.ssc.task.backup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * 任务处理插件，负责任务处理的逻辑实现
 */
public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    /**
     * 打开决策驳回弹窗
     */
    private void openDecisionRejectionDialog() {
        String taskId = (String) getPageCache().get("taskid");
        String decisionValue = getDecisionValue();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("task_decisionrejection");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
        para.setCustomParam("taskId", taskId);
        para.setCustomParam("decisionValue", decisionValue);
        // nodeItemId is set by initDecisionRejection or setDecisionRejectionDefault and may be
        // null when no node can be rejected to.
        para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
        getView().showForm(para);
    }

    /**
     * 获取决策值
     *
     * @return decision Value
     */
    private String getDecisionValue() {
        // Stays null when no decision item is selected, and that null is passed on to
        // getRejectNodes and to the dialog.
        String decisionValue = null;
        DynamicObject curDecisionItem = (DynamicObject) this.getModel().getValue("curdecisionitem");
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
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            // Index 0 is taken as the default node, so the default depends on the order returned
            // by getRejectNodes.
            WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
            initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
        } else {
            // Both the field and the cached nodeItemId are cleared so the rejection dialog never
            // receives a stale node id.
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
        // When the node already has an approval record, the field shows "activityName-assignee"
        // and the cached node id is the record's activity id, not the itemId passed in.
        if (approvalRecordItem != null) { // 是否有审批记录
            String decisionRejection = approvalRecordItem.getActivityName() + "-" + approvalRecordItem.getAssignee();
            this.getModel().setValue("decisionrejection", decisionRejection);
            this.getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
        } else {
            // Without an approval record, the node name is used only when present. Otherwise both
            // the field and the cached node id are cleared.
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
        // The task mutex is released only when the page was opened from the my-task pool ("1").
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
        // Fold and unfold buttons are always set to opposite visibility.
        this.getView().setVisible(unfold, new String[]{"foldapproveop"});
        this.getView().setVisible(!unfold, new String[]{"unfoldapproveop"});
        FormShowParameter showParameter = getView().getFormShowParameter();
        Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        // Runs after the unfold toggle, so rescan stays hidden when image display is off, even
        // while unfolded.
        if (!displayImage) {
            // 隐藏重扫
            this.getView().setVisible(Boolean.FALSE, new String[]{"op_rescan"});
        }

        // Checked last so that nopass and rescan are hidden for inquiry bills whatever unfold is.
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
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        //保存切片信息
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, this.getModel(), operation);
        HashMap<String, String> creditMap = putCreditSubScoreParams(operation);
        String operationKey = "";
        // Operation "1" maps to bar_pass and "2" to bd_nopass. Any other value passes an empty
        // key.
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
        // The bill is handled first, then the checkpoint is saved from the current model.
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
        HashMap<String, String> creditMap = new HashMap<>();
        // For a pass, the selected rule ids are stored as a JSON array, e.g. ids 101 and 102 give
        // "[101,102]". The key is left out when no rule is selected.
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
            // For a rejection, the cached withdrawal ids are passed as they stand and may be null.
            creditMap.put("withdrawalids", (String) getPageCache().get("withdrawal"));
        }
        return creditMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        switch (name) {
            case "pendingopinions": {
                PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
                Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();

                // taskid must be in the page cache, since Long.valueOf fails on null.
                String taskid = (String) this.getPageCache().get("taskid");
                Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
                // Uses the first sscid of the task's bill info, so that list must not be empty.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));

                // The three filters narrow the list to pending reasons valid for this bill and
                // task type, visible in this shared service center, and not hidden.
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
        // Only the KDCC ERP number runs the bill operation here. Every other number falls through
        // and returns true.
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
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam("autoopenimage", sscId, false);
        log.info(sscId + "自动打开双屏影像参数值为：" + autoOpenImageSwitch);
        // 共享中心启用双屏影像并且单据类型勾选"使用影像"时才自动打开
        if (autoOpenImageSwitch) {
            boolean taskBillOpenImage = false;
            // Images open only when both the center switch and the task bill's isuseimage flag are
            // true. A missing task bill row counts as false.
            DynamicObject taskBillDyn = QueryServiceHelper.queryOne("task_taskbill", "isuseimage", new QFilter[]{new QFilter("id", "=", taskTypeId)});
            if (taskBillDyn != null) {
                taskBillOpenImage = taskBillDyn.getBoolean("isuseimage");
            }
            if (taskBillOpenImage) {
                try{
                    SscImageServiceHelper.autoOpenImage(billId, getView(), billType);
                } catch (Exception ex) {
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
        // Only a failed operation result is shown. A missing or successful result leaves hasShow
        // false.
        if (opResult != null && !opResult.isSuccess()) {
            //单据内是否有ShowNotificationMsg动作
            boolean billActionResult = false;
            List<Object> actionResult = (List<Object>) resultMap.get("billActionResult");
            if (!CollectionUtils.isEmpty(actionResult)) {
                for (Object actionResultObj : actionResult) {
                    if (actionResultObj instanceof Map) {
                        // Each action map carries its type under key "a". A single
                        // ShowNotificationMsg action is enough to forward the bill's whole action
                        // list to the client for the sub page, so the bill's own message is shown
                        // and not a second generic one.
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
            // Fallback when the bill queued no notification of its own: the failed result is shown
            // on the sub view and pushed to the client, so a failure is still reported exactly
            // once.
            if(!billActionResult) {
                subView.showOperationResult(opResult);
                this.getView().sendFormAction(subView);
                hasShow = true;
            }
        }
        return hasShow;
    }
}
