// Stand-in for the host platform's class: the plug-ins of a list view.
package kd.bos.list.plugin;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;

public class ListViewPluginProxy extends FormViewPluginProxy {

    public ListViewPluginProxy(FormView view) {
        super(view);
    }
}
