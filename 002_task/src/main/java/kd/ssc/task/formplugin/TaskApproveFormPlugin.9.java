package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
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
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.image.SscImageServiceHelper;

@SuppressWarnings({"unused", "unchecked"})
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
    BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    private void afterApproveSuccess(Long taskId, String operation) {
        // 审批通过后处理
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,
            getCurAssistModelByPgCache(), operation);
        HashMap<String, String> creditMap = putCreditSubScoreParams(operation);
        String operationKey = "";
        // Operation "1" maps to bar_pass and "2" to bd_nopass. Any other value sends an empty key
        // to the workflow variable call.
        if ("1".equals(operation)) {
            operationKey = "bar_pass";
        } else if ("2".equals(operation)) {
            operationKey = "bd_nopass";
        }
        TaskApproveHelper.creditSetWfVariable(operationKey, creditMap, taskId);
        // 积分
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

    private void afterApproveSuccessByOtherOpr(Long taskId, String operation) {
        // 审批通过后处理 by 其它操作
        // 1、若有业务单据，调用保存；2、审批归档检查点保存
        // 业务单据保存
        notEmbedBillSave(false);
        // 审批归档检查点保存
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,
            getCurAssistModelByPgCache(), operation);
    }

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
            // The rule ids are stored as a JSON array, for example [101,102], and only when at
            // least one rule is selected.
            if (breaskRuleIds.size() > 0) {
                creditMap.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
            }
        } else if ("2".equals(operation)) {
            // The withdrawal ids come straight from the page cache and may be null when nothing
            // was cached.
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
        switch (name) {
            case "pendingopinions":
                PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
                Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
                // The task id must be in the page cache; Long.valueOf fails on a missing value.
                // Only the first shared service centre id of the task's bills scopes the base data
                // filter.
                String taskid = this.getPageCache().get("taskid");
                Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.
                    getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));
                QFilter baseDataFilter = BaseDataServiceHelper.
                    getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
                // All three filters apply together: the reason must be in the allowed pending set,
                // be visible to the centre, and not be hidden.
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
        String erpNumber = getErpNumberAndCacheBindNum();
        // The bill system number is compared ignoring case.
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
            // The ignore-warn flag is one-shot: it is passed to the bill operation and removed
            // right away, so only the operation that follows a confirmation skips warnings.
            String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
            // 是否忽略告警标识
            if (StringUtils.isNotEmpty(ignoreWarnStr)) {
                map.put("ignoreWarn", ignoreWarnStr);
                getPageCache().remove("key_billOp_ingoreWarn");
            }
            Map<String, Object> billOpResultMap = BillOperationHelper.
                saveKDCCBillData(map, taskBillId, taskTypeId, operation);
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);
            // A non-null failure map alone does not stop the flow. Only a result actually shown to
            // the user returns false; otherwise approval continues.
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
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam(
            "autoopenimage", sscId, false);
        log.info(sscId + "自动打开双屏影像参数值为：" + autoOpenImageSwitch);
        if (autoOpenImageSwitch) {
            // 根据业务类型获取是否允许启用影像
            boolean taskBillOpenImage = false; // 默认情况下不启用影像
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
                    // Errors from opening the image are shown as a notification instead of being
                    // thrown, so the approval page still loads.
                    getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    // 返回true表示对操作结果进行了提示
    // false表示操作结果未对用户进行提示
    private boolean showBillOpResult(IFormView subView, Map<String, Object> resultMap) {
        boolean hasShow = false;
        // Without a sub view nothing is shown and false is returned, so the caller goes on with
        // the task.
        if (subView == null) {
            return hasShow;
        }
        OperationResult opResult = (OperationResult)resultMap.get("billOpResult");
        if (opResult != null && !opResult.isSuccess()) {
            // 若操作本身结果为失败，则进一步判断服务操作会是否返回需要前端处理的结果，若有则由前端统一进行处理
            boolean billActionResult = false;
            List<Object> actionResult = (List<Object>)resultMap.get("billActionResult");
            if (!CollectionUtils.isEmpty(actionResult)) {
                // Entries that are not maps are skipped. The first confirm, form or notification
                // action found ends the scan, but the whole action list is sent to the client.
                for (Object actionResultObj : actionResult) {
                    if (!(actionResultObj instanceof Map)) {
                        continue;
                    }
                    if ("showConfirm".equals(((Map<String, Object>)actionResultObj).get("a"))) {
                        // 需要有二次确认界面
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_billOp",
                            this.getClass().getTypeName());
                        // The confirm listener is registered under this cache key with this class
                        // as target. The first parameter map is tagged with the same callback id
                        // so that the client's answer routes back to this plugin. This assumes "p"
                        // holds at least one map.
                        getPageCache().put("ConfirmCallBackListener.callBackId_billOp",
                            SerializationUtils.toJsonString(confirmCallBacks));
                        ((List<Map<String, Object>>)((Map<String, Object>)actionResultObj).
                                get("p")).get(0)
                                .put("id", "callBackId_billOp");
                        billActionResult = true;
                        // 不需要继续处理
                        break;
                    }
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
                    Map<String, Object> arg = new HashMap<>(3);
                    arg.put("pageId", this.getView().getPageId());
                    arg.put("actions", actionResult);
                    ((IClientViewProxy)getView().getService(IClientViewProxy.class))
                        .addAction("sendDynamicFormAction", arg, "confirmOperationResult");
                    hasShow = true;
                }
            }
            // Without a special action, the sub view shows the plain operation result. Its actions
            // are pushed through this view because the sub view's pending client actions would
            // otherwise not be sent.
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
        this.getView().setVisible(isShow, "auditsplitcontainer");
        this.getView().setVisible(isShow, "flexpanelap4");
    }

    /**
     * 切换审批界面模式
     * @param approvePageMode 界面模式
     */
    private void switchApprovePageMode(ApprovePageModeEnum approvePageMode) {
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
        // A missing source task id becomes 0. The value is parsed from its string form, so string
        // and numeric parameters both work.
        Long sourceTaskId = 0L;
        if (sourceObj != null) {
            sourceTaskId = Long.valueOf(sourceObj.toString());
        }
        String from = (String)formShowParameter.getCustomParam("from");

        // 是否是历史任务
        boolean isHist = this.isHisTask();

        if (ApprovePageModeEnum.TAB_MODE == approvePageMode) { // 页签模式
            SplitContainer auditContainer = this.getControl("auditsplitcontainer");
            auditContainer.hidePanel(SplitDirection.up, true);
            getView().setVisible(Boolean.TRUE, "tabmode");
            IFormView assistView = getAssistViewByPgCache("tabmodePageID");
            // Each mode's assist view is created once and its page id is cached, so switching back
            // to a mode reuses the existing view.
            if (assistView == null) {
                // 加载审批辅助界面
                FormShowParameter showParameter = TaskApproveUtil.openApproveAssistView("tabmode_assist",
                    billId, billNumber, taskId, billTypeId, taskTypeId, poolType, sourceTaskId, isHist, from);
                this.getView().showForm(showParameter);
                getPageCache().put("tabmodePageID", showParameter.getPageId());
            }
            // 确认检查点处理
            String operation = (String)getModel().getValue("operationgroupfield");
            if ("1".equals(operation)) {
                // 流程显示审批归档检查点字段
                boolean isHide = getIsHideCheckPoint();
                if (!isHide) {
                    getView().setVisible(Boolean.TRUE, "flex_confirmed");
                }
            }
            // curMode tells getCurAssistViewByPgCache which cached page id to use.
            getView().getPageCache().put("curMode", approvePageMode.getValue());
        } else if (ApprovePageModeEnum.RESIDENT_MODE == approvePageMode) { // 独立模式
            getView().setVisible(Boolean.FALSE, "tabmode");
            // 独立模式下，默认确认检查点隐藏
            getView().setVisible(Boolean.FALSE, "flex_confirmed");
            // 不收起独立模式，可上下拖动
            SplitContainer auditContainer = this.getControl("auditsplitcontainer");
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
        // A mode that is neither tab nor resident changes nothing but this refresh.
        getView().updateView("splitpanelap2");
    }

    /**
     * 获取审批归档检查点面板是否需要隐藏
     * @return 需要隐藏/不需要隐藏
     */
    private boolean getIsHideCheckPoint() {
        // 从缓存中获取标识，提高效率
        String isHideKey = "hide-checkpointpanelap";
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
        // With no records for the task, a completed task is always hidden. Otherwise the
        // checkpoints configured for the bill type are used. A null result hides the panel, but an
        // empty result falls through and shows the panel with a count of 0.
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
        // The label is the count followed by the localized unit, for example 3 becomes "3项".
        String item = ResManager.loadKDString("项", "TaskApproveFormPlugin_18", "ssc-task-formplugin", new Object[0]);
        label.setText(itemCount + item);
    }

    /**
     * 获取当前独立模式/页签模式的形态
     */
    private IFormView getCurAssistViewByPgCache() {
        // 当前模式
        String approvePageMode = (String)getPageCache().get("curMode");
        // When curMode is missing or unrecognized, the resident view is used.
        String cacheKey = "residentPageID";
        // 独立模式
        if (ApprovePageModeEnum.RESIDENT_MODE.getValue().equals(approvePageMode)) {
            cacheKey = "residentPageID";
        } else if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) { // 页签模式
            cacheKey = "tabmodePageID";
        }
        IFormView assistView = getAssistViewByPgCache(cacheKey);
        return assistView;
    }

    /**
     * 根据缓存的cacheKey获取对应的形态界面
     * @param cacheKey 缓存key
     */
    private IFormView getAssistViewByPgCache(String cacheKey) {
        String assistPageID = getPageCache().get(cacheKey);
        IFormView assistView = getView().getViewNoPlugin(assistPageID);
        return assistView;
    }

    /**
     * 获取独立模型/页签辅助界面的model
     */
    private IDataModel getCurAssistModelByPgCache() {
        IFormView assistView = getCurAssistViewByPgCache();
        if (assistView != null) {
            return assistView.getModel();
        }
        // The caller can receive a null model when no assist view is open. That null is passed on
        // to the checkpoint save.
        return null;
    }

    /**
     * 金蝶出纳云执行操作中二次确认是点击了确定按钮
     */
    private void confirmAction4BillOpWarn() {
        IPageCache pageCache = getPageCache();
        // 获取到之前点击的按钮标识
        String clickKey = pageCache.get("key_clickKey");
        // The key is removed before dispatching, so each confirmation replays the original button
        // action at most once.
        pageCache.remove("key_clickKey");
        // The ignore-warn flag is set before the clicked key is checked, so it stays in the cache
        // even when no key was stored. The next cash bill operation reads it and removes it.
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
        DynamicObjectCollection attColl = (DynamicObjectCollection)getModel().getValue(attFieldKey);
        if (CollectionUtils.isEmpty(attColl)) {
            // An empty field returns an empty map and skips the temporary attachment save.
            return new HashMap<>(0);
        } else {
            // The LinkedHashMap keeps the attachments in field order.
            Map<Long, ILocaleString> attInfos = new LinkedHashMap<>(attColl.size());
            for (DynamicObject dynObj : attColl) {
                Long attId = dynObj.getLong("fbasedataid_id");
                DynamicObject baseDataObj = (DynamicObject)dynObj.get("fbasedataid");
                // An attachment with no loaded base data gets an empty name instead of null.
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
        List<Long> attIds = getAttachmentIdsFromStateChange(taskId, poolType);
        // The field is only overwritten when attachments were found, so an existing value is kept
        // otherwise.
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
        // Tasks in the completed pool keep their state changes in the history table, so the entity
        // to query follows the pool type.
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
