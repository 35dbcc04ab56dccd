package kd.ssc.task.opplugin.smartcs.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;

/**
 * Builds the operation error shown when a record of the smart customer service fails to
 * synchronise with the AI service.
 */
public class ErrorMsgBuilder {

    /**
     * A KDException carries a message meant for the user and is shown as it is; any other
     * exception points the user to the exception log, where ExceptionHandler wrote it.
     */
    public static OperateErrorInfo buildErrMessage(DynamicObject dyo, Exception ex, String title) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        // The primary key ties the error to the record that failed.
        errorInfo.setPkValue(dyo.getPkValue());
        errorInfo.setTitle(title);
        // A KDException with a null message gets the generic text too, so the message is never
        // null.
        if (ex instanceof KDException && ex.getMessage() != null) {
            errorInfo.setMessage(ex.getMessage());
        } else {
            errorInfo.setMessage(ResManager.loadKDString("操作失败，请联系系统管理员访问“共享客服机器人>异常日志”查看异常报错信息。",
                    "ErrorMsgBuilder_0", "ssc-task-opplugin"));
        }
        return errorInfo;
    }
}
