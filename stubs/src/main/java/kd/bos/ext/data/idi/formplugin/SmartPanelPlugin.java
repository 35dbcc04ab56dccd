// Stand-in for the host platform's class: the smart insight panel of an approval page; it sends the bill to its insight schemes.
package kd.bos.ext.data.idi.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Trace;

public class SmartPanelPlugin extends AbstractFormPlugin {

    /** The bill is sent to the insight schemes: recorded. */
    protected void sendInvoke(DynamicObject bill, List<String> schemaIds) {
        Trace.record("idi sendInvoke " + (bill == null ? null : bill.getPkValue()) + " schemes " + schemaIds);
    }

    public void customEvent(CustomEventArgs e) {
    }
}
