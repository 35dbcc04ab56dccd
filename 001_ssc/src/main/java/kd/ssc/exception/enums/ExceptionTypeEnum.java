/*
 * Exception-type codes. getCode gives the string saved as exceptiontype, which is part of the key
 * used to find existing records.
 */
package kd.ssc.exception.enums;

/**
 * 异常记录的异常类型
 */
public enum ExceptionTypeEnum {
    /** 工作流创建任务异常 */
    EXCEPTION_TYPE_TASK_WF("task_wf"),
    /** 业务单据任务创建方式配置有误 */
    EXCEPTION_TYPE_TASK_CREATEMETHOD("task_createmethod");

    private String code;

    ExceptionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
