// Stand-in for the host platform's class: the show parameter of a workflow task's circulation log.
package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;

public class WorkflowTCDataPluginUtil {
    /** A form show parameter with the workflow task's id (custom param "taskId"). */
    public static FormShowParameter getCirculateLogParameter(Long taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", taskId);
        return parameter;
    }
}
