/*
 * Runs the my-task list scenario and variants that replace its events, selection and page cache.
 * It checks the lines of each toolbar operation, then the stored task, history and state-change
 * records. Passing and rejecting complete the workflow task, move the task into history and sync
 * the bill. Pend, cancel-pend and priority changes go through the task service, and the other
 * buttons check a permission first where the code calls for one.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class MytaskListTest {
    /**
     * Scenario file every test parses afresh before changing its events or selection.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/mytask-list.json";

    /**
     * Builds the seven lines that one passed task produces: workflow completion and record,
     * history saved, task deleted, state-change history saved at the next id, the bill's approval
     * result synced, and check points saved as all passed. Take task 3001 with history 1000001:
     * its state-change history is 1000002, which is why the second task starts at 1000003.
     */
    private static List<String> pass(long taskId, long wfTaskId, long billId, long historyId) {
        return List.of("workflow completeTask " + wfTaskId + " user=1001 Consent: Amounts checked",
            "workflow addApprovalRecord " + wfTaskId + " user=1001 Audit 审批通过: Amounts checked",
            "saved task_taskhistory " + historyId, "deleted task_task " + taskId, "saved task_statechangehis " + (historyId + 1),
            "executeOperate syncapproveresult er_dailyreimbursebill [" + billId + "] {}",
            "invoke ssc.task.ITaskService.saveArtiCheckPointInfo [{\"allPass\":true,\"currentPersonId\":1001,\"recordList\":[],\"taskId\":" + taskId + "}]");
    }

    @Test
    void theListShowsTheSignedInUsersTasksAndPassesTheSelectedOnesWithTheOpinion() throws Exception {
        List<String> lines = Host.runFile(FILE);
        // Index 0 is not checked. The list filter is limited to user 1001 and leaves out state 20
        // and expire state -100. The opinion form opens for the selected task with ispass 0.
        assertEquals(List.of("list filter [expirestate <> -100 and (state != 20), personid = 1001]: rows [1900000000000003001, 1900000000000003002]",
            "showForm task_taskapprevalmessage {\"taskids\":[1900000000000003001],\"ispass\":0} callback action_pass"), lines.subList(1, 3));
        // Indexes 3 to 9 and 10 to 16 belong to the two tasks, in list order.
        assertEquals(pass(1900000000000003001L, 7001, 5001, 1000001), lines.subList(3, 10));
        assertEquals(pass(1900000000000003002L, 7002, 5002, 1000003), lines.subList(10, 17));
        assertEquals(List.of("success notification: 操作成功。", "list refresh", "list clearSelection billlistap"), lines.subList(17, lines.size()));
        // State 3 is stored on the history rows of passed tasks. The rejection test below stores
        // 4.
        assertEquals(List.of("3", "3"), List.of(Store.byId("task_taskhistory", 1000001L).getString("state"),
            Store.byId("task_taskhistory", 1000003L).getString("state")));

        JSONObject none = Host.readFile(FILE);
        none.put("selected", List.of());
        none.put("events", JSON.parseArray("[[\"afterDoOperation\", \"pass\"]]"));
        // With no selection, the pass operation stops at the notice and nothing is written.
        assertEquals(List.of("notification: 请选择要执行的数据。"), Host.run(none));
    }

    @Test
    void pendAndCancelPendGoThroughTheTaskMicroservice() throws Exception {
        JSONObject pend = Host.readFile(FILE);
        // The pending-reason form for centre 2 returns the reason. Each selected task is then
        // pended by its own service call with origin list.
        pend.put("events", JSON.parseArray("[[\"afterDoOperation\", \"pause\"], [\"closedCallBack\", \"action_repending\","
            + " {\"reason\": \"Waiting for the invoice\", \"pendingopinions\": []}]]"));
        assertEquals(List.of("showForm task_pendingreasonsel {\"sscid\":\"2\"} callback action_repending",
            "invoke ssc.task.ITaskService.taskApproveByPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"reason\":\"Waiting for the invoice\",\"taskId\":1900000000000003001}]",
            "saved task_task 1900000000000003001", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.taskApproveByPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"reason\":\"Waiting for the invoice\",\"taskId\":1900000000000003002}]",
            "saved task_task 1900000000000003002", "saved task_statechange 1000002",
            "list refresh", "list clearSelection billlistap", "success notification: 暂挂成功。"), Host.run(pend));
        // State 0 is what a pended task is saved with. The cancel variant puts every task into
        // that state before cancelling.
        assertEquals("0", Store.byId("task_task", 1900000000000003001L).getString("state"));

        JSONObject cancel = Host.readFile(FILE);
        cancel.getJSONObject("data").getJSONArray("task_task").forEach(t -> ((JSONObject) t).put("state", "0"));
        cancel.put("events", JSON.parseArray("[[\"afterDoOperation\", \"cancelpause\"]]"));
        // Cancel-pend handles 3002 before 3001, so the state-change ids follow that order.
        assertEquals(List.of("invoke ssc.task.ITaskService.taskApproveByCancelPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"taskId\":1900000000000003002}]",
            "saved task_task 1900000000000003002", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.taskApproveByCancelPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"taskId\":1900000000000003001}]",
            "saved task_task 1900000000000003001", "saved task_statechange 1000002",
            "success notification: 取消暂挂成功。", "list refresh", "list clearSelection billlistap"), Host.run(cancel));
    }

    /**
     * Parses the scenario, sets the events, puts centre 2 in the page cache and, if ids are
     * passed, replaces the selection. Workflow task 7001 is given a control with circulate true.
     * Events may use single quotes, which fastjson accepts.
     */
    private static List<String> run(String events, long... selected) throws Exception {
        JSONObject scenario = Host.readFile(FILE);
        scenario.put("events", JSON.parseArray(events));
        scenario.put("pageCache", JSON.parseObject("{'sscid.id': '2'}"));
        if (selected.length > 0) {
            scenario.put("selected", selected);
        }
        scenario.getJSONObject("data").put("wf_task", JSON.parseArray("[{'id': 7001, 'control': '{\"circulate\": \"true\"}'}]"));
        return Host.run(scenario);
    }

    @Test
    void modifyPriorityGetTaskAndCirculateGoWhereTheCodeSendsThem() throws Exception {
        // The level picker offers enabled levels 2 and 3. Choosing 3 sends both selected tasks in
        // one call, 3002 first, and saves both tasks before both state changes.
        assertEquals(List.of("showForm bos_listf7 {} callback action_modifypriority list task_tasklevel filters [id in [2, 3] and (enable = 1)]",
            "invoke ssc.task.ITaskService.taskModifyPriority [{\"adjustSource\":\"1\",\"currentPersonId\":1001,\"targetLevelId\":3,"
                + "\"taskIdList\":[1900000000000003002,1900000000000003001]}]",
            "saved task_task 1900000000000003001", "saved task_task 1900000000000003002",
            "saved task_statechange 1000001", "saved task_statechange 1000002",
            "success notification: 任务优先级修改成功。", "list refresh", "list clearSelection billlistap"),
            run("[['afterDoOperation', 'modifypriority'], ['closedCallBack', 'action_modifypriority', [{'primaryKeyValue': 3}]]]"));
        // Task 3001 now holds level 3.
        assertEquals(3L, Store.byId("task_task", 1900000000000003001L).get("tasklevelid"));

        // Ask opens the task-ask form with isQuality false. When that form closes, the operation
        // is logged and the list refreshed.
        assertEquals(List.of("showForm task_taskask {\"sscid.id\":\"2\",\"isQuality\":\"false\"} callback action_asktask",
            "log null task_task 获取任务: 获取任务操作。", "list refresh", "list clearSelection billlistap"),
            run("[['afterDoOperation', 'ask'], ['closedCallBack', 'action_asktask', {}]]"));

        // Closing the circulation form with 2 reports two contacts. Without a selection, the
        // button asks for one row.
        assertEquals(List.of("showForm task_taskcirculation {\"taskid\":7001} callback showCirculationPage", "success notification: 已成功传阅至2名联系人。"),
            run("[['itemClick', 'btncirculation'], ['closedCallBack', 'showCirculationPage', 2]]", 1900000000000003001L));
        assertEquals(List.of("notification: 请选择一行数据。"), run("[['itemClick', 'btncirculation']]"));
    }

    @Test
    void noPassWithAWithdrawalReasonRejectsTheWorkflowTaskAndKeepsTheReason() throws Exception {
        // The withdrawal form is filtered by centre 2. Its down button opens the opinion form with
        // the chosen withdrawal ids. That form's close rejects: the unpass record is saved, the
        // workflow task is rejected without going back to a node, the task moves to history, and
        // the credit service logs the task subject. Unlike a pass, the check points are saved
        // without allPass.
        assertEquals(List.of("showForm task_approvalwithdrawal {\"operationkey\":\"bd_nopass\",\"taskids\":[1900000000000003001]} callback action_reWithdrawal"
                + " list null filters [id in [] and (createorg = 2 or (useorg = 2))]",
            "showForm task_taskapprevalmessage {\"decisionitemids\":[],\"taskids\":[1900000000000003001],\"withdrawalids\":[1900000000000000061],"
                + "\"opinion\":\"\",\"innermsg\":\"\",\"key\":\"bd_nopass\",\"ispass\":1} callback bd_nopass",
            "saved task_withdrawal_unpass 1000001", "saved task_task 1900000000000003001",
            "workflow completeTask 7001 user=1001 Reject: Invoice missing rejectBackToNode=false",
            "workflow addApprovalRecord 7001 user=1001 Audit 审批不通过: Invoice missing",
            "saved task_taskhistory 1000002", "deleted task_task 1900000000000003001", "saved task_statechangehis 1000003",
            "executeOperate syncapproveresult er_dailyreimbursebill [5001] {}",
            "invoke ssc.task.ITaskService.saveArtiCheckPointInfo [{\"currentPersonId\":1001,\"recordList\":[],\"taskId\":1900000000000003001}]",
            "invoke fi.fircm.ICreditService.getCreditArgAppObj [\"er_dailyreimbursebill\",\"5001\"]",
            "invoke fi.fircm.ICreditService.insertCreditModLogOfZero [\"{\\\"billId\\\":\\\"5001\\\",\\\"billNo\\\":\\\"er_dailyreimbursebill\\\",\\\"billNumber\\\":"
                + "\\\"er_dailyreimbursebill\\\",\\\"hisTaskId\\\":1000002,\\\"userId\\\":0}\",\"sscaudit\",\"共享审核不通过，任务主题为：Trip to Wuhan。\"]",
            "success notification: 操作成功。", "list refresh", "list clearSelection billlistap"),
            run("[['afterDoOperation', 'repulse'], ['closedCallBack', 'action_reWithdrawal', {'btnkey': 'btndown', 'taskids': [1900000000000003001],"
                + " 'withdrawalids': [1900000000000000061], 'opinion': '', 'innermsg': ''}], ['closedCallBack', 'bd_nopass', {'opinion': 'Invoice missing',"
                + " 'innermsg': '', 'taskids': [1900000000000003001], 'withdrawalids': [1900000000000000061]}]]", 1900000000000003001L));
        // History state 4 marks the rejected task, where passed tasks hold 3.
        assertEquals(List.of("4"), List.of(Store.byId("task_taskhistory", 1000002L).getString("state")));
    }

    @Test
    void theOtherButtonsDoWhatTheCodeComputesForOneTask() throws Exception {
        long one = 1900000000000003001L;
        // Each button runs with task 3001 selected. Buttons guarded by a permission show the check
        // first, and a result of 1 lets the action go ahead.
        assertEquals(List.of("checkPermission task_task 18Z2TYQ4GNJH org 2: 1", "showForm task_statechangeshow "
            + "{\"taskdis\":[1900000000000003001],\"state_trace_invoke_from\":\"state_trace_from_mytask\"}"), run("[['itemClick', 'mytask_statetracker']]", one));
        assertEquals(List.of("checkPermission task_task 0K6+MBJ9Z+KL org 2: 1", "workflow viewFlowchart page-task_task 5001"),
            run("[['itemClick', 'mytask_viewflowchart']]", one));
        assertEquals(List.of("checkPermission task_task 4730fc9f000004ae org 2: 1", "invokeOperation exportlistbyselectfields"),
            run("[['itemClick', 'mytask_exportexcel']]", one));
        // The permission passes, but the bill has no linked voucher.
        assertEquals(List.of("checkPermission task_task 2DOB9V58MPL= org 2: 1", "notification: 单据不存在关联凭证。"), run("[['itemClick', 'checkvoucherbtn']]", one));
        assertEquals(List.of("showForm task_taskcirculationlog {\"taskid\":7001}"), run("[['itemClick', 'circulatelog']]", one));
        assertEquals(List.of("list refresh", "list clearSelection billlistap"), run("[['itemClick', 'refresh']]", one));
        assertEquals(List.of("showForm task_taskask {\"sscid.id\":\"2\",\"isQuality\":\"true\"} callback action_asktask"),
            run("[['afterDoOperation', 'askqualitytask']]", one));
        // Rescan needs an image, and cancel-rescan needs a task in the 退扫 state. The selected task
        // has neither, so each shows only its notice.
        assertEquals(List.of("notification: 单据无影像，请先上传影像。"), run("[['afterDoOperation', 'rescan']]", one));
        assertEquals(List.of("notification: 请选择退扫状态的任务。"), run("[['afterDoOperation', 'cancelrescan']]", one));
    }
}
