/*
 * List plugin that cancels opening the list, with a message, unless the current user holds a
 * specific permission item on task_smart_algomanagement in the form's app, which defaults to
 * "som".
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SmartQualitySchemeModelInitListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "";

        try {
            // If reading the app id fails, the error is ignored and the blank check below falls
            // back to "som".
            appId = e.getFormShowParameter().getAppId();
        } catch (Exception e1) {
            // do nothing
        }

        if (StringUtils.isBlank(appId)) {
            appId = "som";
        }

        // The check uses organisation id 0, and a result of 1 means granted.
        int hasAddPermission = PermissionServiceHelper.checkPermission(userId, 0L, appId, "task_smart_algomanagement", "0K6+MBJG6TZL");

        // Any result other than 1 cancels opening the form and shows the message.
        if (hasAddPermission != 1) {
            e.setCancelMessage(ResManager.loadKDString("无“智能质检算法管理”的“初始化”权限，请联系管理员。", "SmartQualitySchemeModelInitListPlugin_0", "ssc-task-formplugin", new Object[0]));
            e.setCancel(true);
        }

    }
}
