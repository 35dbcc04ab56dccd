package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener
        , TabSelectListener {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * 提交单据
     *
     * @param isNext 是否提交并查看下一条
     */
    public void doSubmit(boolean isNext) {
        // Cleared first so that every early return below still leaves the save-check flag at
        // "false".
        getView().getPageCache().put("isSave", "false");//将是否保存校验标志位置为false
        IFormView view = getView();
        // 单据参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // These defaults stay in place when the form was opened without custom params.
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
        // Kept in the page cache so later steps and callbacks can tell whether to move on to the
        // next task.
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
        // Stops the whole submit, for every operation, when the required records are not in place.
        if (!checkMustRecord(operation)) {
            return;
        }
        if ("1".equals(operation)) {
            // 进行凭证验证
            if (isKDCC && !VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, "submited")) {
                return;
            }
            auditPass0();
        } else if ("2".equals(operation)) {
            // 决策项为3时不进行凭证验证
            if(!decisionitem.equals("3")){
                if (isKDCC && !VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid), view, "nopass", billNo)) {
                    return;
                }
            }
            // Decision items "1" and "2" both call nopass() and leave isSuccess false, so the
            // next-task block below never runs for them here.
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
            isSuccess = pendBillData();
        } else if ("4".equals(operation)) {
            isSuccess = rescan();
        }
        String hasDecision = getPageCache().get("hasDecision");
        // The next task is loaded only after a successful submit with isNext set, and only when no
        // submitResult and no hasDecision were put in the page cache during this submit.
        if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null && hasDecision == null) {
            String taskId = getPageCache().get("taskid");
            String poolType = getPageCache().get("pooltype");
            String poolTask = getPageCache().get("pooltype-mytask");
            String selectProperties = "id,personid,sscid,receivetime,state";
            DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task", selectProperties);
            // A finished task may no longer be in task_task, so it is looked up in
            // task_taskhistory by its source task id.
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
     * Checks the inputs for the chosen operation before anything is sent; each failed check shows
     * a tip and returns without submitting.
     */
    private void doSubmitNew(boolean isNext) {
        IPageCache pageCache = getView().getPageCache();
        IDataModel model = getModel();
        String operation = (String) model.getValue("operationgroupfield");
        // 如果操作项是受理，验证单据行有无选择
        if ("1".equals(operation)) {
            // 单据行校验
            IFormView assistView = getCurAssistViewByPgCache();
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
                String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid));
                // A non-empty voucher message does not block the submit. It asks for confirmation
                // under the "submited" callback key and stores isNext so the callback can carry on
                // with the same choice.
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
        // The page cache holds the return-reason ids as a JSON list of Longs, e.g. "[101,102]".
        String withdrawalId = getPageCache().get("withdrawal");
        String innerMsg = (String) getModel().getValue("innermsg");
        String nodeItemId = getPageCache().get("nodeItemId");

        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) getModel().getValue("pendingopinions");
        // Each row of the multi-select base data field gives the primary key of its referenced
        // opinion.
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
        if (StringUtils.isNotEmpty(withdrawalId)) {
            List<Long> withdrawalIdList = (ArrayList) SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList", withdrawalIdList);
        }
        if ("1".equals(operation)) {
            DynamicObjectCollection breakRules = (DynamicObjectCollection) getModel().getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            // subScoreRuleList is sent only when at least one rule was selected, so the service
            // sees no key instead of an empty list.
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
        IFormView subView = getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        // The ignore-warning flag is used for this one submit only. Removing it makes the next
        // submit show the warnings again.
        String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            getPageCache().remove("key_billOp_ingoreWarn");
        }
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
        // Only inquiry bills carry a question reply, read from the sub-view bill data.
        if ("dhc_inquirybill".equals(metadatatType)) {
            String questionReply = billData.getString("questionreply");
            paramMap.put("questionReply", questionReply);
        }
        // 调用接口
        TaskApproveService TaskApproveService = new TaskApproveService();
        Map<String, Object> resultMap = TaskApproveService.taskApproveSubmit(paramMap);

        String success = (String) resultMap.get("success");
        // Only "true" and "false" are handled. Any other value, or none, leaves the view open with
        // nothing shown.
        if ("false".equals(success)) {
            // The service result may already have been shown as a bill operation result. The
            // notice below is only a fallback.
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // An empty message type is treated the same as a warning.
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
            if ("1".equals(operation) || ("2").equals(operation)) {
                afterApproveSuccess(taskId, operation);
            } else if ("3".equals(operation)) {
                afterApproveSuccessByOtherOpr(taskId, operation);
            } else if ("4".equals(operation)) {
                // For rescan, the rescan opinion stands in for an empty approval opinion in the
                // task message.
                if (opinion.isEmpty()) {
                    opinion = rescanOpinion;
                }
                afterApproveSuccessByOtherOpr(taskId, operation);
                // 任务消息提示
                TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
            }
            if (isNext) {
                IFormView view = getView();
                // If switching to the next task fails, the view is closed so the user is not left
                // on a task that is already done.
                try {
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
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first changed row is read.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        IPageCache pageCache = getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // 查询批退决策项
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {
            setApproveInfoVisible(getView(), getModel(), true, relationIds);
        } else if (StringUtils.equals("decisionitem", name)) {
            // True only when the task has return decision items and the decision item is "2" or
            // "4".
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
                // Hidden fields are cleared so that values picked earlier are not submitted.
                getModel().setValue("curdecisionitem", "");
                getModel().setValue("decisionrejection", "");
            }
        } else if (StringUtils.equals("opinion", name) && "dhc_inquirybill".equals(metadatatType)) {
            pageCache.put("apprevalmessage_success", newValue.toString());
        } else if (StringUtils.equals("curdecisionitem", name)) {
            if (newValue != null) {
                // 显示决策拒绝理由
                getView().setVisible(Boolean.TRUE, new String[]{"decisionrejection"});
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
        // Operation "2" selects return opinions ("1"); every other operation selects pass opinions
        // ("0").
        String approvalOperation = "0";
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";
        }
        // Displayed opinions are limited to the matching approval operation. Opinions with
        // isdisplay false are listed for both.
        QFilter defaultSelectedFilter = new QFilter("isdisplay", "=", true)
                .and("approvaloperation", "=", approvalOperation);
        QFilter commonFilter = new QFilter("isdisplay", "=", false);
        String sscId = "";
        if (taskObj != null) {
            Long sscid = taskObj.getLong("sscid");
            // Without a positive service center id, the list is filtered to sscid "-1" instead of
            // being left without a filter.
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
        String isload = getPageCache().get("SSC_FORM_ISLOAD");
        // A blank flag or "true" means the page is still loading. All toolbar items, close
        // included, are blocked until then.
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。", "TaskApprevalPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }
        String taskId = getPageCache().get("taskid");
        // A non-numeric or missing task id becomes -1 instead of throwing.
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1L));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[]{qFilter});
        // A task already cancelled in history blocks every item, close included.
        if (dynamicObject != null && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。", "TaskApprevalPlugin_47", "ssc-task-formplugin", new Object[0]));
            return;
        }
        String key = evt.getItemKey();
        // Close passes the loading and cancellation checks but returns before autoPressMsgCheck
        // and the handlers.
        if ("close".equals(key)) {
            return;
        }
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
            // The repair is logged only after fixData returns without throwing.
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
        // The circulation log is keyed by assignId, not by taskid.
        String taskId = getPageCache().get("assignId");
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        para.setFormId("task_taskcirculationlog");
        getView().showForm(para);
    }
}
