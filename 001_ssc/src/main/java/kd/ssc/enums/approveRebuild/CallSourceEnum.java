/*
 * One call-source key, "ssc_independent", for an audit the shared centre calls on its own.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 审核调用来源
 */
public enum CallSourceEnum {

    SSC_INDEPENDENT("ssc_independent");  //共享独立调用

    private String value;

    CallSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
