/*
 * Stops the list from opening unless the current user holds a given permission item on
 * "ssc_apply_condition" within the form's app. The app falls back to "ssc" when its id is blank or
 * cannot be read.
 */
package kd.ssc.task.formplugin.condition;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ConditionDistributionListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "";
        // Any exception while reading the app id is ignored, leaving it blank so the "ssc"
        // fallback applies.
        try {
            appId = e.getFormShowParameter().getAppId();
        } catch (Exception ex) {
        }
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }

        // Checked with organisation id 0; only a result of 1 counts as granted, and any other
        // value cancels opening with a message.
        int hasAddPermission = PermissionServiceHelper.checkPermission(userId, 0L, appId,
                "ssc_apply_condition", "4EC/9XMV8SZN");
        if (hasAddPermission != 1) {//没有权限的，则不予打开
            e.setCancelMessage(ResManager.loadKDString("\u65e0\u201c\u9002\u7528\u6761\u4ef6\u201d\u7684\u201c\u5f15\u7528\u67e5\u8be2\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "ConditionDistributionListPlugin_0", "ssc-task-formplugin"));
            e.setCancel(true);
        }
    }
}
