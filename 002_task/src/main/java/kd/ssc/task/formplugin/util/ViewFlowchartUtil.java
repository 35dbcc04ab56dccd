/*
 * Opens a bill's flowchart page as a modal form, either on the current view or on a sub view whose
 * actions are then pushed through the parent. It also maps bill ids to the names of their current
 * workflow participants.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * 外部系统（EAS）单据的流程图
 */
public class ViewFlowchartUtil {

    private static final String FLOWCHART_FORM = "task_viewflowchart";

    /**
     * 在当前页面弹出单据的流程图
     *
     * @param log    调用者的日志
     * @param view   当前页面
     * @param billId 单据ID
     */
    public static void viewFlowchart(Log log, IFormView view, String billId) {
        log.info("ViewFlowchartUtil.viewFlowchart billId = {}", billId);
        view.showForm(buildShowParameter(billId));
    }

    /**
     * 在子页面弹出单据的流程图，并把子页面的动作发回父页面
     *
     * @param log        调用者的日志
     * @param subView    子页面
     * @param billId     单据ID
     * @param parentView 父页面
     */
    public static void viewFlowchart(Log log, IFormView subView, String billId, IFormView parentView) {
        log.info("ViewFlowchartUtil.viewFlowchart billId = {}", billId);
        subView.showForm(buildShowParameter(billId));
        // Called after showForm, so the show action queued on the sub view is included.
        parentView.sendFormAction(subView);
    }

    /**
     * 单据在工作流中的当前处理人
     *
     * @param ids 单据ID
     * @return 单据ID -> 当前处理人（多个时以“,”分隔）；不在流程中的单据没有
     */
    public static Map<String, String> getNextAuditor(List<String> ids) {
        // ids must not be null; its size is only the initial capacity.
        Map<String, String> nextAuditor = new HashMap<>(ids.size());
        // An empty list returns at once, without calling the workflow service.
        if (ids.isEmpty()) {
            return nextAuditor;
        }
        Map<String, List<BizProcessStatus>> statuses = WorkflowServiceHelper.getBizProcessStatus(ids.toArray(new String[0]));
        for (Map.Entry<String, List<BizProcessStatus>> entry : statuses.entrySet()) {
            StringBuilder auditors = new StringBuilder();
            for (BizProcessStatus status : entry.getValue()) {
                // Entries without a participant name are skipped, so names A, null, B give "A,B".
                // A bill whose entries all lack a name maps to an empty string.
                if (status.getParticipantName() != null) {
                    if (auditors.length() > 0) {
                        auditors.append(',');
                    }
                    auditors.append(status.getParticipantName());
                }
            }
            nextAuditor.put(entry.getKey(), auditors.toString());
        }
        return nextAuditor;
    }

    private static FormShowParameter buildShowParameter(String billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FLOWCHART_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The flowchart form gets the bill id through the custom param "billid".
        parameter.setCustomParam("billid", billId);
        return parameter;
    }
}
