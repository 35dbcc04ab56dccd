// Stand-in for the host platform's class: helpers of the workflow's approval pages.
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class ApprovalPluginUtil {
    /** The filters a page's person picker gets from the workflow's settings; none are set here. */
    public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, Object param) {
        return new ArrayList<>();
    }
}
