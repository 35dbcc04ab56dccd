/*
 * Drives a dialog that edits one panel entry and hands the result back to its parent form. When it
 * is opened with the action "editPanelEntry", the fields are filled from the custom parameters,
 * and the number and type are locked for preset or checked entries. Each entered number is
 * normalized to lowercase without spaces and given the developerLogo prefix. On the "donothing"
 * operation the number is checked against length limits, the sibling numbers passed in, a naming
 * pattern and, for type "1", an existing table; only a valid entity is returned to the parent
 * before the dialog closes.
 */
package kd.ssc.task.formplugin.workbill;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class PanelFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String key = args.getOperateKey();
        // "donothing" works as the confirm action: the dialog returns data and closes only if
        // validation passes, and otherwise it stays open showing a tip.
        if ("donothing".equals(key)) {
            String number = (String) this.getModel().getValue("number");
            String panelType = (String) this.getModel().getValue("paneltype");
            boolean validateResult = numberValidate(number, panelType);

            if (validateResult) {
                DynamicObject object = this.getModel().getDataEntity();
                this.getView().returnDataToParent(object);
                this.getView().close();
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String actionId = formShowParameter.getCloseCallBack().getActionId();
        // Fields are filled only for the "editPanelEntry" action; any other opening starts with an
        // empty model.
        if ("editPanelEntry".equals(actionId)) {
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            this.getModel().setValue("paneltype", customParams.get("panelType"));
            this.getModel().setValue("name", customParams.get("name"));
            this.getModel().setValue("number", customParams.get("number"));
            // The parent passes visibility, which is stored here inverted as hidden.
            this.getModel().setValue("hidden", !Boolean.valueOf((boolean) customParams.get("isVisible")));

            // 是否预置
            Boolean isPreset = (Boolean) customParams.get("isPreset");
            String checkMeta = (String) customParams.get("pCheckMeta");
            // 系统预置数据不能修改
            if (isPreset || checkMeta.equals("1")) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]
                        { "number" });
                this.getView().setEnable(Boolean.valueOf(false), new String[]
                        { "paneltype" });
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        IDataModel model = this.getModel();
        String propName = event.getProperty().getName();
        ChangeData[] valueSet = event.getChangeSet();
        Object propValue = valueSet[0].getNewValue();

        if ("number".equals(propName)) {
            String newNumber = (String) propValue;
            // An empty number is left as it is and gets no prefix.
            if (newNumber == null || newNumber.isEmpty()) {
                return;
            }
            String amendedNumber = amendNumber(newNumber);
            // The model is written only when normalizing changed the value; the rewritten value is
            // already amended, so passing it through again finds nothing to change.
            if (!newNumber.equals(amendedNumber)) {
                model.setValue("number", amendedNumber);
            }

        }

    }

    private boolean numberValidate(String number, String panelType) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray numberSet = (JSONArray) formShowParameter.getCustomParam("numberSet");
        String paramNumber = (String) formShowParameter.getCustomParam("number");

        if (!StringUtils.isEmpty(paramNumber)) {
            // The entry's own original number is removed so that keeping it unchanged is not
            // reported as a duplicate. The removal changes the array held by the show parameter.
            numberSet.remove(paramNumber);
        }

        // Type "0" allows at most 25 characters and type "1" at most 20.
        if (panelType.equalsIgnoreCase("0") && number.length() > 25) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("普通面板编码长度不能超过25。", "PanelFormPlugin_2", "ssc-task-formplugin",new Object[0]));
            return false;
        }

        if (panelType.equalsIgnoreCase("1") && number.length() > 20) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("分录面板编号长度不能超过20。", "PanelFormPlugin_3", "ssc-task-formplugin",new Object[0]));
            return false;
        }

        // Compared against the sibling numbers supplied by the parent, minus this entry's own
        // number.
        if (numberSet.contains(number)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("面板编号重复。", "PanelFormPlugin_1", "ssc-task-formplugin",new Object[0]));
            return false;
        }

        // Tested after the prefix has been added, so the prefix counts toward the pattern and the
        // length limits.
        if (!numberPatternMatcher(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("面板编码不合法，请采用英文字母、数字和下划线命名。",
                "PanelFormPlugin_4", "ssc-task-formplugin",new Object[0]));
            return false;
        }

        // 校验分录面板表名是否已存在
        if (panelType.equalsIgnoreCase("1")) {
            // The table check applies only to type "1". Example: number "abc" checks table
            // "t_abc_e" in the ssc route.
            String tableName = "t_" + number + "_e";
            boolean existTable = DB.exitsTable(DBRoute.of("ssc"), tableName);
            if (existTable) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("分录面板表名已存在。", "PanelFormPlugin_5", "ssc-task-formplugin",new Object[0]));
                return false;
            }
        }

        return true;
    }

    private boolean numberPatternMatcher(String number) {
        // A letter first, then letters, digits or underscores: "a_1" matches, while "1abc" and
        // "a-b" do not.
        String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";
        Pattern pattern = Pattern.compile(eng);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();

    }

    private String amendNumber(String original) {
        // Example: with developerLogo "xy_", "My Tab" becomes "mytab" and then "xy_mytab";
        // "xy_tab" is left unchanged.
        String result = original.replace(" ", "").toLowerCase(Locale.ENGLISH);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isvPrefix = (String) formShowParameter.getCustomParam("developerLogo");
        if (!result.startsWith(isvPrefix)) {
            result = isvPrefix + result;
        }
        return result;
    }
}
