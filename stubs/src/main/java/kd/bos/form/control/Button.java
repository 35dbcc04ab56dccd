// Stand-in for the host platform's class: a button.
package kd.bos.form.control;

public class Button extends Control {
    /** The picture shown on the button (recorded). */
    public void setUrl(String url) {
        standin.Trace.record("url " + getKey() + ": " + url);
    }

    /** Clicks the button: its click listeners hear it. */
    public void click() {
        java.util.EventObject e = new java.util.EventObject(this);
        for (Object l : new java.util.ArrayList<>(getListeners())) {
            if (l instanceof kd.bos.form.control.events.ClickListener) {
                ((kd.bos.form.control.events.ClickListener) l).click(e);
            }
        }
    }
}
