// Stand-in for the host platform's class: the plug-ins of a form view; a plug-in registered here hears the view's events.
package kd.bos.form.plugin;

import kd.bos.mvc.form.FormView;

public class FormViewPluginProxy {
    private final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }

    /** The form plug-ins joined to the view. */
    public java.util.List<IFormPlugin> getPlugIns() {
        java.util.List<IFormPlugin> plugins = new java.util.ArrayList<>();
        for (Object p : view.getPlugins()) {
            if (p instanceof IFormPlugin) {
                plugins.add((IFormPlugin) p);
            }
        }
        return plugins;
    }

    /** Joins the plug-in to the view: from now on it hears the view's events after those joined before it. */
    public void registerPlugin(IFormPlugin plugin) {
        view.getPlugins().add(plugin);
    }
}
