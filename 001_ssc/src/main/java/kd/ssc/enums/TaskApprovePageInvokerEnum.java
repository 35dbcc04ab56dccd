/*
 * Names the five places that can open the approval page, each as the lowercase key returned by
 * getValue, for example "mytasklist" for the personal task list.
 */
package kd.ssc.enums;

/**
 * 打开审批页面的调用者
 */
public enum TaskApprovePageInvokerEnum {

    MY_TASK_LIST("mytasklist"),  //我的任务列表
    TASK_ADMIN_LIST("taskadminlist"),  //任务管理列表
    SMART_APPROVAL_SIMILAR_BILL("smartapprovalsimilarbill"),  //智能审核相似单据
    QUALITY_CHECK_MANAGE_LIST("qualitycheckmanagelist"),  //质检管理列表
    QUALITY_CHECK_PROGRESS_DETAIL_RPT("qualitycheckprogressdetailrpt");  //质检进度明细报表

    private String value;

    TaskApprovePageInvokerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
