/*
 * Replays the task approval form from scenario JSON and checks two things: the ordered trace lines
 * Host returns, and the rows left in Store. Most tests read approve-submit.json as a JSON object,
 * change model values, data rows or the event list, and pass it to Host.run. The open test and the
 * credit test run a file unchanged. assertEquals compares lists element by element, so any added,
 * dropped or reordered trace line fails a test. A passed history row is expected in state 3 and a
 * no-pass one in state 4.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class TaskApproveFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/";
    /**
     * Expected first line of a pass: the opinion picker opens on task_appropinions, filtered to
     * leaf opinions of centre 2 that are either hidden or shown with approval operation 0.
     */
    private static final String CHOOSE = "showForm bos_templatetreelistf7 {\"sscId\":\"2\"} callback chooseOpinion list task_appropinions"
        + " filters [sscid = 2 and (isleaf = 1) and (isdisplay = false or (isdisplay = true and (approvaloperation = 0)))]";

    @Test
    void theApprovalPageOpensTheTasksBillBesideItsAssistPage() throws Exception {
        // On opening, the form is expected to hide panels and bill bars, offer decision items 1
        // and 2, and send a form action to assist-1. It then shows er_dailyreimbursebill for task
        // 3001, bill 5001 and centre 2, and clears opinion and inner message last.
        assertEquals(List.of("visible false: iframeap", "visible false: fixdata",
            "comboItems decisionitem: [1=Back to submitter, 2=Back to node]", "visible false: tabmode", "visible false: flex_confirmed",
            "hidePanel auditsplitcontainer up false", "setValue pendingopinion = null", "setValue rescanopinion = null",
            "visible false: flex_confirmed", "sendFormAction assist-1", "visible false: billbar1", "visible false: billbar2",
            "visible false: billbar3", "visible false: billbar4", "visible false: billbar5", "visible false: billbar6",
            "visible false: billbar7", "visible false: billbar8", "visible false: billbar9", "visible false: billbar10",
            "visible false: bar_image",
            "showForm er_dailyreimbursebill {\"taskID\":\"3001\",\"billID\":\"5001\",\"sscId\":\"2\",\"pooltype\":\"1\",\"pooltype-mytask\":\"1\","
                + "\"isIgnoreLicense\":true,\"disableBillType\":false,\"Trip_card_hiding_and_modification_settings\":\"ssc\",\"ModifiableFields\":[]}",
            "setValue opinion = null", "setValue innermsg = null"), Host.runFile(DIR + "approve-open.json"));
    }

    @Test
    void aChosenOpinionPassesTheTaskAndSubmitAndNextOpensTheNextTask() throws Exception {
        // These lines are shared by submit and submit-and-next. History 1000001 and state change
        // 1000002 are the first two ids Store.newId hands out, counting up from 1_000_000.
        List<String> passed = List.of(CHOOSE, "setValue opinion = Amounts checked against the invoice",
            "workflow completeTask 7001 user=1001 Consent: Amounts checked against the invoice",
            "workflow addApprovalRecord 7001 user=1001 Audit 审批通过: Amounts checked against the invoice",
            "saved task_taskhistory 1000001", "deleted task_task 3001", "saved task_statechangehis 1000002",
            "invoke ssc.task.ITaskService.saveArtiCheckPointInfo [{\"allPass\":true,\"currentPersonId\":1001,\"recordList\":[],\"taskId\":3001}]");
        List<String> lines = Host.runFile(DIR + "approve-submit.json");
        // The log line sits at index 2, after the picker and opinion lines; removing it lets the
        // rest be compared as one block.
        assertEquals("log null task_approve 提交: 任务提交操作。", lines.remove(2));
        assertEquals(passed, lines.subList(0, passed.size()));
        // Plain submit ends with nothing but close.
        assertEquals(List.of("close"), lines.subList(passed.size(), lines.size()));
        assertEquals("3", Store.byId("task_taskhistory", 1000001L).getString("state"));

        // events[2] is the button click and index 1 holds its key, so swapping the key turns the
        // same run into submit-and-next.
        JSONObject next = Host.readFile(DIR + "approve-submit.json");
        next.getJSONArray("events").getJSONArray(2).set(1, "submitandnext");
        lines = Host.run(next);
        assertEquals("log null task_approve 提交并下一条: 提交并下一条操作。", lines.remove(2));
        assertEquals(passed, lines.subList(0, passed.size()));
        // In place of close, exactly one line follows, reopening task_approve on bill 5002 and
        // task 3002.
        assertEquals(1, lines.size() - passed.size());
        assertEquals(true, lines.get(passed.size()).startsWith("showForm task_approve {"));
        assertEquals(true, lines.get(passed.size()).contains(" billid=5002,") && lines.get(passed.size()).contains(" taskid=3002,"));
    }

    @Test
    void thePassedTaskTakesItsExtensionParametersIntoTheHistory() throws Exception {
        JSONObject submit = Host.readFile(DIR + "approve-submit.json");
        // Adds one extension row for task 3001 whose extparam is itself a JSON string. After the
        // pass, the copied row must point to history 1000001 with that text unchanged.
        submit.getJSONObject("data").put("task_ext_param", JSON.parseArray("[{\"id\": 51, \"taskid\": 3001,"
            + " \"extparam\": \"{\\\"payee\\\":\\\"ACME\\\"}\", \"isstoredindb\": true}]"));
        Host.run(submit);
        DynamicObject extParam = Store.rows("taskhis_ext_param").get(0);
        assertEquals("1000001 {\"payee\":\"ACME\"}", extParam.getString("taskid") + " " + extParam.getString("extparam"));
    }

    @Test
    void noPassReturnsTheBillWithTheOpinionAndIsRefusedWithoutAReturnReason() throws Exception {
        JSONObject noPass = Host.readFile(DIR + "approve-submit.json");
        // Turns the run into a no pass: group 2, an opinion, a return reason in withdrawal, and
        // decision items 2 and 71, with the events cut to a single submit click.
        noPass.getJSONObject("model").putAll(JSON.parseObject("{\"operationgroupfield\": \"2\", \"opinion\": \"Invoice missing\","
            + " \"withdrawal\": \"No invoice attached\", \"decisionitem\": \"2\", \"curdecisionitem\": 71}"));
        noPass.put("events", JSON.parseArray("[[\"click\", \"submit\"]]"));
        // Besides Reject with rejectBackToNode=false, a no pass is expected to query the credit
        // service for bill 5001 and insert a zero-point log tied to history 1000001 before close.
        assertEquals(List.of("log null task_approve 提交: 任务提交操作。",
            "workflow completeTask 7001 user=1001 Reject: Invoice missing rejectBackToNode=false",
            "workflow addApprovalRecord 7001 user=1001 Audit 审批不通过: Invoice missing",
            "saved task_taskhistory 1000001", "deleted task_task 3001", "saved task_statechangehis 1000002",
            "invoke ssc.task.ITaskService.saveArtiCheckPointInfo [{\"currentPersonId\":1001,\"recordList\":[],\"taskId\":3001}]",
            "invoke fi.fircm.ICreditService.getCreditArgAppObj [\"er_dailyreimbursebill\",\"5001\"]",
            "invoke fi.fircm.ICreditService.insertCreditModLogOfZero [\"{\\\"billId\\\":\\\"5001\\\",\\\"billNo\\\":\\\"er_dailyreimbursebill\\\","
                + "\\\"billNumber\\\":\\\"er_dailyreimbursebill\\\",\\\"hisTaskId\\\":1000001,\\\"userId\\\":0}\",\"sscaudit\","
                + "\"共享审核不通过，任务主题为：Trip to Wuhan。\"]",
            "close"), Host.run(noPass));
        assertEquals("4", Store.byId("task_taskhistory", 1000001L).getString("state"));

        // A return reason of a single space is treated as missing: the run stops at a notification
        // and writes no history row 1000001.
        noPass.getJSONObject("model").put("withdrawal", " ");
        assertEquals(List.of("log null task_approve 提交: 任务提交操作。", "notification: 请录入“批退原因”。"), Host.run(noPass));
        assertNull(Store.byId("task_taskhistory", 1000001L));
    }

    @Test
    void noPassDeductsCreditOnlyForTheReturnReasonsWithARule() throws Exception {
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/approve-nopass-reason-without-rule.json");
        // Only the last two lines are checked: credit points are deducted for the single id 55,
        // tied to history 1000003, and then the form closes.
        assertEquals(List.of("invoke fi.fircm.ICreditService.deductCreditPoints [[55],\"sscaudit\",\"{\\\"billId\\\":\\\"6201\\\","
            + "\\\"billNo\\\":\\\"er_dailyreimbursebill\\\",\\\"billNumber\\\":\\\"er_dailyreimbursebill\\\",\\\"hisTaskId\\\":1000003,"
            + "\\\"userId\\\":0}\",\"审批不通过\"]", "close"), lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    void saveKeepsTheTaskOpenThroughTheTaskMicroservice() throws Exception {
        JSONObject save = Host.readFile(DIR + "approve-submit.json");
        // With an inner message and a save click, the task stays open. taskApproveBySave receives
        // the message with an empty opinion and approveOp 1, task 3001 is saved rather than
        // deleted, and the stored task keeps the message.
        save.getJSONObject("model").put("innermsg", "second look tomorrow");
        save.put("events", JSON.parseArray("[[\"click\", \"save\"]]"));
        assertEquals(List.of("log null task_approve 保存: 任务“保存”操作。",
            "invoke ssc.task.ITaskService.taskApproveBySave [{\"appId\":\"er\",\"approveOp\":\"1\",\"attachment\":{},\"billOpr\":true,"
                + "\"currentPersonId\":1001,\"innerMsg\":\"second look tomorrow\",\"opinion\":\"\",\"origin\":\"form\",\"pendingOpinionList\":[],"
                + "\"subPageId\":\"bill-5001\",\"taskId\":3001,\"withdrawalIdList\":[]}]",
            "saved task_task 3001", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.saveArtiCheckPointInfo [{\"currentPersonId\":1001,\"recordList\":[],\"taskId\":3001}]",
            "success notification: 保存成功。"), Host.run(save));
        assertEquals("second look tomorrow", Store.byId("task_task", 3001L).getString("innermsg"));
    }
}
