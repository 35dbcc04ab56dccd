// Stand-in for the host platform's class: an operation of the form is about to run; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    /** Public as in the host: plug-ins may set it directly. */
    public boolean cancel;
    private String cancelMessage;

    /** The source is the operation (a FormOperate). */
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The operation's variables: "source.operateKey" is its key. */
    public java.util.Map<String, Object> getVarMap() {
        java.util.Map<String, Object> vars = new java.util.LinkedHashMap<>();
        if (getSource() instanceof kd.bos.form.operate.FormOperate) {
            vars.put("source.operateKey", ((kd.bos.form.operate.FormOperate) getSource()).getOperateKey());
        }
        return vars;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
