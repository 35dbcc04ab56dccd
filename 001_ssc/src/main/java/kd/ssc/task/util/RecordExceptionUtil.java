/*
 * Saves one exception record (application, method, message, stack) as a task_recordexcept entry.
 * Any failure while recording is logged rather than thrown back to a caller that is already
 * handling an error.
 */
package kd.ssc.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.domain.RecordExceptionDO;

/**
 * 异常记录
 */
public class RecordExceptionUtil {

    private static final Log log = LogFactory.getLog(RecordExceptionUtil.class);

    /**
     * 保存一条异常记录；保存失败只记日志
     */
    public static void saveRecordExcept(RecordExceptionDO recordExceptionDO) {
        // The whole build-and-save sits in the try, so a null argument or a failed save also ends
        // in the log.
        try {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("task_recordexcept");
            record.set("appid", recordExceptionDO.getAppId());
            record.set("method", recordExceptionDO.getMethod());
            record.set("errormsg", recordExceptionDO.getErrorMsg());
            record.set("errorstack", recordExceptionDO.getErrorStack());
            SaveServiceHelper.save(new DynamicObject[]{record});
        } catch (Exception e) {
            log.error("save record exception failed", e);
        }
    }
}
