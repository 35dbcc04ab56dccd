package kd.ssc.task.disRebuild.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;

/**
 * Records why a task could not be distributed. A waiting task of an automatic distribution goes
 * to the state "distribution exception" with the reason in its inner message, so that the
 * administrator sees it and a later run or a retry takes it up again; a task being distributed
 * by another run is left alone.
 */
public class DisExceptionUtil {

    private static final Log log = LogFactory.getLog(DisExceptionUtil.class);

    public static void saveMonitorException(long taskId, DisTypeEnum disType, Throwable e) {
        // A code is taken only from a KDException that carries an error code; any other throwable
        // leaves it null.
        String code = null;
        if (e instanceof KDException && ((KDException) e).getErrorCode() != null) {
            code = ((KDException) e).getErrorCode().getCode();
        }
        String message = e.getMessage();
        log.error(String.format("分配异常，分配类型：%s，任务ID：%s，错误码：%s，%s", disType, taskId, code, message));
        // A synchronization error is only logged, so a task under another run keeps its state.
        if (DisExceptionEnum.SYNCHRONIZEDERROR.getCode().equals(code)) {
            return;
        }
        // Only automatic and no-pass distributions mark the task; every other type only logs.
        if (disType != DisTypeEnum.AUTO_DIS && disType != DisTypeEnum.NOPASS_DIS) {
            return;
        }
        // Checked before loading, so a task that no longer exists is skipped.
        if (!QueryServiceHelper.exists("task_task", taskId)) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        // Only a task still in the to-be-distributed pool changes state; a task in any other pool
        // keeps its state.
        if (!TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(task.getString("pooltype"))) {
            return;
        }
        // The message is cut to 2000 characters, e.g. a 2500-character message keeps its first
        // 2000.
        if (message != null && message.length() > 2000) {
            message = message.substring(0, 2000);
        }
        task.set("state", TaskStateEnum.DIS_EXCEPTION.getValue());
        task.set("innermsg", message);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
