/*
 * Combines a task's approval prediction with its data insight verdict into one pass decision and a
 * risk level. Neither is meaningful without a prediction: in that case isPass is false and the
 * risk level is null. An insight result counts against the task only when its pass flag is
 * explicitly false. A missing insight or a null flag is neutral.
 */
package kd.ssc.smartApproval.pojo;

import kd.ssc.smartApproval.enums.AIRiskLevel;
import kd.ssc.smartApproval.enums.IsPassEnum;

/**
 * 智能审批助手的组合结果：审核预测 + 数据洞察
 */
public class AIGeneralResult {

    private final long taskId;

    private final IDISchemaResult schemaResult;

    private final SmartApprovalPredictedResult predictResult;

    public AIGeneralResult(long taskId, IDISchemaResult schemaResult, SmartApprovalPredictedResult predictResult) {
        this.taskId = taskId;
        this.schemaResult = schemaResult;
        this.predictResult = predictResult;
    }

    public long getTaskId() {
        return taskId;
    }

    public IDISchemaResult getSchemaResult() {
        return schemaResult;
    }

    /**
     * 有预测结果
     */
    public boolean predictSuccess() {
        return predictResult != null && predictResult.getIsPass() != null;
    }

    /**
     * 预测通过且洞察没有判为不通过
     */
    public boolean isPass() {
        return predictSuccess() && predictResult.isPass() && !schemaUnPass();
    }

    public IsPassEnum getIsPassEnum() {
        return isPass() ? IsPassEnum.pass : IsPassEnum.unPass;
    }

    /**
     * 风险：预测与洞察都不否定为低，都否定为高，否则为中；没有预测时为 null
     */
    public AIRiskLevel getAiRiskLevel() {
        if (!predictSuccess()) {
            return null;
        }
        boolean predictUnPass = !predictResult.isPass();
        boolean noSchema = schemaResult == null || schemaResult.isPass() == null;
        // Example: a passing prediction with no insight gives LOW. A passing prediction with
        // insight false gives MIDDLE. A failing prediction with insight true gives MIDDLE. A
        // failing prediction with insight false or absent gives HIGH.
        if (!predictUnPass && !schemaUnPass()) {
            return AIRiskLevel.LOW;
        }
        if (predictUnPass && (noSchema || schemaUnPass())) {
            return AIRiskLevel.HIGH;
        }
        return AIRiskLevel.MIDDLE;
    }

    private boolean schemaUnPass() {
        // Boolean.FALSE.equals keeps a null flag from counting as a fail and avoids unboxing null.
        return schemaResult != null && Boolean.FALSE.equals(schemaResult.isPass());
    }
}
