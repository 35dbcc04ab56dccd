/*
 * Wraps a code and message in an ErrorCode and builds a KDException, with or without a cause. The
 * varargs are handed on to KDException unchanged.
 */
package kd.ssc.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 以错误码和提示信息构造任务的 KDException。
 */
public class TaskKDExcetptionUtil {

    public static KDException createKDException(String code, String message, Object... args) {
        return new KDException(new ErrorCode(code, message), args);
    }

    public static KDException createKDException(Throwable e, String code, String message, Object... args) {
        return new KDException(e, new ErrorCode(code, message), args);
    }
}
