package kd.ssc.task.backup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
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

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Approval form plugin for backup tasks. It handles submit, decision item visibility, checkpoint
 * checkboxes, the opinion F7 and toolbar clicks.
 */
public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener,
        AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    /**
     * 提交审核结果
     *
     * @param isNext，true提交并下一条；false提交；
     */
    private void doSubmitNew(boolean isNext) {
        // Operation "1" needs a selected checkpoint. Operation "2" needs a decision item when
        // required and a non-blank withdrawal reason. Other operations submit directly.
        IPageCache pageCache = this.getView().getPageCache();
        IDataModel model = this.getModel();
        String operation = (String) model.getValue("operationgroupfield");
        if ("1".equals(operation)) {
            if (!ArtiCheckPointUtil.isArtiCheckPointSelected(this.getView(), model)) {
                return;
            } else {
                // The voucher check runs only when the bound number equals "KDCC", ignoring case.
                final boolean isKDCC = "KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum());
                if (isKDCC) {
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // 校验凭证是否生成 提交
                    Long billtypeid = (Long) customParams.get("billtypeid");
                    Long tasktypeid = (Long) customParams.get("tasktypeid");
                    String billnumber = (String) customParams.get("billnumber");
                    String billid = (String) customParams.get("billid");
                    String voucherMsg =
                            TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber,
                                    Long.parseLong(billid));
                    if (StringUtils.isNotEmpty(voucherMsg)) {
                        // 如果有弹出信息 则在确认框给出询问
                        ConfirmCallBackListener call = new ConfirmCallBackListener("submited");
                        // The confirm dialog does not block, so the isNext choice is kept under
                        // "submitIsNext" for the "submited" callback. This call then stops here,
                        // and taskApproveSubmit does not run from this path.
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
            // isMustInput "0" means the decision item is required; propertyChanged writes it. A
            // curdecisionitem_id of 0 counts as not entered.
            if (StringUtils.equals("0", (String) pageCache.get("isMustInput"))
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
                // Runs of spaces and line feeds are removed, so a reason made only of those is
                // rejected as empty.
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
        String withdrawalId = (String) this.getPageCache().get("withdrawal");
        // 内部消息
        String innerMsg = (String) this.getModel().getValue("innermsg");
        // 环节
        String nodeItemId = this.getPageCache().get("nodeItemId");
        // 待定意见
        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) this.getModel().getValue("pendingopinions");
        // Each pending opinion is reduced to the primary key of its fbasedataid object.
        List<Long> pendingOpinionList =
                (List<Long>) pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid")).map(p -> (Long) p.getPkValue()).collect(Collectors.toList());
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
        // The cache holds a JSON array of ids, e.g. "[101,102]" becomes [101, 102]. The list is
        // only sent when the cached string is not empty.
        if (StringUtils.isNotEmpty(withdrawalId)) {
            List<Long> withdrawalIdList =
                    (ArrayList<Long>) SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList", withdrawalIdList);
        }
        if ("1".equals(operation)) {
            DynamicObjectCollection breakRules =
                    (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            // Score rules are only sent for operation "1" and only when at least one is selected.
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
        IFormView subView = this.getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        DynamicObject billData = this.getSubViewBilldata();
        // The views, model and bill data are passed only for operations "1" and "2".
        if ("1".equals(operation) || "2".equals(operation)) {
            paramMap.put("billData", billData);
            paramMap.put("view", this.getView());
            paramMap.put("model", this.getModel());
            paramMap.put("subView", subView);
        }
        String metadatatType = (String) this.getPageCache().get("metadatatType");
        // Inquiry bills also send questionreply from the sub-view bill data.
        if ("dhc_inquirybill".equals(metadatatType)) {
            String questionReply = billData.getString("questionreply");
            paramMap.put("questionReply", questionReply);
        }
        TaskApproveService TaskApproveService1 = new TaskApproveService();
        Map<String, Object> resultMap = TaskApproveService1.taskApproveSubmit(paramMap);
        // Only "false" and "true" are handled. Any other value leaves the form open and shows
        // nothing.
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            // showBillOpResult returns true when it has already shown the result. Otherwise
            // msgType chooses the display: missing or WARN gives a tip, ERROR an error
            // notification, POP a message box. Any other type shows nothing.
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
            if ("1".equals(operation) || "2".equals(operation)) {
                this.afterApproveSuccess(taskId, operation);
            } else if ("3".equals(operation)) {
                this.afterApproveSuccessByOtherOpr(taskId, operation);
            } else if ("4".equals(operation)) {
                // For operation "4", an empty opinion is replaced by the rescan opinion before the
                // task message is updated.
                if (opinion.isEmpty()) {
                    opinion = rescanOpinion;
                }
                this.afterApproveSuccessByOtherOpr(taskId, operation);
                // 更新任务信息
                TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
            }
            // Only reached on success; a failed submit keeps the form open.
            if (isNext) {
                IFormView view = this.getView();
                // If switching to the next task fails, the error is logged and the form closes
                // rather than staying on the submitted task.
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
        // Only the first change entry is used.
        final ChangeData changeData = valueSet[0];
        final Object newValue = changeData.getNewValue();

        IPageCache pageCache = this.getPageCache();
        String metadatatType = (String) pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // Recomputed on every property change, whichever field changed.
        List<Long> relationIds =
                TaskApprevalPluginUtil.getDecisionItemId("bd_nopass",
                        Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {
            this.setApproveInfoVisible(this.getView(), this.getModel(), true, relationIds);
        } else if (StringUtils.equals("decisionitem", name)) {
            // The current decision item and decisionrejection are shown only when the task has
            // "bd_nopass" decision item ids and the new value is "2" or "4".
            final boolean flag =
                    !CollectionUtils.isEmpty(relationIds) && (StringUtils.equals("2",
                            (String) newValue)
                            || StringUtils.equals("4", (String) newValue));
            this.getView().setVisible(flag, new String[] {"curdecisionitem"});
            this.getView().setVisible(flag, new String[] {"decisionrejection"});
            // The encoding is inverted: "0" when the fields are shown and required, "1" otherwise.
            // doSubmitNew reads this value.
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
            // A null value leaves decisionrejection as it is.
            if (newValue != null) {
                // 显示“不动账原因”，并且默认选值；
                this.getView().setVisible(Boolean.TRUE, new String[] {"decisionrejection"});
                setDecisionRejectionDefault(taskId);
            }
        } else if ("checkboxfield".equals(name)) {
            // checkPass is set on any row checkbox change, ticked or not.
            this.getView().getPageCache().put("checkPass", "true");
            checkBoxFieldChanged((Boolean) newValue);
        } else if ("checkboxall".equalsIgnoreCase(name)) {
            // 全选列表字段
            int rowCnt = this.getModel().getEntryRowCount("entryentity");
            // The per-row values are set between beginInit and endInit so they do not fire
            // propertyChanged again row by row. The panel is refreshed explicitly afterwards.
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
        if (checkBox) {
            // 已选择，判断是否是全选
            int rowCnt = this.getModel().getEntryRowCount("entryentity");
            // With no rows the loop never runs, so checkboxall becomes true for an empty entry.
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
            this.getModel().setValue("checkboxall", Boolean.FALSE);
        }
        this.getModel().endInit();
        this.getView().updateView("checkpointpanelap");
    }

    private void showOpinionF7Form() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_appropinions");
        para.setFormId("bos_templatetreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth(String.valueOf(960));
        css.setHeight(String.valueOf(580));
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        QFilter qFilter = null;
        FormShowParameter thisPara = this.getView().getFormShowParameter();
        Long taskid = Long.valueOf(thisPara.getCustomParam("taskid").toString());
        DynamicObject taskObj = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[] {
                new QFilter("id", "=", taskid)
        });
        // 审批操作
        String operation = (String) this.getModel().getValue("operationgroupfield");
        // approvalOperation is "1" only for operation "2", otherwise "0".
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
                // Shows leaf opinions of this task's sscid that are either common (isdisplay
                // false) or displayed for the current approvalOperation.
                qFilter.and(commonFilter.or(defaultSelectedFilter));
            }
        }
        ListFilterParameter listFilter = new ListFilterParameter();
        if (qFilter != null) {
            listFilter.setFilter(qFilter);
        } else {
            // When there is no task or no positive sscid, the list filters on sscid -1 instead of
            // being unfiltered, and the sscId parameter stays "".
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);

        // Single select only when the parameter is exactly "false"; null or any other value gives
        // multi-select.
        if ("false".equals(TaskParamHelper.getTaskParamByName("enableOpinionMultiSelect"))) { // 审批意见是否支持多选（false表示单选，其余为多选）
            para.setMultiSelect(false);
        } else {
            para.setMultiSelect(true);
        }
        para.setHasRight(true);

        para.setCustomParam("sscId", sscId);
        // The chosen opinions come back through the "chooseOpinion" close callback.
        CloseCallBack callBack = new CloseCallBack(this, "chooseOpinion");
        para.setCloseCallBack(callBack);
        this.getView().showForm(para);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String isload = (String) this.getPageCache().get("SSC_FORM_ISLOAD");
        // A blank value or "true" means the page is still loading; any other value lets clicks
        // through.
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            // 页面加载未完成，暂不处理操作
            this.getView()
                    .showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。",
                            "TaskApprevalPlugin_0", "ssc-task-formplugin"));
            return;
        }
        String taskId = this.getPageCache().get("taskid");
        // A missing or non-numeric taskid becomes -1.
        QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
        String sql = "state";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", sql, new QFilter[] {qFilter});
        // Every action is blocked once the task history record is in the CANCEL state.
        if (dynamicObject != null && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
            // 当前任务状态被更新为“取消”，页面上的操作无法完成
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。",
                            "TaskApprevalPlugin_47", "ssc-task-formplugin"));
            return;
        }
        String key = evt.getItemKey();
        // "close" returns before autoPressMsgCheck.
        if ("close".equals(key)) {
            return;
        }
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
        // The circulation log is looked up by the cached assignId, not by taskid.
        String taskId = (String)this.getPageCache().get("assignId");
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
            // The cache keys are derived from the clicked item key. For example, "billbar1" reads
            // "billbar1_key", "billbar1_number" and "billbar1_toolbar".
            String billKey = (String) this.getPageCache().get(key + "_key");
            String billOpetator = (String) this.getPageCache().get(key + "_number");
            String billToolbar = (String) this.getPageCache().get(key + "_toolbar");
            String subViewPageID = (String) this.getPageCache().get("pageID");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);
            // Builds one itemClick call for the sub page's toolbar. For example, toolbar "tbmain",
            // key "bar_save" and number "save" give
            // [{"key":"tbmain","methodName":"itemClick","args":["bar_save","save"],"postData":[{},[]]}].
            String requestParams =
                    String.format(
                            "[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\","
                                    + "\"%s\"],"
                                    + "\"postData\":[{},[]]}]",
                            billToolbar, billKey, billOpetator);
            log.info("requestParams:" + requestParams);
            // Runs the action in the sub page's own service app. The returned action list is then
            // pushed to the client for that page id through sendDynamicFormAction.
            Object resultObject =
                    DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                            new Object[] {subViewPageID, requestParams});
            // A null result is logged and nothing is sent to the client.
            if (resultObject == null) {
                log.error(
                        "kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key=" + key);
                return;
            }
            String result = resultObject.toString();
            log.info("result:" + result);
            List list = SerializationUtils.fromJsonString(result, List.class);
            HashMap<String, Object> arg = new HashMap<>(2);
            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            view.getClientProxy().addAction("sendDynamicFormAction", arg);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("单据操作异常，请联系管理员。",
                                    "TaskApproveFormPlugin_1", "ssc-task-formplugin"));
        }
    }

}
