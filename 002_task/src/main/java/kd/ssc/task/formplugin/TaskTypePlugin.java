/*
 * Checks imported task-type rows and limits the qualityjudge task-property field by the type of
 * shared-service center. Before each imported row is accepted, it checks that the number and the
 * current-language name are unique within the file. It also rejects a qualityjudge value the row's
 * center type does not allow: quality-check tasks for an HR center, handle tasks for any other
 * center. New records get their qualityjudge dropdown filtered by the same rule. After binding,
 * number and center are locked in edit mode, and qualityjudge is locked once task bills or
 * dispatch rules reference the record; when qualityjudge is "1", tasklevel is blanked both on user
 * edit and after import.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

/**
 * <p>TaskType单据界面插件</p>
 */
public class TaskTypePlugin extends AbstractFormPlugin implements ItemClickListener {

    /**
     * 日志组件
     */
    private static final Log log = LogFactory.getLog(TaskTypePlugin.class);

    @Override
    public void initialize() {
        // Clicks from both the main toolbar and the advanced container toolbar are routed to this
        // plugin.
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Each import row arrives as a JSON object; the name uniqueness check below uses only the
        // translation keyed by the current request language.
        JSONObject row = (JSONObject) e.getSourceData();
        //编码唯一校验
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);

        //名称唯一校验
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);

        //人力共享中心不支持质检任务，非人力共享中心不支持办理任务
        JSONObject ssc = row.getJSONObject("orgfield");
        log.info("number = {} , orgfield = {}",row.getString("number"),ssc);
        // A row without a center skips only the center-type check; both uniqueness checks have
        // already run.
        if (ssc == null) {
            return;
        }
        String sscNumber = ssc.getString("number");
        // The row carries only the center's number, so its id is looked up in bos_org; if no org
        // matches, the row passes without the type check.
        DynamicObject sscDo = QueryServiceHelper.queryOne("bos_org", "id, number", new QFilter("number", "=", sscNumber).toArray());
        if (sscDo != null) {
            Long sscId = sscDo.getLong("id");
            String qualityJudge = row.getString("qualityjudge");
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            // Any type other than HR, including a null type, takes the else branch and is treated
            // as a non-HR center.
            if(SSCTypeEnum.HR.getValue().equals(sscType)){
                if (TaskPropertyEnum.QUACHECKTASK.getValue().equals(qualityJudge)) {
                    // Cancelling marks this row as rejected, and the message names the center
                    // using the row's own name value.
                    e.setCancel(true);
                    String errMsg = String.format(ResManager.loadKDString("%1$s：人力共享任务中心，不支持质检任务。", "TaskTypePlugin_3", "ssc-task-formplugin", new Object[0]),ssc.getString("name"));
                    e.addCancelMessage(0, -1, errMsg);
                }
            } else {
                if (TaskPropertyEnum.HANDLE_TASK.getValue().equals(qualityJudge)) {
                    e.setCancel(true);
                    String errMsg = String.format(ResManager.loadKDString("%1$s：非人力共享任务中心，不支持“办理任务”。", "TaskTypePlugin_4", "ssc-task-formplugin", new Object[0]),ssc.getString("name"));
                    e.addCancelMessage(0, -1, errMsg);
                }
            }
        }

    }

    /**
     * After import the model holds the imported values, so the same tasklevel rule as in
     * propertyChanged is applied here.
     */
    @Override
    public void afterImportData(ImportDataEventArgs args) {
        super.afterImportData(args);
        checkTaskLevelFieldAfterImport();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (key.equals("qualityjudge")) {
            // Only the first entry of the change set is read; a cleared value (null) leaves
            // tasklevel untouched.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }
            if ("1".equals(newValue)) {
                model.setValue("tasklevel", " ");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // A new record may already have its center from defaults; without one, the dropdown keeps
        // every item from metadata.
        DynamicObject ssc = (DynamicObject) model.getValue("orgfield");
        if (ssc != null) {
            Long sscId = ssc.getLong("id");
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            setTaskPropertyCombo(sscType);
        }
    }

    /**
     * 根据共享类型设置任务属性下拉框
     *
     * @param sscType
     */
    private void setTaskPropertyCombo(String sscType) {
        // The list is rebuilt from the property's full item list minus one value: quality-check
        // for HR centers, handle-task for the rest. This matches the rule enforced on import, and
        // only the control's items change, not the property.
        ComboProp comboProp = (ComboProp) this.getModel().getProperty("qualityjudge");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>();

        if (SSCTypeEnum.HR.getValue().equals(sscType)) {
            for (ValueMapItem comboItem : comboItems) {
                String value = (String) comboItem.getValue();
                LocaleString name = (LocaleString) comboItem.getName();
                if (!TaskPropertyEnum.QUACHECKTASK.getValue().equals(value)) {
                    ComboItem citem = new ComboItem();
                    citem.setValue(value);
                    citem.setCaption(name);
                    list.add(citem);
                }
            }
        } else {
            for (ValueMapItem comboItem : comboItems) {
                String value = (String) comboItem.getValue();
                LocaleString name = (LocaleString) comboItem.getName();
                if (!TaskPropertyEnum.HANDLE_TASK.getValue().equals(value)) {
                    ComboItem citem = new ComboItem();
                    citem.setValue(value);
                    citem.setCaption(name);
                    list.add(citem);
                }
            }
        }
        ComboEdit comboPropCtl = (ComboEdit) this.getControl("qualityjudge");
        comboPropCtl.setComboItems(list);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In edit status the number and center are locked so an existing task type keeps its
        // identity and center.
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(false, "number", "orgfield");
        }
        //判断任务类型是否在受理任务、分派规则中使用的
        Object id = this.getModel().getValue("id");
        boolean taskbillflag = isExistInTaskbill(id);
        boolean disruleflag = isExistInDisrule(id);
        // Once any task-bill child or dispatch rule references this type, its task property can no
        // longer be changed on the form.
        if (taskbillflag || disruleflag) {
            this.getView().setEnable(false, "qualityjudge");
        }
    }

    private boolean isExistInTaskbill(Object fid) {
        boolean flag = false;
        QFilter filter1 = new QFilter("tasktype.id", "=", fid);
        // queryOne is used as an existence check; any single matching row is enough to return
        // true.
        DynamicObject result = QueryServiceHelper.queryOne("task_taskbill_child", "id", new QFilter[]{filter1});
        if (result != null) {
            flag = true;
        }
        return flag;
    }

    private boolean isExistInDisrule(Object fid) {
        boolean flag = false;
        QFilter filter1 = new QFilter("tasktype.id", "=", fid);
        DynamicObject result = QueryServiceHelper.queryOne("task_disrule", "id", new QFilter[]{filter1});
        if (result != null) {
            flag = true;
        }
        return flag;
    }

    private void checkTaskLevelFieldAfterImport() {
        IDataModel model = this.getModel();
        String qualityJudge = (String) model.getValue("qualityjudge");
        String taskLevel = (String) model.getValue("tasklevel");
        // Clears tasklevel only when qualityjudge is "1" and tasklevel actually holds text, so no
        // write happens when there is nothing to clear.
        if ("1".equals(qualityJudge) && StringUtils.isNotEmpty(taskLevel)) {
            model.setValue("tasklevel", "");
        }
    }

}
