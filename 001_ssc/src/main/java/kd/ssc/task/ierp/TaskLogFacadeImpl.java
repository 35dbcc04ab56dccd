/*
 * Copies each field of a TaskLogRecordDTO onto a new task_logrecord object and saves it in a
 * single save call.
 */
package kd.ssc.task.ierp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.dto.TaskLogRecordDTO;
import kd.ssc.task.face.TaskLogFacade;

/**
 * 任务日志记录写入 task_logrecord
 */
public class TaskLogFacadeImpl implements TaskLogFacade {

    @Override
    public void saveTaskLogRecord(TaskLogRecordDTO record) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("task_logrecord");
        log.set("appid", record.getAppId());
        log.set("errormsg", record.getErrorMsg());
        log.set("errorstack", record.getErrorStack());
        log.set("respcode", record.getRespCode());
        log.set("voucher", record.getVoucher());
        log.set("voucherid", record.getVoucherId());
        log.set("method", record.getMethod());
        // The parameter map is stored as a JSON string; a null map stays null instead of becoming
        // the JSON literal.
        log.set("param", record.getParam() == null ? null : SerializationUtils.toJsonString(record.getParam()));
        // The boxed retry flag is passed as is, so an unset flag saves as null.
        log.set("retry", record.getRetry());
        log.set("type", record.getType());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
