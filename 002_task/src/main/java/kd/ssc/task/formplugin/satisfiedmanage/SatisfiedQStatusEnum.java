/*
 * Lists the questionnaire statuses of two sides, each constant carrying a one-character code:
 * digits "0" to "3" for the platform's project states and letters "A" to "E" for this system's
 * questionnaire status.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

/**
 * 满意度问卷状态：问卷平台的项目状态与本系统的问卷状态（questionstatus）
 */
public enum SatisfiedQStatusEnum {
    /**
     * 问卷平台：未开始
     */
    start("0"),
    /**
     * 问卷平台：已发布
     */
    publish("1"),
    /**
     * 问卷平台：已结束
     */
    finish("2"),
    /**
     * 问卷平台：已删除
     */
    delete("3"),
    /**
     * 本系统：待投放
     */
    prelaunch("A"),
    /**
     * 本系统：已投放
     */
    launched("B"),
    /**
     * 本系统：已回收
     */
    recycled("C"),
    /**
     * 本系统：未开始
     */
    start_kd("D"),
    /**
     * 本系统：已删除
     */
    delete_kd("E");

    private String value;

    /**
     * start and start_kd share a meaning but not a code, so compare by code.
     */
    SatisfiedQStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
