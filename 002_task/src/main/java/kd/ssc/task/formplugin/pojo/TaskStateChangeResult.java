/*
 * A plain holder for the result of a batch state change, filled through setters with no checks.
 * The counts start at 0, and opKey and errorMsg start as null.
 */
package kd.ssc.task.formplugin.pojo;

/**
 * 任务状态批量变更（回收、取消回收）的结果
 */
public class TaskStateChangeResult {

    /**
     * 操作标识：back 回收，cancelback 取消回收
     */
    private String opKey;

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 失败时的提示信息
     */
    private String errorMsg;

    /**
     * 变更成功的任务数
     */
    private int completedNum;

    /**
     * 状态不符而未变更的任务数
     */
    private int failedNum;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getCompletedNum() {
        return completedNum;
    }

    /**
     * The counts are whatever the caller sets. Nothing here keeps completedNum plus failedNum
     * equal to the number of tasks submitted.
     */
    public void setCompletedNum(int completedNum) {
        this.completedNum = completedNum;
    }

    public int getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(int failedNum) {
        this.failedNum = failedNum;
    }
}
