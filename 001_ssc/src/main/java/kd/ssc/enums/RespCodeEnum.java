/*
 * One response code whose stored text matches its constant name, create_task_error.
 */
package kd.ssc.enums;

/**
 * 任务日志记录的响应码
 */
public enum RespCodeEnum {
    create_task_error("create_task_error");

    private String value;

    RespCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
