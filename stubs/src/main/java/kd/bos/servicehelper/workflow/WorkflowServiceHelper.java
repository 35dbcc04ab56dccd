// Stand-in for the host platform's class: the workflow service; reads approval records from the store, records what it is told.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import standin.Store;

public class WorkflowServiceHelper {

    /** The handlers and message the shared centre shows on a workflow task: recorded. */
    public static void updateTaskMessage(Long wfTaskId, List<Long> userIds, String subActivityName, String message) {
        standin.Trace.record("workflow updateTaskMessage " + wfTaskId + " users=" + userIds + " " + subActivityName + ": " + message);
    }

    /** An approval record the shared centre writes on a workflow task: recorded. */
    public static void addApprovalRecord(Long wfTaskId, Long userId, String result, String message, String subActivityName,
                                         Map<Long, kd.bos.dataentity.entity.ILocaleString> attachments) {
        standin.Trace.record("workflow addApprovalRecord " + wfTaskId + " user=" + userId + " " + subActivityName + " " + result + ": " + message
                + (attachments == null || attachments.isEmpty() ? "" : " attachments=" + attachments.keySet()));
    }

    /** The nodes a decision of the workflow task may reject back to: rows of wf_rejectnode (taskid, decision, itemid, name). */
    public static List<kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel> getRejectNodes(Long wfTaskId, String decision) {
        List<kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel> nodes = new ArrayList<>();
        for (DynamicObject row : Store.rows("wf_rejectnode")) {
            if (String.valueOf(wfTaskId).equals(row.getString("taskid")) && String.valueOf(decision).equals(row.getString("decision"))) {
                kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel node = new kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel();
                node.setItemId(row.getString("itemid"));
                node.setName(row.getString("name"));
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The workflow task of that id: its row of wf_task (id, control), else null. */
    public static kd.bos.workflow.engine.task.TaskInfo findTaskById(Long wfTaskId) {
        DynamicObject row = Store.byId("wf_task", wfTaskId);
        if (row == null) {
            return null;
        }
        kd.bos.workflow.engine.task.TaskInfo task = new kd.bos.workflow.engine.task.TaskInfo();
        task.setId(wfTaskId);
        task.setControl(row.getString("control"));
        return task;
    }

    /** Where the bills' workflows stand: the store's wf_processstatus rows (businesskey, nodename, participantname) by bill. */
    public static Map<String, List<kd.bos.workflow.api.BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<kd.bos.workflow.api.BizProcessStatus>> statuses = new LinkedHashMap<>();
        for (String key : businessKeys) {
            for (DynamicObject row : Store.rows("wf_processstatus")) {
                if (key.equals(row.getString("businesskey"))) {
                    kd.bos.workflow.api.BizProcessStatus status = new kd.bos.workflow.api.BizProcessStatus();
                    status.setCurrentNodeName(row.getString("nodename"));
                    status.setParticipantName(row.getString("participantname"));
                    statuses.computeIfAbsent(key, k -> new ArrayList<>()).add(status);
                }
            }
        }
        return statuses;
    }

    /** The bill's workflow chart shown on the page: recorded. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        standin.Trace.record("workflow viewFlowchart " + pageId + " " + businessKey);
    }

    /** A workflow task completed with a decision: recorded. */
    public static void completeTask(Long wfTaskId, Long userId, String decisionNumber, String message, String itemId, Boolean rejectBackToNode) {
        standin.Trace.record("workflow completeTask " + wfTaskId + " user=" + userId + " " + decisionNumber + ": " + message
                + (itemId == null ? "" : " item=" + itemId) + (rejectBackToNode == null ? "" : " rejectBackToNode=" + rejectBackToNode));
    }

    /** A bill's approval record: rows of wf_approvalrecord (billid, group, activityid, activityname, assignee, time, result, message), grouped by group. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String billId) {
        Map<String, ApprovalRecordGroup> groups = new LinkedHashMap<>();
        for (DynamicObject row : Store.rows("wf_approvalrecord")) {
            if (String.valueOf(billId).equals(row.getString("billid"))) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                item.setActivityId(row.getString("activityid"));
                item.setActivityName(row.getString("activityname"));
                item.setAssignee(row.getString("assignee"));
                item.setTime(row.getString("time"));
                item.setResult(row.getString("result"));
                item.setMessage(row.getString("message"));
                groups.computeIfAbsent(String.valueOf(row.getString("group")), k -> new ApprovalRecordGroup()).getChildren().add(item);
            }
        }
        return new ArrayList<>(groups.values());
    }
}
