package kd.ssc.task.backup;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    /**
     * 内部方法，插入流转状态变动信息至流转记录
     *
     * @param rescanmsg 单据流转的信息描述
     * @param innermsg  单据流转的信息（供管理人员查看）
     * @param operation 单据操作
     */
    private void insertStateChange(String rescanmsg, String innermsg, String operation) {
        // The page cache must hold a numeric "taskid", or parsing throws before anything is
        // written.
        Long taskid = Long.valueOf(getPageCache().get("taskid"));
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
        // Only operations "5" (to be audited to rescan) and "20" (rescan back to to be audited)
        // record old and new states. Any other operation leaves both unset.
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
        // Events from the attachment controls are matched case-insensitively and ignored here.
        List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (String key : keys) {
            if (key.equalsIgnoreCase(e.getKey()))
                return;
        }
        try {
            // 回传Json 处理
            if (StringUtils.isEmail(e.getEventArgs()))
                return;
            // The payload must be a JSON object, and its "content" value picks the action.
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
        auditHandle("bd_nopass", null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        String callBackId = m.getCallBackId();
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
            // The next task opens only when all four hold: the page cache flags isNext as "true",
            // the handler reported success, no submit result is cached and no decision is pending.
            // Decision items "1" and "2" never set isSuccess, so they never advance.
            if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null && hasDecision == null) {
                String taskId = getPageCache().get("taskid");
                String poolType = getPageCache().get("pooltype");
                String poolTask = getPageCache().get("pooltype-mytask");
                DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task");
                // Once a task has moved to history, its id survives only as sourcetaskid there.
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
        postEmbedBillMsg("kdcc_bill_audit");
    }

    private void postEmbedBillMsg(String msgKey) {
        IFrame frame = this.getControl("iframeap");
        // The message carries this view's page id and is posted with "*" as its target origin.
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
        DynamicObject billData = getSubViewByPageCachePgID().getModel().getDataEntity(true);
        String formName = billData.getDataEntityType().getName();
        // This checks the entity name of the sub view's data, whereas isDhcInquirybill reads the
        // "billnumber" custom parameter.
        if ("dhc_inquirybill".equals(formName)) {
            String questionReply = billData.getString("questionreply");
            if (org.apache.commons.lang3.StringUtils.isBlank(questionReply)) {
                getView().showTipNotification(ResManager.loadKDString("问题回复不能为空。", "TaskApproveFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                // A blank reply stops the audit before any operation runs.
                return;
            }
            // 询问单需要把决策项放入缓存
            String decisionItem = (String) getModel().getValue("decisionitem");
            // The decision item is cached so auditHandle can read it back from the page cache.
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
        // Values copied from the page cache or the model may be null. The map passes them on
        // unchanged.
        Map<String, String> map = new HashMap<>();
        boolean flag = false;
        map.put("billtypeid", (String) getPageCache().get("billtypeid"));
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
        // The "tasktypeid" custom parameter must be set, since it is converted with toString.
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        map.put("decisionitem", this.getPageCache().get("decisionitem"));
        map.put("decisionitemid", this.getPageCache().get("ssc_decisionitem_id"));
        map.put("itemId", getPageCache().get("nodeItemId"));
        putCreditSubScoreParams(key, map);
        IFormView subView = this.getSubViewByPageCachePgID();
        String formId = this.getView().getFormShowParameter().getFormId();
        // Only the task_approval_spilt1 form sets the flag passed to the approve operation.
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
        switch (key) {
            case "bar_pass":
                // Collects the ids of the selected rules. With ids 101 and 205 the parameter
                // becomes "[101,205]".
                DynamicObjectCollection breakRules = (DynamicObjectCollection) getModel().getValue("selectsubscorerule");
                List<Long> breaskRuleIds = new ArrayList<>();
                for (DynamicObject dynObj : breakRules) {
                    breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
                }
                // When no rule is selected, the "subscorerule" key is left out rather than set to
                // an empty list.
                if (breaskRuleIds.size() > 0) {
                    map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
                }
                break;
            case "bd_nopass":
                // Keys other than bar_pass and bd_nopass add nothing to the map.
                map.put("withdrawalids", getPageCache().get("withdrawal"));
                break;
        }
    }

    /**
     * Copies the task into a history row with the given state. Pool type is always 2 and decision
     * item always "3", the same code the no-pass callback treats as return to applicant. Returns
     * the save result, which is empty when nothing was saved.
     */
    private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime\uff0csysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,pausewaittime";
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[]{fiterTaskId});
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");

        historyTask.set("sourcetaskid", taskId);

        historyTask.set("state", state);
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("subject", taskData.get("subject"));

        historyTask.set("innermsg", this.getModel().getValue("innermsg"));

        String opinion = this.getModel().getValue("opinion").toString();
        // Caps the stored opinion at 2000 characters, so a 2500-character opinion keeps only its
        // first 2000.
        historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);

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
        // This overwrites the unpassreasondesc set from the withdrawal field above with the value
        // already on the task.
        historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        historyTask.set("iscalculated", "0");
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));

        // 设置工作时间
        CalRemainingTime cal = new CalRemainingTime();
        // Work-time fields are filled only when the calculator returns an entry for this task id.
        // Otherwise they stay unset on the history row.
        RemainingTimeInfo remainingTimeInfo = (RemainingTimeInfo) cal.calCompletedTimeNoDB(Collections.singletonList(taskId)).get(taskId);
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
        // The state change is written only when the save returned a row. It links the live task id
        // to the id of the new history row.
        if (result.length > 0) {
        //插入流转状态变动单据行
            DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
            TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"), ((DynamicObject) result[0]).getLong("id"), stateChange, true);
        }
        return result;
    }

    /**
     * Reads the bound bill number from the live or history task table. Returns "" when no row
     * matches the cached task id.
     */
    private String getBillNo() {
        String entityName = "task_task";
        if (isHisTask()) {
            entityName = "task_taskhistory";
        }

        long taskId = getCacheTaskIDLong();
        QFilter idFilter = new QFilter("id", "=", taskId);
        DynamicObject taskDyo = QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number", new QFilter[]{idFilter});
        if (taskDyo != null) {
            return taskDyo.getString("billtype.bindbill.number");
        }
        return "";
    }

    /**
     * True only when a bill number exists and the credit service returns at least one defect-pass
     * rule id for it. A null or empty list counts as none.
     */
    private boolean billRelatedSubScoreRule() {
        String billNum = getBillNo();
        if (StringUtils.isEmpty(billNum)) {
            return false;
        }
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
        subView.setEnable(true, "questionreply");
        inquiryOperationVisible();
        // 将不使用的操作隐藏
        view.setVisible(false, "selectsubscorerule", "opinion");
        // The opinion field is hidden and cleared and is no longer required, so it cannot block
        // submission of an inquiry.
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
        ComboProp comboProp = (ComboProp) getModel().getProperty("decisionitem");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>();
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            LocaleString name = comboItem.getName();
            // Every other combo value is dropped from the dropdown.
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
        // A value left over from a wider list is reset so that the required field always holds "5"
        // or "6".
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
        // The default text is computed on every call, but it is written only when the opinion is
        // empty, so text already typed is kept.
        String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), isPassed);
        Object opinion = getModel().getValue("opinion");
        // 如果审核意见没有，进行设置
        if (ObjectUtils.isEmpty(opinion)) {
            getModel().setValue("opinion", approvalMessage);
        }
    }

}
