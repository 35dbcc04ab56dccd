// Stand-in for the host platform's class: a bar of anchors that jump to sections of the form; its items are recorded.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;
import standin.Trace;

public class AnchorControl extends Control {
    private boolean highlight;

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void addItems(List<AnchorItems> items) {
        List<String> keys = new ArrayList<>();
        for (AnchorItems item : items) {
            keys.add(item.getKey());
        }
        Trace.record("anchors " + getKey() + ": " + String.join(",", keys));
    }
}
