/*
 * The first test runs a scenario that builds a bill's approval record with modifyWfAuditMsgNew. It
 * then returns one node, approves another, and ends with a call that throws KDBizException.
 * Finally it reads nodes 72 and 71 back from Store. The second test edits the scenario JSON so one
 * user has no position rows, reruns it, and calls ParTaskAuditMsgUpdateUtil.modifyWfAuditMsg
 * directly with a list to fill.
 */
package kd.ssc.task.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import standin.Host;
import standin.Store;

/** The audit messages of a bill's parallel-task nodes: the workflow's approval record, a return and an approval. */
class ParTaskAuditMsgUpdateTest {

    @Test
    void buildsTheRecordAndUpdatesTheNodes() throws Exception {
        // The callResult holds a header entry with an empty result, then one entry per parallel
        // node, each assignee given as "name|position ". The return saves node 72 and adds a
        // workflow record for user 8, and the approval saves node 71.
        assertEquals(List.of("return modifyWfAuditMsgNew: {\"callResult\":["
                        + "{\"activityId\":\"SSCApprove1\",\"activityName\":\"共享审批\",\"nodeType\":\"SSCApprove\",\"result\":\"\","
                        + "\"time\":\"2026/12/01 11:30\"},"
                        + "{\"activityId\":\"SSCApprove1\",\"activityName\":\"费用审核 \",\"assignee\":\"张三|会计 \","
                        + "\"avatar\":\"/images/pc/emotion/default_person_82_82.png\",\"currentUserId\":\"7\",\"message\":\"费用无误\","
                        + "\"nodeType\":\"SSCApprove\",\"result\":\"审批通过\",\"taskId\":\"9004\",\"time\":\"2026/12/01 10:00\"},"
                        + "{\"activityId\":\"SSCApprove1\",\"activityName\":\"票据审核 \",\"assignee\":\"李四|出纳 \","
                        + "\"avatar\":\"/images/li.png\",\"currentUserId\":\"8\",\"message\":\"\",\"nodeType\":\"SSCApprove\","
                        + "\"result\":\"处理中\",\"taskId\":\"9004\",\"time\":\"2026/12/01 11:30\"}],\"callSucceed\":true}",
                "saved task_partaskinstnode 72", "workflow addApprovalRecord 9004 user=8 票据审核 退回: 票据不全",
                "return updateNodeInfoAfterRtnBack: null",
                "saved task_partaskinstnode 71", "return updateNodeInfoAfterApproval: null",
                "error: kd.bos.exception.KDBizException: 多级任务更新审批记录出错，参数异常。"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/util/audit-msg-update.json"));
        // Node 72 is the one the return updated.
        DynamicObject returned = Store.byId("task_partaskinstnode", 72L);
        // Node 71 is the one the approval updated.
        DynamicObject approved = Store.byId("task_partaskinstnode", 71L);
        // Compares taskstate and auditmsg of the returned node (4, the return reason) and then of
        // the approved node (2).
        assertEquals("4|票据不全|2|已复核", String.join("|", returned.getString("taskstate"), returned.getString("auditmsg"),
                approved.getString("taskstate"), approved.getString("auditmsg")));
    }

    @Test
    void aUserWithNoPositionIsListedByNameAndTheWorkflowsListGetsTheRecord() throws Exception {
        // The scenario as JSON, so it can be edited before Host.run.
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/util/audit-msg-update.json");
        // The second bos_user entry gets an empty entryentity, leaving that user without position
        // rows.
        s.getJSONObject("data").getJSONArray("bos_user").getJSONObject(1).put("entryentity", new JSONArray());
        // The first log line is modifyWfAuditMsgNew's result; that assignee becomes the name, "|",
        // and a single space.
        assertTrue(Host.run(s).get(0).contains("\"assignee\":\"李四| \""));
        // Filled by modifyWfAuditMsg.
        List<IApprovalRecordItem> items = new ArrayList<>();
        // Called with the bill id, task 9004 and node SSCApprove1; it returns true.
        assertTrue(ParTaskAuditMsgUpdateUtil.modifyWfAuditMsg(3000000003L, 9004L, "SSCApprove1", items));
        // Three items were added, as many as the callResult entries above.
        assertEquals(3, items.size());
    }
}
