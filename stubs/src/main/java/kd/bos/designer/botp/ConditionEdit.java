// Stand-in for the host platform's class: the plug-in of the condition editor (a filter grid on a bill's fields).
package kd.bos.designer.botp;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin {
}
