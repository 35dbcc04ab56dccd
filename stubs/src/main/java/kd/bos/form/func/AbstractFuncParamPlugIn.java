// Stand-in for the host platform's class: the plug-in of a formula function's parameter form; OK checks and returns the call text.
package kd.bos.form.func;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFuncParamPlugIn extends AbstractFormPlugin {

    /** The bill the formula is written for (custom param "entityNumber" of the parameter form). */
    public String getEntityNumber() {
        return (String) getView().getFormShowParameter().getCustomParam("entityNumber");
    }

    /** The function being set up (custom param "funcId"). */
    public String getFuncId() {
        return (String) getView().getFormShowParameter().getCustomParam("funcId");
    }

    public abstract String getSetting();

    public abstract Boolean checkSetting(StringBuilder msgBuilder);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** OK: when the setting checks out, the call text goes back to the formula editor; else the messages are shown. */
    @Override
    public void click(EventObject e) {
        if ("btnok".equals(((Control) e.getSource()).getKey())) {
            StringBuilder msg = new StringBuilder();
            if (Boolean.TRUE.equals(checkSetting(msg))) {
                getView().returnDataToParent(getSetting());
                getView().close();
            } else {
                getView().showTipNotification(msg.toString());
            }
        }
    }
}
