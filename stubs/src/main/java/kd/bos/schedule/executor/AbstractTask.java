// Stand-in for the host platform's class: a scheduled or background task; what it reports back is recorded.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import standin.Host;
import standin.Trace;

public abstract class AbstractTask {
    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        Trace.record("progress " + progress);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        Trace.record("progress " + progress + ": " + desc + (data == null ? "" : " " + Host.show(data)));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        Trace.record("customdata " + Host.show(data));
    }

    /** Whether the user asked the task to stop; no one does in the stand-in. */
    public boolean isStop() {
        return false;
    }

    public void stop() {
        Trace.record("task stopped");
    }
}
