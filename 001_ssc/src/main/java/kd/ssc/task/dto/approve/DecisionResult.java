/*
 * Result of an intelligent decision: status, score, pass flag and an explanation of why it did not
 * pass. It is Serializable with a fixed serialVersionUID.
 */
package kd.ssc.task.dto.approve;

import java.io.Serializable;

/**
 * 智能决策结果
 */
public class DecisionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 洞察状态
     */
    private String status;

    private Long score;

    /**
     * 是否通过
     */
    private boolean sucess;

    /**
     * 未通过时的说明（未识别的字段）
     */
    private String errorInfo;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    /**
     * A primitive boolean, so it reads false until setSucess(true) is called; there is no unset
     * state.
     */
    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
