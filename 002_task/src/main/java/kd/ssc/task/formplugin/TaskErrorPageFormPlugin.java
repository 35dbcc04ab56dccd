/*
 * Shows a fixed localized message, telling the user they lack group-leader permission or that
 * shared-center type and organization permissions differ, in the page's textarea field when data
 * is created.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 任务查看异常提示页面
 */
public class TaskErrorPageFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String msg = ResManager.loadKDString("无用户组的组长权限或当前应用下共享职责管理的共享中心类型与用户授予的组织权限不一致，请联系系统管理员。","TaskErrorPageFormPlugin_0","ssc-task-formplugin");
        this.getModel().setValue("textareafield",msg);
    }
}
