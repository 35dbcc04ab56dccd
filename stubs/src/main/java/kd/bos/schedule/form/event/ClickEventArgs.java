// Stand-in for the host platform's class: a click on a background job's progress page.
package kd.bos.schedule.form.event;

import standin.Trace;

public class ClickEventArgs {
    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
        Trace.record("clearTask " + clearTask);
    }
}
