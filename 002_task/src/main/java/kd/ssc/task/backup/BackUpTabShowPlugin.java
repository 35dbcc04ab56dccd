/*
 * After data binding, hides the auto-decision page when the page-cache flag hide-bigdata is
 * exactly "true", and collapses the upper panel of the audit split container when hide-smartaudit
 * is exactly "true". Any other value, including a missing one, leaves both shown.
 */
package kd.ssc.task.backup;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BackUpTabShowPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        //根据页面缓存判断是否隐藏大数据页签和智能审核面板
        String hide = getPageCache().get("hide-bigdata");
        if(StringUtils.equals(hide, "true")){
            this.getView().setVisible(false,"autodecisionpage");
        }

        hide = getPageCache().get("hide-smartaudit");
        if (StringUtils.equals(hide, "true")) {
            SplitContainer auditContainer = getControl("auditsplitcontainer");
            auditContainer.hidePanel(SplitDirection.up,true);
        }
    }


}
