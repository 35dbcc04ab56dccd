/*
 * A mutable holder for the outcome of fetching the next task: a success flag, the task, a message
 * and a code. Values start as false, null, null and 0 until set, and no setter checks that they
 * agree with each other.
 */
package kd.ssc.task.formplugin.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 点击：获取下一条任务 的结果
 */
public class GetNextTaskResult {

    /**
     * 是否取到有效的任务
     */
    private boolean success;

    /**
     * 取到的任务
     */
    private DynamicObject resTask;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 结果编码，见GetNextTaskResultEnum，0为无
     */
    private int code;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DynamicObject getResTask() {
        return resTask;
    }

    public void setResTask(DynamicObject resTask) {
        this.resTask = resTask;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
