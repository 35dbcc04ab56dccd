/*
 * Drives the form on which the person who created an application bill rates it. afterCreateNewData
 * reads the custom parameters, embeds the bill read-only, points the approval record at it and
 * chooses between showing saved evaluation data and the editable evaluation. The twenty rate
 * controls report to update, which stores each score in the model field named key plus "value" and
 * fills in reason choices. propertyChanged shows or hides the text panels when a reason changes,
 * and afterBindData hides dimension and user rows that have no value. update needs "dimensionNum"
 * and "userNum" to be in the page cache already, because nothing in this class writes them.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;
import kd.ssc.satisfactionevaluation.service.EvaluateOpHelper;
import kd.ssc.task.satisfactionevaluation.common.EvaluateCommonFields;
import kd.ssc.task.satisfactionevaluation.util.EvaluateFormUtil;

/**
 * 申请单据被评价时，单据界面插件
 *
 */
public class BillEvaluateFormPlugin extends AbstractFormPlugin implements RateListener {

    /**
     * Used only by hasPermOpen, to log why loading the bill's user field failed.
     */
    private static Log log = LogFactory.getLog(BillEvaluateFormPlugin.class);

    /**
     * The form must define rateap1 to rateap10, userrate1 to userrate10 and btn_ok, because each
     * control is cast and used without a null check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Rate rate;
        for (int i = 1; i <= 10; i++) {
            rate = (Rate) this.getControl("rateap" + i);
            rate.addRateListener(this);
        }
        for (int i = 1; i <= 10; i++) {
            rate = (Rate) this.getControl("userrate" + i);
            rate.addRateListener(this);
        }
        Button btn = (Button) this.getView().getControl("btn_ok");
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // billId arrives as a String and is parsed, so a missing or non-numeric value throws
        // NumberFormatException before anything is shown.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 单据申请id
        long billId = Long.parseLong((String) formShowParameter.getCustomParam("billId"));
        // 单据申请标识
        String entityNumber = (String) formShowParameter.getCustomParam("entityNumber");
        // 权限分配字段Key
        String fieldKey = (String) formShowParameter.getCustomParam("permFieldKey");
        // 评价状态
        String evaluateStatus = (String) formShowParameter.getCustomParam("evaluateStatus");
        // 任务单编码billno
        String billNo = (String) formShowParameter.getCustomParam("billNo");
        // 任务单表单名称
        String billTypeName = (String) formShowParameter.getCustomParam("billTypeName");
        // 已评价状态，直接查看评价单据
        if (StringUtils.isNotEmpty(evaluateStatus)) {
            // A non-empty evaluateStatus parameter selects the read-only path: there is no creator
            // check and no status lookup, and billNo and billTypeName come straight from the
            // parameters, as EvaluateDetailListPlugin passes them.
            this.setRateTexts();
            this.openBill(billId, entityNumber);
            this.setBillAuditRecord(billId);
        }
        // 以下是需要评价时网页入口传入评价单据和状态
        else {
            // 判断单据是不是该用户创建的，如果不是，不能进行评价
            if (!this.hasPermOpen(billId, entityNumber, fieldKey)) {
                // Returning here skips openBill and the status lookup, so a user who did not
                // create the bill gets only the tip.
                this.getView().showTipNotification(ResManager.loadKDString("只有单据创建人才能评价。",
                    "BillEvaluateFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                return;
            }

            this.setRateTexts();
            this.openBill(billId, entityNumber);
            this.setBillAuditRecord(billId);

            // billType stays 0 if neither query returns a row, but the status check below then
            // stops the method before billType is used.
            long billType = 0L;
            QFilter idFilter = new QFilter("billid", "=", billId);
            // 先从待评价数据中查询，如果没有，再从评价详情中查询
            try (DataSet evaluatingDataSet =
                     QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.BillEvaluateFormPlugin.afterCreateNewData.queryEvaluatingData",
                         "som_evaluating_data", "billno,billtype,status", new QFilter[] {idFilter}, "createtime desc", 1)) {
                // The query is limited to one row ordered by createtime descending, so this loop
                // reads at most the newest pending record.
                for (Row row : evaluatingDataSet) {
                    evaluateStatus = row.getString("status");
                    billNo = row.getString("billno");
                    billType = row.getLong("billtype");
                }
            }
            // The fallback runs only while billNo is still empty, that is, when the pending query
            // found no row and no billNo was passed in.
            if (StringUtils.isEmpty(billNo)) {
                try (DataSet evaluatedDataSet = QueryServiceHelper.queryDataSet(
                    "kd.ssc.task.satisfactionevaluation.BillEvaluateFormPlugin.afterCreateNewData.queryEvaluatedData", "som_evaluatedetail", "billno,billtype",
                    new QFilter[] {idFilter}, null, 1)) {
                    for (Row row : evaluatedDataSet) {
                        // A row in som_evaluatedetail is enough to treat the bill as evaluated,
                        // because that table has no status column to read.
                        evaluateStatus = EvaluateStatusEnum.EVALUATED_STATE.getStatus();
                        billNo = row.getString("billno");
                        billType = row.getLong("billtype");
                    }
                }
            }
            // No row in either table leaves the status empty, and an INIT status also blocks
            // evaluation; both stop here after the bill and the approval record are already shown.
            if (StringUtils.isEmpty(evaluateStatus) || EvaluateStatusEnum.INIT_STATE.getStatus().equals(evaluateStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前单据不可进行评价。", "BillEvaluateFormPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The display name is looked up by the bill type id through the cache; if nothing
            // matches, billTypeName keeps the value of the custom parameter.
            QFilter filter = new QFilter("id", "=", billType);
            Map<Object, DynamicObject> billTypeNameMap =
                BusinessDataServiceHelper.loadFromCache("task_taskbill", "name", new QFilter[] {filter});
            DynamicObject[] billTypeNames = billTypeNameMap.values().toArray(new DynamicObject[0]);
            if (billTypeNames.length > 0) {
                billTypeName = billTypeNames[0].getString("name");
            }
        }

        // Both paths join here: the EVALUATED status goes to showEvaluatedData, and any other
        // status that reaches this line goes to showEvaluatingData.
        if (EvaluateStatusEnum.EVALUATED_STATE.getStatus().equals(evaluateStatus)) {
            EvaluateFormUtil.showEvaluatedData(this.getView(), billNo, billTypeName);
        }
        else {
            EvaluateFormUtil.showEvaluatingData(this.getView(), billNo, billTypeName);
        }
    }

    /**
     * Gives each rate control the same five labels, from very bad to very satisfied, so the five
     * score steps match these labels in order.
     */
    private void setRateTexts() {
        Rate rate;
        for (int i = 1; i <= 10; i++) {
            rate = (Rate) this.getControl("rateap" + i);
            rate.setRateTexts(Arrays.asList(EvaluateCommonFields.VERY_BAD, EvaluateCommonFields.BAD, EvaluateCommonFields.NORMAL,
                EvaluateCommonFields.SATISFIED, EvaluateCommonFields.VERY_SATISFIED));
        }
        for (int i = 1; i <= 10; i++) {
            rate = (Rate) this.getControl("userrate" + i);
            rate.setRateTexts(Arrays.asList(EvaluateCommonFields.VERY_BAD, EvaluateCommonFields.BAD, EvaluateCommonFields.NORMAL,
                EvaluateCommonFields.SATISFIED, EvaluateCommonFields.VERY_SATISFIED));
        }
    }

    /**
     * Loads only the fieldKey property of the bill and compares the primary key of the user it
     * references with the current user id. Any exception, such as a missing bill, an empty field
     * or a key that is not a Long, is logged and returns false, so a failure denies the
     * evaluation. For example, the field pointing to user 1001 while user 1002 is logged in gives
     * false.
     */
    private boolean hasPermOpen(long billId, String entityNumber, String fieldKey) {
        DynamicObject creator = null;
        long creatorId = 0L;
        try {
            creator = BusinessDataServiceHelper.loadSingle(billId, entityNumber, fieldKey);
            creatorId = (Long) ((DynamicObject) creator.get(fieldKey)).getPkValue();

            if (creator == null || creatorId != RequestContext.get().getCurrUserId()) {
                return false;
            }
        }
        catch (Exception e) {
            log.info("loadCreator Exception:", e);
            return false;
        }

        return true;
    }

    /**
     * Passes the isPC flag and uses the bill id as the business key, so the approval record
     * control shows the history of this bill.
     */
    private void setBillAuditRecord(long billId) {
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put("isPC", "true");
        ((ApprovalRecord) this.getControl("approvalrecordap")).setParameters(parameters);
        ((ApprovalRecord) this.getControl("approvalrecordap")).setBusinessKey(String.valueOf(billId));
    }

    /**
     * Opens the bill inside the billcontainer control in view status, with rights granted and the
     * custom parameters isIgnoreLicense and ssc_hide_approvalrecord set, and adds the named
     * toolbar plugin to the embedded form.
     */
    private void openBill(final long billId, final String entityNumber) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(billId);
        parameter.setFormId(entityNumber);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setHasRight(true);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parameter.setCustomParam("ssc_hide_approvalrecord", Boolean.TRUE);
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.QualityCheckHideToolBarPlugin");
        this.getView().showForm(parameter);
    }

    /**
     * The model field name is built from the control key: a score of 4 on rateap3 is written to
     * rateap3value.
     */
    @Override
    public void update(final RateEvent rateEvent) {
        // 分数
        Number rateScore = rateEvent.getRateScore();
        String key = ((Rate) rateEvent.getSource()).getKey();
        // Rate的键名 + "value" 即为对应模型字段名
        this.getModel().setValue(key + "value", rateScore);

        // Integer.parseInt throws on a missing cache entry, so both counts must be cached before
        // the user can rate anything.
        int dimensionNum = Integer.parseInt(this.getPageCache().get("dimensionNum"));
        int userNum = Integer.parseInt(this.getPageCache().get("userNum"));
        if (key.startsWith("rateap")) {
            // The loop only finds a match for indexes up to dimensionNum; with dimensionNum 2, a
            // change on rateap3 sets no reason.
            for (int i = 1; i <= dimensionNum; i++) {
                String rateAp = "rateap" + i;
                if (rateAp.equals(key)) {
                    EvaluateFormUtil.setReason(this.getView(), this.getModel().getValue("dimension" + i), i,
                        rateScore.intValue(), "reason", "text");
                }
            }
            // 整体评价打大于等于3分且其他因素未评分时，自动为其他因素评分
            if ("rateap1".equals(key)) {
                // Reads back the value just stored, which must be an Integer. A score of 4 with no
                // other dimension scored passes 4 to setOtherScore, while a score of 2 leaves the
                // other dimensions untouched.
                int score = (Integer) this.getModel().getValue(key + "value");
                if ((score >= 3) && !EvaluateFormUtil.isScoredOther(this.getModel(), dimensionNum)) {
                    // 细类因子分数
                    EvaluateFormUtil.setOtherScore(this.getView(), dimensionNum, score);
                }
            }
        }
        else if (key.startsWith("userrate")) {
            // Every user rating passes the dimension11 value, and the index i together with the
            // userreason and usertext prefixes picks the row.
            for (int i = 1; i <= userNum; i++) {
                String rateAp = "userrate" + i;
                if (rateAp.equals(key)) {
                    EvaluateFormUtil.setReason(this.getView(), this.getModel().getValue("dimension11"),
                        i, rateScore.intValue(), "userreason", "usertext");
                }
            }
        }
    }

    /**
     * Only the first entry of the change set is read. "userreason" does not start with "reason",
     * so the two branches never both match.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // 改变后的值对象
        Object newValue = changeData.getNewValue();
        // 原因字段变化时，设置对应文本面板的可见性
        if (propertyName.startsWith("reason")) {
            EvaluateFormUtil.setTextFlexVisible(this.getView(), propertyName, "text", newValue);
        }
        else if (propertyName.startsWith("userreason")) {
            EvaluateFormUtil.setTextFlexVisible(this.getView(), propertyName, "usertext", newValue);
        }
    }

    /**
     * Each dimension or user row is shown only when its model value is non-null, so a form with
     * fewer than ten entries hides the rest. The reason text visibility is set for all ten
     * indexes, including hidden ones.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 维度分类小于10个，统一隐藏
        for (int i = 1; i <= 10; i++) {
            Object dimensionId = this.getModel().getValue("dimension" + i);
            if (dimensionId != null) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"dimensionflex" + i});
            }
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"dimensionflex" + i});
            }
            EvaluateFormUtil.setReasonTextVisible(this.getView(), "rateap",
                "reason", "text", i);
        }

        // 操作人员小于10个，统一隐藏
        for (int i = 1; i <= 10; i++) {
            Object user = this.getModel().getValue("user" + i);
            if (user != null) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"flexuser" + i});
            }
            else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"flexuser" + i});
            }
            EvaluateFormUtil.setReasonTextVisible(this.getView(), "userrate",
                "userreason", "usertext", i);
        }

        // 初始化附件
        EvaluateFormUtil.bindAttachments(this.getView());
    }

    /**
     * doEvaluate returns an error message when it fails and an empty Optional when it succeeds;
     * only success triggers the refresh operation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btn_ok".equals(control.getKey())) {
            // 组织评价数据
            Map<String, Object> paramMap = EvaluateFormUtil.generateParamMap(this.getView());
            // 调用评价服务
            Optional<String> opResult = EvaluateOpHelper.doEvaluate(paramMap);
            if (opResult.isPresent()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("提交失败：%s", "BillEvaluateFormPlugin_2", "ssc-task-formplugin",
                        new Object[] {opResult.get()}));
            }
            else {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BillEvaluateFormPlugin_3",
                    "ssc-task-formplugin", new Object[0]));
                // 调用刷新
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
