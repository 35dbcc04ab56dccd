// Stand-in for the host platform's class: a text field; its button's clicks reach the click listeners added to it.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addListener(listener);
    }
}
