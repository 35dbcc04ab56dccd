/*
 * Keeps one row of task_exceptionrecord per bill, bill type and exception code. It loads the row
 * matching those three values or creates one with them set. It then overwrites every other column
 * from the DTO and saves. Repeated failures of the same kind therefore refresh one row instead of
 * adding new rows.
 */
package kd.ssc.exception.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.exception.dto.ExceptionDTO;

/**
 * 异常记录表（task_exceptionrecord）的写入
 */
public class ExceptionHelperUtil {

    private static final Log log = LogFactory.getLog(ExceptionHelperUtil.class);

    /**
     * 发生异常后写异常记录：同一单据、单据类型、异常类型已有记录时更新该记录，否则新增
     */
    public static void updateTableAfterException(ExceptionDTO dto) {
        QFilter[] filters = new QFilter[]{
                new QFilter("billid", "=", dto.getBillId()),
                new QFilter("billtype", "=", dto.getBillType()),
                new QFilter("exceptiontype", "=", dto.getExceptionCode())
        };
        // The three key fields are set only on a new row, because a loaded row already matches
        // them.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("task_exceptionrecord",
                "id,billid,billtype,exceptiontype,requestparam_tag,requestparam,failuremsg,failurereason_tag,failurereason,failuretime,interfacetype,sourcesystem,iscompensate",
                filters);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("task_exceptionrecord");
            record.set("billid", dto.getBillId());
            record.set("billtype", dto.getBillType());
            record.set("exceptiontype", dto.getExceptionCode());
        }
        String requestParam = dto.getRequestParam();
        // The tag field keeps the full text, and the short field beside it gets at most the first
        // 200 characters. Example: a 350-character parameter puts all 350 characters in
        // requestparam_tag and characters 0 to 199 in requestparam. A null stays null in both.
        record.set("requestparam_tag", requestParam);
        // 短文本最多保留200个字符
        record.set("requestparam", requestParam != null && requestParam.length() > 200 ? requestParam.substring(0, 200) : requestParam);
        String failureMsg = dto.getFailureMsg();
        // failuremsg has no tag copy, so anything past 200 characters is dropped.
        record.set("failuremsg", failureMsg != null && failureMsg.length() > 200 ? failureMsg.substring(0, 200) : failureMsg);
        String failureReason = dto.getFailureReason();
        record.set("failurereason_tag", failureReason);
        record.set("failurereason", failureReason != null && failureReason.length() > 200 ? failureReason.substring(0, 200) : failureReason);
        // Null DTO values also overwrite values already stored on an existing row.
        record.set("failuretime", dto.getFailureTime());
        record.set("interfacetype", dto.getInterfaceType());
        record.set("sourcesystem", dto.getSourceSystem());
        record.set("iscompensate", dto.getIsCompensate());
        log.info("ExceptionHelperUtil.updateTableAfterException: billId = {}, exceptionCode = {}", dto.getBillId(), dto.getExceptionCode());
        // The save happens after the log line, so a failing save still leaves the log entry.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
