/*
 * Carries a task's approval prediction: the verdict, lists of rule breaks, operations, withdrawals
 * and similar tasks, and a suggestion text. The lists start empty, but the setters store whatever
 * they are given, including null.
 */
package kd.ssc.smartApproval.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.ssc.smartApproval.enums.IsPassEnum;

/**
 * 任务审核预测结果（task_approval_result 的一行）；没有预测时 isPass 为 null
 */
public class SmartApprovalPredictedResult {

    /**
     * Null means no prediction exists; AIGeneralResult.predictSuccess checks exactly this.
     */
    private IsPassEnum isPass;

    private List<String> breakrule = new ArrayList<>();

    private List<String> operation = new ArrayList<>();

    private List<String> withdrawal = new ArrayList<>();

    private List<String> similartask = new ArrayList<>();

    private String suggestDetail;

    public IsPassEnum getIsPass() {
        return isPass;
    }

    public void setIsPass(IsPassEnum isPass) {
        this.isPass = isPass;
    }

    /**
     * Returns false both for unPass and for a missing prediction. Callers that must tell these
     * apart check getIsPass first.
     */
    public boolean isPass() {
        return isPass == IsPassEnum.pass;
    }

    public List<String> getBreakrule() {
        return breakrule;
    }

    public void setBreakrule(List<String> breakrule) {
        this.breakrule = breakrule;
    }

    public List<String> getOperation() {
        return operation;
    }

    public void setOperation(List<String> operation) {
        this.operation = operation;
    }

    public List<String> getWithdrawal() {
        return withdrawal;
    }

    public void setWithdrawal(List<String> withdrawal) {
        this.withdrawal = withdrawal;
    }

    public List<String> getSimilartask() {
        return similartask;
    }

    public void setSimilartask(List<String> similartask) {
        this.similartask = similartask;
    }

    public String getSuggestDetail() {
        return suggestDetail;
    }

    public void setSuggestDetail(String suggestDetail) {
        this.suggestDetail = suggestDetail;
    }
}
