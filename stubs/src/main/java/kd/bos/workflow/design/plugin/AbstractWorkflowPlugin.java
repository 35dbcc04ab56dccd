// Stand-in for the host platform's class: the base of the workflow's form plug-ins.
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {
}
