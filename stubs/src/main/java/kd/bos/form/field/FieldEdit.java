// Stand-in for the host platform's class: the editor of a field on a form.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    /**
     * The platform makes the field required; this stub only records the call.
     */
    public void setMustInput(boolean mustInput) {
        standin.Trace.record("mustInput " + mustInput + ": " + getKey());
    }

    /** The key of the field the editor shows: its own key. */
    public String getFieldKey() {
        return getKey();
    }

    /** The field's property in the view's model. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(getKey());
    }
}
