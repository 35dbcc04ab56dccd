/*
 * Opens the backup approval page and submits it. Opening hides the extra bars and embeds the bill
 * and its approval history. A pass completes the workflow task, moves the task to history with
 * state 3 and saves the check-point info, then closes. A no-pass needs a return reason: without
 * one the submit stops at a notification, and with one the workflow task is rejected and history
 * gets state 4.
 */
package kd.ssc.task.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class BackUpTaskApproveFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/backup/";

    @Test
    void theBackupApprovalPageOpensTheBillAndItsApprovalHistoryAndPassesTheTask() throws Exception {
        // Both embedded forms get the task id. The bill form also gets the bill, centre and pool
        // type, and the history form gets the bill type.
        assertEquals(List.of("visible false: iframeap", "visible false: fixdata",
            "comboItems decisionitem: [1=Back to submitter, 2=Back to node]", "setValue pendingopinion = null",
            "setValue rescanopinion = null", "visible false: billbar1", "visible false: billbar2", "visible false: billbar3",
            "visible false: billbar4", "visible false: billbar5", "visible false: billbar6", "visible false: billbar7",
            "visible false: billbar8", "visible false: billbar9", "visible false: billbar10", "visible false: bar_image",
            "showForm er_dailyreimbursebill {\"taskID\":\"3001\",\"billID\":\"5001\",\"sscId\":\"2\",\"pooltype\":\"1\",\"pooltype-mytask\":\"1\","
                + "\"isIgnoreLicense\":true}",
            "setValue opinion = null", "setValue innermsg = null",
            "showForm task_approvalhistory {\"taskid\":\"3001\",\"billtypeid\":\"801\",\"isHist\":false}",
            "approvalRecord pauserecordap parameters {isPC=true}", "approvalRecord pauserecordap groups 0",
            "visible false: checkpointpanelap"), Host.runFile(DIR + "backup-open.json"));

        // The opinion picker is filtered to the task's centre and to leaf entries that are either
        // not displayed or displayed with approval operation 0.
        List<String> passed = List.of("showForm bos_templatetreelistf7 {\"sscId\":\"2\"} callback chooseOpinion list task_appropinions filters"
                + " [sscid = 2 and (isleaf = 1) and (isdisplay = false or (isdisplay = true and (approvaloperation = 0)))]",
            "setValue opinion = Amounts checked against the invoice", "log null task_approve 提交: 任务提交操作。",
            "workflow completeTask 7001 user=1001 Consent: Amounts checked against the invoice",
            "workflow addApprovalRecord 7001 user=1001 Audit 审批通过: Amounts checked against the invoice",
            "saved task_taskhistory 1000001", "deleted task_task 3001", "saved task_statechangehis 1000002",
            "invoke ssc.task.ITaskService.saveArtiCheckPointInfo [{\"allPass\":true,\"currentPersonId\":1001,\"recordList\":[],\"taskId\":3001}]",
            "close");
        // Workflow task 7001 is completed and its approval record added, both with the chosen
        // opinion, before the task row is deleted.
        assertEquals(passed, Host.runFile(DIR + "backup-submit.json"));
        assertEquals("3", Store.byId("task_taskhistory", 1000001L).getString("state"));
    }

    @Test
    void noPassIsRefusedWithoutAReturnReasonAndReturnsTheBillWithOne() throws Exception {
        JSONObject noPass = Host.readFile(DIR + "backup-submit.json");
        // Switches the scenario to no pass with decision item 2, but leaves the return reason as a
        // single space.
        noPass.getJSONObject("model").putAll(JSON.parseObject("{\"operationgroupfield\": \"2\", \"opinion\": \"Invoice missing\","
            + " \"withdrawal\": \" \", \"decisionitem\": \"2\", \"curdecisionitem\": 71}"));
        // Only the submit click is replayed, so no picker step runs first.
        noPass.put("events", JSON.parseArray("[[\"click\", \"submit\"]]"));
        // A reason of a single space counts as missing: the submit is logged, then stopped by a
        // notification, and the workflow is never called.
        assertEquals(List.of("log null task_approve 提交: 任务提交操作。", "notification: 请录入“批退原因”。"), Host.run(noPass));
        // The task row stays stored and unchanged at state 13.
        assertEquals("13", Store.byId("task_task", 3001L).getString("state"));

        // Reruns the same scenario with a real reason, so that field is the only difference from
        // the refused run.
        noPass.getJSONObject("model").put("withdrawal", "No invoice attached");
        List<String> lines = Host.run(noPass);
        // The reject reaches the workflow with the opinion and rejectBackToNode=false. Only these
        // first six lines and the final close are checked.
        assertEquals(List.of("log null task_approve 提交: 任务提交操作。",
            "workflow completeTask 7001 user=1001 Reject: Invoice missing rejectBackToNode=false",
            "workflow addApprovalRecord 7001 user=1001 Audit 审批不通过: Invoice missing",
            "saved task_taskhistory 1000001", "deleted task_task 3001", "saved task_statechangehis 1000002"), lines.subList(0, 6));
        assertEquals("close", lines.get(lines.size() - 1));
        // State 4 marks the no-pass, against state 3 for the pass in the first test.
        assertEquals("4", Store.byId("task_taskhistory", 1000001L).getString("state"));
    }
}
