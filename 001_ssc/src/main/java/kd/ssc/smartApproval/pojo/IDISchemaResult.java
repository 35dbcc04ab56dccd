/*
 * Holds the data insight outcome of one task and persists it in task_idischema_result, keyed by
 * task id. An instance comes either from getSchemaResult, which reads the saved row, or from the
 * constructor followed by setSchemaStatus or setBy. save then updates the task's existing row or
 * inserts a new one. The pass flag has three states: true, false, or null for no verdict, and
 * AIGeneralResult treats null as neutral.
 */
package kd.ssc.smartApproval.pojo;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.enums.IDISchemaStatusEnum;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.task.dto.approve.DecisionResult;

/**
 * 任务的数据洞察结果（智能审单结果 task_idischema_result，一个任务一行）
 */
public class IDISchemaResult {

    private static final String ENTITY = "task_idischema_result";

    private final long taskId;

    private String status;

    private Long score;

    /**
     * 是否通过；没有明确结果（调用异常、没有结果）时为 null
     */
    private Boolean pass;

    private String errorInfo;

    public IDISchemaResult(long taskId) {
        this.taskId = taskId;
    }

    /**
     * 任务已保存的洞察结果，没有时为 null
     */
    public static IDISchemaResult getSchemaResult(long taskId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "taskid,status,score,ispass,errorinfo",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (row == null) {
            return null;
        }
        IDISchemaResult result = new IDISchemaResult(taskId);
        result.status = row.getString("status");
        // The casts assume the stored score is a Long and ispass a Boolean; an empty column yields
        // null.
        result.score = (Long) row.get("score");
        result.pass = (Boolean) row.get("ispass");
        result.errorInfo = row.getString("errorinfo");
        return result;
    }

    public void setSchemaStatus(IDISchemaStatusEnum schemaStatus) {
        this.status = schemaStatus.getValue();
        // Clears every other field so a status-only result never keeps values from an earlier
        // decision.
        this.score = null;
        this.pass = null;
        this.errorInfo = null;
    }

    /**
     * 取决策结果
     */
    public void setBy(DecisionResult decisionResult) {
        this.status = decisionResult.getStatus();
        this.score = decisionResult.getScore();
        this.errorInfo = decisionResult.getErrorInfo();
        // For call_error and no_result the decision's success flag is ignored and pass stays null.
        // Any other status, including an unrecognised one, takes that flag as the verdict.
        boolean noResult = IDISchemaStatusEnum.CALL_ERROR.getValue().equals(status)
                || IDISchemaStatusEnum.NO_RESULT.getValue().equals(status);
        this.pass = noResult ? null : decisionResult.isSucess();
    }

    /**
     * 保存：任务已有结果时覆盖
     */
    public void save() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,taskid,status,score,ispass,errorinfo",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        // The row is found by task id rather than by primary key, so repeated saves overwrite one
        // row per task. taskid is set only on a newly created row.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("taskid", taskId);
        }
        row.set("status", status);
        row.set("score", score);
        // pass is written even when null, so a later status-only save replaces an earlier true or
        // false.
        row.set("ispass", pass);
        row.set("errorinfo", errorInfo);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public Boolean isPass() {
        return pass;
    }

    /**
     * 是否通过的枚举；没有明确结果时为 null
     */
    public IsPassEnum getSchemaPass() {
        return pass == null ? null : (pass ? IsPassEnum.pass : IsPassEnum.unPass);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IDISchemaResult)) {
            return false;
        }
        IDISchemaResult that = (IDISchemaResult) o;
        // All five fields are compared, so two results for the same task with different statuses
        // are not equal.
        return taskId == that.taskId && Objects.equals(status, that.status) && Objects.equals(score, that.score)
                && Objects.equals(pass, that.pass) && Objects.equals(errorInfo, that.errorInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, status, score, pass, errorInfo);
    }

    @Override
    public String toString() {
        return "IDISchemaResult{taskId=" + taskId + ", status=" + status + ", score=" + score + ", pass=" + pass
                + ", errorInfo=" + errorInfo + "}";
    }
}
