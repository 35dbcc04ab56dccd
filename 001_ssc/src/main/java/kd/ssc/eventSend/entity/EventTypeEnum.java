/*
 * Lists the send-event kinds, each pairing a short type code with a three-digit case number.
 */
package kd.ssc.eventSend.entity;

public enum EventTypeEnum {

    //任务创建/同步 TASK_SYN
    //取消挂靠 CANCEL_PEND_VERIFY
    //人员变化 PERSON_CHANGE
    //预分配事件 PRE_DISTRIBUTE


    TASK_SYN("1", "001"),
    CANCEL_PEND_VERIFY("2", "002"),
    PERSON_CHANGE("3", "003"),
    PRE_DISTRIBUTE("4", "004"),
    ;

    private final String type;
    /**
     * Matched against bizextcase.number when TaskPersonChangeEvent looks up the service to call.
     */
    private final String caseNumber;

    EventTypeEnum(String type, String caseNumber) {
        this.type = type;
        this.caseNumber = caseNumber;
    }

    public String getType() {
        return type;
    }

    public String getCaseNumber() {
        return caseNumber;
    }
}
