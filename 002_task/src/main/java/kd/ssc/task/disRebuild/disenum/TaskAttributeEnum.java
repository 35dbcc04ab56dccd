package kd.ssc.task.disRebuild.disenum;

/**
 * Kind of task a match-rule plug-in serves (task_matchruleplugin.attribute, stored as ",1,2,").
 */
public enum TaskAttributeEnum {
    /** 审核任务 */
    AUDIT("1"),
    /** 质检任务 */
    QUALITY("2");

    /**
     * One item of the comma-wrapped attribute list, e.g. 2 in ",1,2,".
     */
    private String value;

    TaskAttributeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
