// Stand-in for the host platform's class: a label; the text it is given is recorded.
package kd.bos.form.control;

import standin.Trace;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Trace.record("text " + getKey() + ": " + text);
    }
}
