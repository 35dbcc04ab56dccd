// Stand-in for the host platform's class: starts a job with its progress window (recorded; the job is not run here).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import standin.Host;
import standin.Trace;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        Trace.record("job dispatch " + jobFormInfo.getCaption() + ": " + jobFormInfo.getJobInfo().getTaskClassname() + " "
            + Host.show(jobFormInfo.getJobInfo().getParams())
            + (jobFormInfo.getCloseCallBack() == null ? "" : " callback " + jobFormInfo.getCloseCallBack().getActionId()));
    }
}
