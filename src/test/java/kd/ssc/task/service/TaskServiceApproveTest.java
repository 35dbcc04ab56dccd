/*
 * Drives the task service's approval calls from scenario files and checks the returned results and
 * the rows left in task_task, its history and related tables. Pend, cancel pend and save each save
 * the task row and then a state-change row. Pass and no pass complete the workflow task, add an
 * approval record and move the task into task_taskhistory. Refusals come back as a result with
 * success false, an SSC error code and a warn message.
 */
package kd.ssc.task.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class TaskServiceApproveTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/service/";

    @Test
    void pendCancelPendSaveAndCheckPointChangeTheTaskRowsAndARequestWithoutTaskIsRefused() throws Exception {
        // The last call omits the task id and is refused with SSC_1001 before any row is saved.
        assertEquals(List.of("saved task_task 3000000101", "saved task_statechange 1000002",
            "return taskApproveByPend: {\"success\":\"true\"}",
            "saved task_task 3000000101", "saved task_statechange 1000003",
            "return taskApproveByCancelPend: {\"success\":\"true\"}",
            "saved task_task 3000000102", "saved task_statechange 1000004",
            "return taskApproveBySave: {\"success\":\"true\"}",
            "saved task_articheckpointrecord 1000005",
            "return saveArtiCheckPointInfo: {\"success\":\"true\"}",
            "return taskApproveByPend: {\"errCode\":\"SSC_1001\",\"msg\":\"请录入“共享任务ID”。\",\"msgType\":\"warn\",\"success\":\"false\"}"),
            Host.runFile(DIR + "task-service-pend-save.json"));
        DynamicObject pended = Store.byId("task_task", 3000000101L);
        // After pend and then cancel pend, the task is back at state 13.
        assertEquals(List.of("13", "1"), List.of(pended.getString("state"), pended.getString("approveop")));
        DynamicObject saved = Store.byId("task_task", 3000000102L);
        // Save keeps the opinion and the inner message on task 3000000102.
        assertEquals(List.of("Amounts checked", "second look tomorrow"), List.of(saved.getString("apprevalmessage"), saved.getString("innermsg")));
        DynamicObject record = Store.rows("task_articheckpointrecord").get(0);
        // The checkpoint record ties task 3000000102 to checkpoint 3000000601 with iscontented
        // true.
        assertEquals(List.of("3000000102", "3000000601", "true"), List.of(record.getString("taskid"),
            record.getString("articheckpoint"), record.getString("iscontented")));

        // pend only: the task waits with its reasons
        JSONObject pendOnly = Host.readFile(DIR + "task-service-pend-save.json");
        // Keeps only the first event, the pend, in a new array.
        pendOnly.put("events", new JSONArray(pendOnly.getJSONArray("events").subList(0, 1)));
        // Its output is not checked; only the stored task is.
        Host.run(pendOnly);
        pended = Store.byId("task_task", 3000000101L);
        // Pend alone leaves state 0 and stores the pend reasons as one colon-joined message.
        assertEquals(List.of("0", "Invoice missing:waiting for the supplier"), List.of(pended.getString("state"), pended.getString("apprevalmessage")));
    }

    @Test
    void cancelPendOfTasksPausedBeforeBringsBackTheirStatesBeforeThePause() throws Exception {
        // Cancel pend restores each task's own state from before the pause: 13 for 3100000201, 7
        // for 3100000202.
        Host.runFile("src/test/resources/scenarios/kd/ssc/task/service/cancel-pend-of-task-paused-before.json");
        assertEquals(List.of("13", "7"), List.of(Store.byId("task_task", 3100000201L).getString("state"),
            Store.byId("task_task", 3100000202L).getString("state")));
    }

    @Test
    void passAndNoPassCompleteTheWorkflowTaskAndMoveTheTasksToHistory() throws Exception {
        // hisTaskId in each result is the id of the saved history row. A second pass of task
        // 3000000103, already moved to history, is refused with SSC_2002.
        assertEquals(List.of("workflow completeTask 7103 user=3000001001 Consent: Agree",
            "workflow addApprovalRecord 7103 user=3000001001 Audit 审批通过: Agree",
            "saved task_taskhistory 1000001", "deleted task_task 3000000103", "saved task_statechangehis 1000002",
            "return taskApproveSubmitByPass: {\"data\":{\"hisTaskId\":1000001},\"success\":\"true\"}",
            "workflow completeTask 7104 user=3000001001 Reject: No invoice attached rejectBackToNode=false",
            "workflow addApprovalRecord 7104 user=3000001001 Audit 审批不通过: No invoice attached",
            "saved task_taskhistory 1000003", "deleted task_task 3000000104", "saved task_statechangehis 1000004",
            "return taskApproveSubmitByNoPass: {\"data\":{\"hisTaskId\":1000003},\"success\":\"true\"}",
            "return taskApproveSubmitByPass: {\"errCode\":\"SSC_2002\",\"msg\":\"该任务已处理，任务ID：3000000103已不存在。\",\"msgType\":\"warn\",\"success\":\"false\"}"),
            Host.runFile(DIR + "task-service-pass-nopass.json"));
        // Pass leaves history state 3; no pass leaves state 4.
        assertEquals(List.of("3", "4"), List.of(Store.byId("task_taskhistory", 1000001L).getString("state"),
            Store.byId("task_taskhistory", 1000003L).getString("state")));

        // a bill whose voucher must be audited first cannot be passed while its voucher is only submitted
        JSONObject voucher = Host.readFile(DIR + "task-service-pass-nopass.json");
        JSONObject data = voucher.getJSONObject("data");
        // The bill now needs a voucher: the entry with task type 30 points at child 901, which
        // holds the voucher settings.
        data.getJSONArray("task_taskbill").getJSONObject(0).fluentPut("isneedvoucher", true)
            .put("entryentity", JSONArray.parseArray("[{\"tasktype\": {\"id\": 30}, \"childpkid\": 901}]"));
        data.put("task_taskbill_child", JSONArray.parseArray("[{\"id\": 901, \"entryentityvoucher\": [{\"voucheroperation\": \"4\","
            + " \"voucherstatctrl\": \"3\", \"billconditionjson_tag\": \"\"}]}]"));
        // The voucher tracked for source bill 5103 is 9001, with status B.
        data.put("ai_daptracker", JSONArray.parseArray("[{\"id\": 1, \"sourcebillid\": 5103, \"voucherid\": \"9001\"}]"));
        data.put("gl_voucher", JSONArray.parseArray("[{\"id\": 9001, \"billstatus\": \"B\"}]"));
        // Only the pass event is run.
        voucher.put("events", new JSONArray(voucher.getJSONArray("events").subList(0, 1)));
        assertEquals(List.of("return taskApproveSubmitByPass: {\"errCode\":\"SSC_2001\",\"msg\":\"当前任务需审核凭证，凭证尚未审核，任务不能提交。\","
            + "\"msgType\":\"warn\",\"success\":\"false\"}"), Host.run(voucher));
        // Refused before completion, the task stays in task_task at state 13.
        assertEquals("13", Store.byId("task_task", 3000000103L).getString("state"));

        // another handler's task is not his to pass
        JSONObject other = Host.readFile(DIR + "task-service-pass-nopass.json");
        other.put("user", 3000001002L);
        // Both the run user and currentPersonId are 3000001002.
        other.put("events", JSONArray.parseArray("[[\"taskApproveSubmitByPass\", {\"taskId\": 3000000103, \"currentPersonId\": 3000001002,"
            + " \"operation\": \"1\", \"origin\": \"list\", \"opinion\": \"Agree\", \"innerMsg\": \"\"}]]"));
        assertEquals(List.of("return taskApproveSubmitByPass: {\"errCode\":\"SSC_2003\",\"msg\":\"该任务已处理，处理人与当前共享任务处理人不同。\","
            + "\"msgType\":\"warn\",\"success\":\"false\"}"), Host.run(other));
    }

    @Test
    void preDistributeMatchesTheWaitingTasksToTheRuleAndAnSscWithoutRulesIsRefused() throws Exception {
        // Tasks 3000000301 and 3000000302 each get a result; a second call, for an ssc without
        // rules, ends in a KDException.
        assertEquals(List.of("saved task_predis_result 1000001", "saved task_predis_result 1000002",
            "return taskPreDistribute: {\"data\":{\"successTaskIds\":[3000000301,3000000302]},\"success\":\"true\"}",
            "error: kd.bos.exception.KDException: 找不到适合当前用户的分配规则，请检查分配规则设置。"),
            Host.runFile(DIR + "task-service-predistribute.json"));
        DynamicObject result = Store.byId("task_predis_result", 1000001L);
        // The first result links task 3000000301 to rule 501.
        assertEquals(List.of("3000000301", "501"), List.of(result.getString("taskid"), result.getString("matchrule")));
    }
}
