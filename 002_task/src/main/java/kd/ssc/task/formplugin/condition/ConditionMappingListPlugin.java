/*
 * Guards the opening of the condition field mapping list. After the base permission check, it
 * checks whether the current user holds permission item 494S0XWCRJEQ on ssc_condition_field in the
 * form's app, and cancels the opening with a message if not.
 */
package kd.ssc.task.formplugin.condition;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 增加条件字段映射权限控制
 */
public class ConditionMappingListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //默认校验权限
        super.preOpenForm(e);
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "";
        try {
            // A failure to read the app id is ignored, and like a blank id it falls back to "ssc"
            // below.
            appId = e.getFormShowParameter().getAppId();
        } catch (Exception ignored) {
            // 取不到应用ID时使用默认值
        }

        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        // The second argument is 0; only a result of 1 counts as granted, and any other value
        // cancels the opening.
        int hasAddPermission = PermissionServiceHelper.checkPermission(userId, 0L, appId, "ssc_condition_field", "494S0XWCRJEQ");
        if (hasAddPermission != 1) {
            e.setCancelMessage(ResManager.loadKDString("无“条件字段”的“字段映射”权限，请联系管理员。",
                    "ConditionMappingListPlugin_0", "ssc-task-formplugin"));
            e.setCancel(true);
        }
    }
}
