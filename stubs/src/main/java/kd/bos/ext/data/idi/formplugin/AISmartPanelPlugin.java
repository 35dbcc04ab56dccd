// Stand-in for the host platform's class: the smart insight panel of a page; it sends the bill to its insight schemes.
package kd.bos.ext.data.idi.formplugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Host;
import standin.Trace;

public class AISmartPanelPlugin extends AbstractFormPlugin {

    /** The bill is sent to the insight schemes, with the panel's parameters: recorded. */
    protected void sendInvoke(DynamicObject bill, List<String> schemaIds) {
        Trace.record("idi sendInvoke " + (bill == null ? null : bill.getPkValue()) + " schemes " + schemaIds + " params "
            + Host.show(achieveCustomParamMap()) + " refresh " + needRefreshBtn());
    }

    public void customEvent(CustomEventArgs e) {
    }

    protected boolean needRefreshBtn() {
        return true;
    }

    protected Map<String, Object> achieveCustomParamMap() {
        return new LinkedHashMap<>();
    }
}
