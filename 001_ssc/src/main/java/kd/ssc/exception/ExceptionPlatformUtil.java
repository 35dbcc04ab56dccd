/*
 * Records an exception as a new row of the exception entity and saves it immediately. The row
 * holds the class, method, optional key info, message, shortened stack trace, current user and
 * time. The three-argument overload passes null key info to the full one.
 */
package kd.ssc.exception;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.constant.EntityName;

/**
 * 异常平台：把出错的类、方法、关键信息与异常栈记入异常表，供共享中心异常处理。
 */
public class ExceptionPlatformUtil {

    private static final Log log = LogFactory.getLog(ExceptionPlatformUtil.class);

    public static void saveErrorInfo(String className, String methodName, Exception e) {
        saveErrorInfo(className, methodName, null, e);
    }

    public static void saveErrorInfo(String className, String methodName, String keyInfo, Exception e) {
        DynamicObject errorInfo = BusinessDataServiceHelper.newDynamicObject(EntityName.ENTITY_EXCEPTION);
        errorInfo.set("classname", className);
        errorInfo.set("methodname", methodName);
        errorInfo.set("keyinfo", keyInfo);
        errorInfo.set("message", ExceptionUtil.getExcetionMsg(e));
        // The stack trace is limited to ExceptionUtil's default length.
        errorInfo.set("stacktrace", ExceptionUtil.getStackTrace(e, ExceptionUtil.DEFAULT_STACK_TRACE_LEN));
        // Needs a RequestContext on the current thread to get the creator.
        errorInfo.set("creator", RequestContext.get().getCurrUserId());
        errorInfo.set("createtime", new Date());
        // Each call writes a new row, so repeated errors produce repeated rows, unlike
        // ExceptionHelperUtil, which updates a matching record.
        SaveServiceHelper.save(new DynamicObject[]{errorInfo});
        log.info(String.format("saveErrorInfo %s.%s saved", className, methodName));
    }
}
