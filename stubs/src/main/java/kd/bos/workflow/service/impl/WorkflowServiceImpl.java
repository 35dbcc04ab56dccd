// Stand-in for the host platform's workflow service: the decision options of a workflow task are the rows
// of wf_decisionoption (taskid, number, audittype, rejectitemid, rejectitemname) in the store.
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import standin.Store;

public class WorkflowServiceImpl implements kd.bos.workflow.service.WorkflowService {

    /** Workflow tasks are the store's wf_task rows; a circulation of one is recorded. */
    @Override
    public kd.bos.workflow.engine.TaskService getTaskService() {
        return (taskId, userIds, message, senderId) -> {
            Map<String, Object> result = new LinkedHashMap<>();
            if (Store.byId("wf_task", taskId) == null) {
                result.put("issuccess", Boolean.FALSE);
                result.put("message", "workflow task " + taskId + " does not exist");
                return result;
            }
            standin.Trace.record("workflow taskCirculation " + taskId + " users=" + userIds + " sender=" + senderId + ": "
                + message.getLocaleValue());
            result.put("issuccess", Boolean.TRUE);
            return result;
        };
    }

    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        Map<String, WFDecisionOption> options = new LinkedHashMap<>();
        for (DynamicObject row : Store.rows("wf_decisionoption")) {
            if (String.valueOf(taskId).equals(row.getString("taskid"))) {
                WFDecisionOption option = options.computeIfAbsent(row.getString("number"), number -> {
                    WFDecisionOption o = new WFDecisionOption();
                    o.setNumber(number);
                    o.setAuditType(row.getString("audittype"));
                    return o;
                });
                if (row.getString("rejectitemid") != null) {
                    WFRejectNodesModel node = new WFRejectNodesModel();
                    node.setItemId(row.getString("rejectitemid"));
                    node.setName(row.getString("rejectitemname"));
                    option.getRejectOptions().add(node);
                }
            }
        }
        return new ArrayList<>(options.values());
    }
}
