package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * Approval form plugin. It keeps the shown task's ids and launch parameters in the page cache,
 * opens the bill in a child view and sends approval results to the task service.
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * Sends the approval to the "taskApproveBySave" task service. Returns true unless the service
     * reports success as "false". A missing "success" value still counts as success.
     */
    private boolean notEmbedBillSave(boolean billOpr) {
        // Needs "taskid" in the page cache. afterCreateNewData puts it there, and parseLong throws
        // if it is absent.
        long taskId = Long.parseLong(this.getPageCache().get("taskid"));
        String opinion = (String)this.getModel().getValue("opinion");
        String approveOp = (String)this.getModel().getValue("operationgroupfield");

        // The opinion is cached under a separate key per outcome ("1" or "2"), so each outcome
        // keeps its own last text.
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
        // "withdrawal" is only cached when the launch data had unpass reasons. Without it the
        // service gets an empty list, not null.
        if(StringUtils.isNotEmpty(withdrawalId)){
            withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
        }

        DynamicObjectCollection pendingopinions = (DynamicObjectCollection)this.getModel().getValue("pendingopinions");
        // Turns the multi-select rows into their base data primary keys.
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
        // Operation "3" sends neither an opinion nor attachments, so no attachments are saved for
        // it.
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
        // The ignore-warning flag is only sent for bill operations. It is removed once used, so it
        // applies to a single save.
        String ignoreWarnStr = this.getPageCache().get("key_billOp_ingoreWarn");
        if(billOpr && StringUtils.isNotEmpty(ignoreWarnStr)){
            paramMap.put("ignoreWarn",ignoreWarnStr);
            this.getPageCache().remove("key_billOp_ingoreWarn");
        }
        Map<String,Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "taskApproveBySave", new Object[]{paramMap});
        String success = (String) resultMap.get("success");
        if("false".equals(success)){
            // A result already shown by the bill operation handler is not shown again as a
            // notification.
            boolean hasShow = showBillOpResult(subView, resultMap);
            if(!hasShow){
                String msg = (String) resultMap.get("msg");
                String msgType = (String)resultMap.get("msgType");
                // An empty message type counts as a warning. Types other than WARN and ERROR show
                // nothing.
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

    /**
     * Looks up the child bill view by the page id kept in the cache. The result can be null.
     */
    private IFormView getSubViewByPageCachePgID() {
        IFormView subView = this.getView().getViewNoPlugin(this.getPageCache().get("pageID"));
        return subView;
    }

    /**
     * Throws a business exception instead of returning null when the child view cannot be found.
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
     * Uses the child view to open the link only when this form has no view.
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

    private String getEmbWFCharUrl() {
        // Falls back to the my-task pool type when the "pooltype" parameter is absent.
        String pooltype = (String)this.getView().getFormShowParameter().getCustomParam("pooltype");
        if (pooltype == null) {
            pooltype = (String)this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        }

        boolean isHis = false;
        // The COMPLETE pool is matched without regard to case, and then the history flowchart is
        // requested.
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
        // The cached ERP number is lower case, so the compare must ignore case.
        if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, this.getPageCache().get("billID"), getView());
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));
        }

    }

    private boolean isEmbedBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing "isembed" parameter counts as not embedded.
        Boolean isembed = formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE : (Boolean)formShowParameter.getCustomParam("isembed");
        return isembed;
    }

    private void processPauseOrCancel(List<Long> selectedRowIds, boolean isPending) {
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> extendMap = new HashMap();
        // The pending message is only passed when pausing. The inner message is always passed.
        if (isPending) {
            extendMap.put("message", this.getModel().getValue("pendingopinion"));
        }

        extendMap.put("innermsg", this.getModel().getValue("innermsg"));
        taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
    }

    /**
     * Returns the external ERP number of the task bill type in lower case. For example, "EAS" is
     * returned as "eas". The value and the bind bill number are cached after the first query, so
     * later calls skip the database.
     */
    public String getErpNumberAndCacheBindNum(){
        String erpNumber = this.getPageCache().get("erpNumber");
        if(this.getPageCache().get("erpNumber") != null){
            return erpNumber;
        }
        String billtypeidStr = this.getPageCache().get("billtypeid");
        // Needs "billtypeid" in the page cache. It is set from the launch parameters in
        // afterCreateNewData.
        long billtypeid =Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number", new QFilter[]{new QFilter("id", "=", billtypeid)});
        erpNumber =(String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        this.getPageCache().put("erpNumber", erpNumber.toLowerCase());
        this.getPageCache().put("bindbillNumber", bindbillNumber);

        return erpNumber.toLowerCase();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A cached billID means the page was already set up, so the launch parameters are not read
        // again.
        if(this.getPageCache().get("billID") ==null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billID = (String)formShowParameter.getCustomParam("billid");
            String imageNumber = (String)formShowParameter.getCustomParam("imageNumber");
            String metadatatType = (String)formShowParameter.getCustomParam("billnumber");
            String billNumber = (String)formShowParameter.getCustomParam("sourcebillnumber");
            String bindform = (String)formShowParameter.getCustomParam("bindform");
            String approveop = (String)formShowParameter.getCustomParam("approveop");
            boolean disableBillType = false;
            // An explicit bindform locks the bill type. If there is none, the form number comes
            // from "billnumber".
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
            String sscid = formShowParameter.getCustomParam("sscid") + "";
            String unpassreasondata = (String)formShowParameter.getCustomParam("unpassreasondata");
            String sourcePageId = (String)formShowParameter.getCustomParam("sourcePageId");
            this.getPageCache().put("state", state);
            this.getPageCache().put("billID", billID);
            this.getPageCache().put("metadatatType", metadatatType);
            this.getPageCache().put("bindform", bindform);
            // taskid, billtypeid and tasktypeid must be present in the launch parameters, or
            // toString throws here.
            this.getPageCache().put("taskid", taskid.toString());
            this.getPageCache().put("billtypeid", billTypeId.toString());
            this.getPageCache().put("tasktypeid", tasktypeid.toString());
            this.getPageCache().put("imageNumber", imageNumber);
            this.getPageCache().put("sscid", sscid);
            this.getPageCache().put("pooltype", pooltype);
            this.getPageCache().put("pooltype-mytask", pooltype_mytask);
            // "pending" and "rescan" are always cached. "withdrawal" is only cached when there is
            // reason data, which notEmbedBillSave relies on.
            if (StringUtils.isNotEmpty(unpassreasondata)) {
                this.getPageCache().put("withdrawal", unpassreasondata);
            }

            this.getPageCache().put("pending", unpassreasondata);
            this.getPageCache().put("rescan", unpassreasondata);
            this.getPageCache().put("sourcePageId", sourcePageId);
            // Visibility, page mode and toolbar are set before the bill view is opened. If the
            // open fails, the remaining setup is skipped.
            this.setEmbedViewVisible();
            this.setAuditButtonVisble(formShowParameter, state, pooltype);
            ApprovePageModeEnum approvePageMode = TaskApproveUtil.getApprovePageMode(Long.parseLong(sscid));
            this.switchApprovePageMode(approvePageMode);
            this.setApproveopVisibleAndEnable(approveop, formShowParameter, state, pooltype, taskid);
            this.setBillToolbar(billTypeId, tasktypeid);
            boolean flag = this.openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed, billNumber, disableBillType);
            if (!flag) {
                return;
            } else {
                this.setApprovalHandleMsg(formShowParameter);
                this.initAttachments(taskid, pooltype);

                if ("dhc_inquirybill".equals(metadatatType)) {
                    this.initViewOfDhcInquirybill();
                }
                // A task may already have moved to the history entity, so that entity is tried
                // when the active one has no row.
                QFilter qFilter = new QFilter("id", "=", taskid);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[]{qFilter});
                if (dynamicObject == null) {
                    dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "sscid", new QFilter[]{qFilter});
                }

                // With no task row in either entity, no image is opened.
                if (dynamicObject == null) {
                    return;
                }

                String billType = (String)formShowParameter.getCustomParam("billtype");
                Long sscId = dynamicObject.getLong("sscid");
                // The image is auto-opened only when the form was not launched with a "from"
                // parameter.
                this.autoOpenImage(billID, billType, sscId, billTypeId, formShowParameter.getCustomParam("from") == null);
                // The mutex entry for the current user is only recorded for tasks opened from the
                // my-task pool "1".
                if ("1".equals(pooltype_mytask)) {
                    MutexCacheHelper.putMutexCache(String.valueOf(RequestContext.get().getCurrUserId()), taskid.toString());
                }

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.unfoldOperation(false);
    }

    private void setApproveopVisibleAndEnable(String approveop, FormShowParameter formShowParameter, String state, String pooltype, Long taskid) {
        boolean isFromMytask = false;
        // Any non-empty my-task pool type marks the form as opened from my tasks.
        if (StringUtils.isNotEmpty((CharSequence)formShowParameter.getCustomParam("pooltype-mytask"))) {
            isFromMytask = true;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Field values are filled in before visibility is set, so the visibility rules see them.
        setApproveInfo(formShowParameter, model);
        setOpVisible(approveop, state, pooltype, view, model);
        setApproveInfoVisible(state, pooltype, view, model, isFromMytask);

    }

    /**
     * Rebuilds the decision combo from the metadata items. It always drops "5" and "6" and hidden
     * items. It keeps "3" only when processRet is true and "4" only when the bill type shows
     * images.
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
        // A current value of "4" would no longer be in the list, so it is reset to "2".
        if ("4".equals(decisionItemVal) && !displayImage) {
            this.getModel().setValue("decisionitem", "2");
        }

    }

    private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
        Object decisionitem = formShowParameter.getCustomParam("decisionitem");
        Object approveop = formShowParameter.getCustomParam("approveop");
        Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
        List<Map<String, Object>> pendingopinions = (List)formShowParameter.getCustomParam("pendingopinions");
        Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
        Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
        // The operation and decision are only overwritten when passed in. pendingopinion and
        // rescanopinion are set even when absent, which clears them.
        if (StringUtils.isNotBlank(approveop)) {
            model.setValue("operationgroupfield", approveop);
        }

        if (StringUtils.isNotBlank(decisionitem)) {
            model.setValue("decisionitem", decisionitem);
            // Only decisions "2" and "4" load the task's current decision item and its rejection
            // nodes.
            if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
                String entityName = "task_task";
                // Completed tasks are read from the history entity.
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
            // Each pending opinion arrives as a map whose "fbasedataid" is itself a map. Only its
            // "id" is passed to the multi-select field.
            Object[] fbasedataids = pendingopinions.stream().map((p) -> {
                return p.get("fbasedataid");
            }).map((p) -> {
                return ((Map<String, Object>) p).get("id");
            }).toArray();
            model.setValue("pendingopinions", fbasedataids);
        }
        model.setValue("rescanopinion", rescanopinion);

    }

    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // A decision id of 0 means the task has no decision item, so no rejection data is loaded.
        if(decisionId == 0L){
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem", "id,decisionvalue");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // With reject nodes, only the first node whose item id matches the task's is used, and
        // none if nothing matches. With no nodes at all, the rejection is set up with a null node.
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId != null && itemId.equals(wfRejectNodesModel.getItemId())) {
                    this.initDecisionRejection(itemId, billId, wfRejectNodesModel);
                    break;
                }
            }
        } else {
            this.initDecisionRejection(itemId, billId, null);
        }
    }

    /**
     * state and pooltype are not used here. The call goes to the overload with a null last
     * argument.
     */
    private void setApproveInfoVisible(String state, String pooltype, IFormView view, IDataModel model, boolean isFromMytask){
        setApproveInfoVisible(view, model, isFromMytask, null);
    }

}
