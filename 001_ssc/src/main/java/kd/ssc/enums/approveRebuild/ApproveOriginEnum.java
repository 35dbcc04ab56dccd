/*
 * Tells where an approval started, the approval page or the task list, as lowercase keys.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 审批来源
 */
public enum ApproveOriginEnum {

    FORM("form"),  //审批页面
    LIST("list");  //任务列表

    private String value;

    ApproveOriginEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
