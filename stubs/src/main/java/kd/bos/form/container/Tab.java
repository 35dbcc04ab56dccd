// Stand-in for the host platform's class: a tab container: its current tab page.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import standin.Trace;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The tab page shown (recorded). */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Trace.record("activeTab " + getKey() + " " + tabKey);
    }
}
