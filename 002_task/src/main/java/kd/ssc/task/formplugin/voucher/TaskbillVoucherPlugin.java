/*
 * Backs the voucher tab of a task bill, where each row of the voucher entry holds a bill condition
 * and a set of allowed task operations. Settings read from the parent view's model decide which
 * voucher controls are visible. Clicking either text field opens a non-modal dialog, and
 * closedCallBack writes the dialog's result back to the current entry row, using the action id to
 * tell the two apart. Each setting is stored as a pair: taskhandleshow holds operation codes and
 * taskhandleshowtext their display text, while billcondition holds display text and
 * billconditionjson_tag the serialized rule. propertyChanged keeps the stored half empty whenever
 * the text half is emptied.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.VoucherBtnEnum;

/**
 * description: 任务单 - 生成凭证Tab插件
 */
public class TaskbillVoucherPlugin extends AbstractBillPlugIn {

    /**
     * Used only to record an empty entity number passed to showVoucherCtrlRule.
     */
    private static final Log log = LogFactory.getLog(TaskbillVoucherPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Both keys must be registered here, or click() would never receive them and neither
        // dialog could be opened.
        this.addClickListeners("billcondition", "taskhandleshowtext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // The voucher flags belong to the parent bill, so this tab relies on being shown inside a
        // parent view.
        IDataModel parentModel = view.getParentView().getModel();
        Boolean isNeedVoucher = (Boolean) parentModel.getValue("isneedvoucher");
        String createTaskModel = (String) parentModel.getValue("createtaskmodel");
        // 生成凭证
        if (!isNeedVoucher) {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
            view.setVisible(Boolean.FALSE, new String[]{"isvoucherhandler"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"flexpanelap7"});
            view.setVisible(Boolean.TRUE, new String[]{"isvoucherhandler"});
        }
        // The delete option is shown only when vouchers are needed and the parent's
        // createtaskmodel equals "1".
        view.setVisible(isNeedVoucher && Objects.equals(createTaskModel, "1"), new String[]{"isdelvoucher"});

        // 设置单据体上任务操作控制显示的文本
        int voucherEntryCount = this.getModel().getEntryRowCount("entryentityvoucher");
        if (voucherEntryCount > 0) {
            for (int i = 0; i < voucherEntryCount; i++) {
                // The display text is rebuilt from the stored codes on each bind, not loaded as
                // saved.
                String taskVoucherControl = (String) this.getModel().getValue("taskhandleshow", i);
                if (!StringUtils.isEmpty(taskVoucherControl)) {
                    // Example: "1,2,3,4," splits into four codes because split drops the trailing
                    // empty string, and a code with no description from VoucherBtnEnum is left out
                    // of the text.
                    String[] voucherOpArray = taskVoucherControl.split(",");
                    List<String> descList = new ArrayList<>(voucherOpArray.length);
                    for (String voucherOp : voucherOpArray) {
                        String voucherOpDesc = VoucherBtnEnum.getDescByCode(voucherOp);
                        if (!StringUtils.isEmpty(voucherOpDesc)) {
                            descList.add(voucherOpDesc);
                        }
                    }
                    // Rows whose codes are empty are skipped, so their text field keeps whatever
                    // value it already had.
                    this.getModel().setValue("taskhandleshowtext", String.join(",", descList), i);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propName = event.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change in the set is read, and its row index names the voucher entry row
        // that is updated.
        ChangeData changeData = event.getChangeSet()[0];
        String newValue = null;
        int rowIndex = changeData.getRowIndex();
        if ("voucheroperation".equals(propName)) {
            newValue = (String) changeData.getNewValue();
            // Value "1" switches the row to statistics control, which clears both the codes and
            // their text so the pair stays consistent.
            if ("1".equals(newValue)) {
                // 统计控制
                model.setValue("voucherstatctrl", "1", rowIndex);
                model.setValue("taskhandleshow", "", rowIndex);
                model.setValue("taskhandleshowtext", "", rowIndex);
            } else {
                // 任务操作控制默认选中“预览凭证、查看凭证、生成凭证、删除凭证”4个操作项
                model.setValue("taskhandleshow", "1,2,3,4,", rowIndex);
                // The text lists the four default codes in the same order as "1,2,3,4,".
                model.setValue("taskhandleshowtext", ResManager.loadKDString("预览凭证,查看凭证,生成凭证,删除凭证",
                    "TaskbillVoucherPlugin_4", "ssc-task-formplugin",new Object[0]), rowIndex);
            }
        } else if ("taskhandleshowtext".equals(propName)) {
            // 任务操作控制文本为空时，已选操作项也需要置为空值
            newValue = (String) changeData.getNewValue();
            // Clearing the text in the UI also clears the stored codes, so afterBindData will not
            // rebuild the text later.
            if (StringUtils.isEmpty(newValue)) {
                model.setValue("taskhandleshow", "", rowIndex);
            }
        } else if ("billcondition".equals(propName)) {
            newValue = (String) changeData.getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                // The JSON tag is what showVoucherCtrlRule hands back to the dialog, so clearing
                // the text also drops the saved rule and the dialog next opens empty.
                model.setValue("billconditionjson_tag", "", rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // 点击“单据条件”文本
            case "billcondition":
                IDataModel parentModel = view.getParentView().getModel();
                // The source bill's number is the entity the rule dialog builds conditions for,
                // which is why a missing source bill stops here with an error.
                DynamicObject bindbill = (DynamicObject) parentModel.getValue("bindbill");
                if (bindbill == null) {
                    view.showErrorNotification(ResManager.loadKDString("请填写来源单据。",
                        "TaskbillVoucherPlugin_0", "ssc-task-formplugin",new Object[0]));
                    return;
                }
                showVoucherCtrlRule(bindbill.getString("number"));
                break;
            // 点击“任务操作控制”文本
            case "taskhandleshowtext":
                // The dialog result is later written to the current row again in closedCallBack,
                // so the row that is current at close time is the one that receives the new
                // values.
                int rowIndex = model.getEntryCurrentRowIndex("entryentityvoucher");
                // 获取“操作类型”值
                String voucheroperation = (String) model.getValue("voucheroperation", rowIndex);
                // 获取已选操作项
                String chooseoperations  = (String) model.getValue("taskhandleshow", rowIndex);
                this.showTaskHandleShow(voucheroperation, chooseoperations);
                break;
            default:
                break;
        }
    }

    /**
     * 单据条件 - 选择凭证控制规则
     */
    private void showVoucherCtrlRule(String entityNumber) {
        // Guards against a source bill without a number; the rule dialog is not opened in that
        // case.
        if (StringUtils.isEmpty(entityNumber)) {
            log.error("异常：showVoucherCtrlRule()接收的entityNumber为" + entityNumber);
            return;
        }
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_voucherruleconfig");
        showParam.setCustomParam("taskBill", entityNumber);
        // The current row's saved rule JSON is passed in so the dialog can show the existing
        // condition.
        showParam.setCustomParam("billconditionjson", this.getModel().getValue("billconditionjson_tag"));
        showParam.setHasRight(true);
        showParam.setShowTitle(true);
        showParam.setCaption(ResManager.loadKDString("规则配置","TaskbillVoucherPlugin_1",
            "ssc-task-formplugin", new Object[0]));
        showParam.getOpenStyle().setShowType(ShowType.NonModal);
        // The action id "voucherruleconfig" is how closedCallBack recognises this dialog's result.
        showParam.setCloseCallBack(new CloseCallBack(this, "voucherruleconfig"));
        this.getView().showForm(showParam);
    }

    /**
     * 任务操作控制 - 选择操作选项
     */
    private void showTaskHandleShow(String voucheroperation, String chooseoperations) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_taskhandleshow");
        showParam.setCustomParam("voucheroperation", voucheroperation);
        showParam.setCustomParam("chooseoperations", chooseoperations);
        showParam.setHasRight(true);
        showParam.setShowTitle(true);
        showParam.getOpenStyle().setShowType(ShowType.NonModal);
        // The action id "taskhandleshow" routes this dialog's code and text to the second branch
        // of closedCallBack.
        showParam.setCloseCallBack(new CloseCallBack(this, "taskhandleshow"));
        this.getView().showForm(showParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A null return means the dialog was closed without confirming, so the row is left
        // unchanged.
        if (returnData == null) {
            return;
        }
        IDataModel model = this.getModel();
        // Both dialogs return a string map, but each uses its own keys.
        Map<String, String> ret = (Map<String, String>) event.getReturnData();
        if (event.getActionId() != null) {
            switch (event.getActionId()) {
                // 凭证控制
                case "voucherruleconfig":
                    int rowIndex = model.getEntryCurrentRowIndex("entryentityvoucher");
                    String filter = ret.get("filter");
                    String voucherCtrlRuleJson = ret.get("filterCondition");
                    String andLogic = "";
                    String operateLogic = "";

                    StringBuilder sbFilter = new StringBuilder();
                    // When either part is empty, billcondition is set to an empty string, while
                    // the tag below still stores whatever filterCondition came back.
                    if (kd.bos.config.client.util.StringUtils.isNotEmpty(filter)
                        && kd.bos.config.client.util.StringUtils.isNotEmpty(voucherCtrlRuleJson)) {
                        sbFilter.append('(').append(filter).append(')');
                        FilterCondition filterCondition =
                            SerializationUtils.fromJsonString(voucherCtrlRuleJson, FilterCondition.class);
                        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                        // 获取最后一个逻辑关系，0=并且，其余=或者
                        andLogic = filterRows.get(filterRows.size() - 1).getLogic();
                        if ("0".equals(andLogic)) {
                            operateLogic = ResManager.loadKDString("并且","TaskbillVoucherPlugin_2",
                                "ssc-task-formplugin", new Object[0]);
                        } else {
                            operateLogic = ResManager.loadKDString("或者","TaskbillVoucherPlugin_3",
                                "ssc-task-formplugin", new Object[0]);
                        }
                        sbFilter.append(operateLogic);
                    }
                    model.setValue("billcondition", sbFilter.toString(), rowIndex);
                    // The tag is written after billcondition, so it still holds the returned JSON
                    // if the text write cleared it through propertyChanged.
                    model.setValue("billconditionjson_tag", ret.get("filterCondition"), rowIndex);
                    break;
                case "taskhandleshow":
                    int currRowIndex = model.getEntryCurrentRowIndex("entryentityvoucher");
                    String textvalue = ret.get("textvalue");
                    String code = ret.get("code");
                    // The codes and text are stored exactly as the dialog returned them, without
                    // checking them against each other.
                    model.setValue("taskhandleshow", code, currRowIndex);
                    model.setValue("taskhandleshowtext", textvalue, currRowIndex);
                    break;
                default:
                    break;
            }
        }
    }
}
