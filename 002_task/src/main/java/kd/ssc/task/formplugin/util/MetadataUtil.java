/*
 * Helpers over form metadata: one checks that an entity number exists in the form metadata table,
 * and one opens the modal field tree, whose result goes back through the caller's close callback.
 */
package kd.ssc.task.formplugin.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 表单元数据工具
 */
public class MetadataUtil {

    /**
     * 实体是否已部署
     *
     * @param entityNumber 实体标识
     */
    public static boolean existEntity(String entityNumber) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter[] {new QFilter("number", "=", entityNumber)});
    }

    /**
     * 弹出单据的字段树，选择单据字段；选中的字段（alias、key）返回给调用的插件
     *
     * @param entityNumber       单据标识
     * @param entityName         单据名称
     * @param key                点击的控件，字段树的回调标识由它决定
     * @param plugin             接收回调的插件
     * @param view               当前页面
     * @param fieldconfiguration 可选字段的配置
     */
    public static void getBillRule(String entityNumber, String entityName, String key, AbstractFormPlugin plugin,
            IFormView view, String fieldconfiguration) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_proptree");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityKey", entityNumber);
        showParameter.setCustomParam("entityName", entityName);
        showParameter.setCustomParam("fieldconfiguration", fieldconfiguration);
        // The caller's closedCallBack tells the tree's result apart by this id. The
        // "sourcefieldname" control gives "sourcefieldnametree", and any other key, null included,
        // gives "propertyTree".
        String actionId = "sourcefieldname".equals(key) ? "sourcefieldnametree" : "propertyTree";
        // The callback is bound to the plugin passed in, so that plugin, not the view, receives
        // the selection.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(showParameter);
    }
}
