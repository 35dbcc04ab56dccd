// Stand-in for the host platform's class: the grid of a report; its hyperlink clicks reach the listeners added to it.
package kd.bos.report;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }
}
