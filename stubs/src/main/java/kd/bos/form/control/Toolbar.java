// Stand-in for the host platform's class: a toolbar; a plug-in may click one of its items (recorded).
package kd.bos.form.control;

import standin.Trace;

public class Toolbar extends Control {
    /** Clicks the item, which runs its operation on the page: recorded. */
    public void itemClick(String itemKey, String operationKey) {
        Trace.record("toolbar itemClick " + itemKey + " " + operationKey);
    }
}
