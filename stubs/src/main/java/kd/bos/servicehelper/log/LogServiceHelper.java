// Stand-in for the host platform's class: writes the application's operation log (recorded for Host to print).
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import standin.Trace;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        Trace.record("log " + info.getBizAppID() + " " + info.getBizObjID() + " " + info.getOpName() + ": "
            + info.getOpDescription());
    }

    /** An operation log entry of the form's application and form. */
    public static void addLog(kd.bos.form.IFormView view, String opName, String opDescription) {
        Trace.record("log " + view.getFormShowParameter().getAppId() + " " + view.getFormShowParameter().getFormId() + " " + opName + ": "
            + opDescription);
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        for (AppLogInfo info : infos) {
            addLog(info);
        }
    }
}
