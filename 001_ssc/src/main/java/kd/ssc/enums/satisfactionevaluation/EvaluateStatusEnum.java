/*
 * Three evaluation states, each with a string code read through getStatus; there is no lookup by
 * code.
 */
package kd.ssc.enums.satisfactionevaluation;

public enum EvaluateStatusEnum {
    INIT_STATE("0"),EVALUATING_STATE("1"),EVALUATED_STATE("2");
    private String status;

    private EvaluateStatusEnum(String status){
        this.status  = status;
    }

    public String getStatus() {
        return status;
    }
}
