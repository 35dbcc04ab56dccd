// Stand-in for the host platform's class: a container split into panels that can be hidden.
package kd.bos.form.control;

import standin.Trace;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        Trace.record("hidePanel " + getKey() + " " + direction + " " + hide);
    }
}
