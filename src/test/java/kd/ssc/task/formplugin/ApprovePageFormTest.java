/*
 * Checks three approval-page plug-ins by running scenario files from one directory. Some tests
 * then edit the parsed JSON in place and run it again. The assist page loads its check points and
 * records, and a row click then toggles a box. The save validator compares each entry's row count
 * with its initial count. The microservice test page builds request JSON from its fields, calls
 * the task service, and writes the reply into its response field.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/**
 * Each test asserts the full line list of a scenario file, then runs variants built from a newly
 * parsed copy of the same file.
 */
class ApprovePageFormTest {
    /**
     * Directory for every scenario file these tests read. Names are joined to it with a .json
     * suffix.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/";

    /**
     * Parses the named scenario so a test can change the object before passing it to Host.run.
     */
    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void assistPageLoadsCheckPointsAndRecordsAndARowClickTogglesItsCheckBox() throws Exception {
        // The first seven lines are the same with or without a row click. They are: two
        // check-point rows (91 ticked, 92 not), the select-all box set to false because not every
        // row is ticked, the history form, the record panel, and the anchors.
        List<String> start = List.of(
            "newEntryRow entryentity {\"articheckpointid\":\"91\",\"checkboxfield\":\"true\",\"articheckpointname\":\"Invoice attached\"}",
            "newEntryRow entryentity {\"articheckpointid\":\"92\",\"checkboxfield\":\"false\",\"articheckpointname\":\"Amount matches\"}",
            "setValue checkboxall = false",
            "showForm task_approvalhistory {\"taskid\":\"3001\",\"billtypeid\":\"801\",\"isHist\":false}",
            "approvalRecord pauserecordap parameters {isPC=true}", "approvalRecord pauserecordap groups 1",
            "anchors anchorcontrolap: flex_smartaudit,checkpointpanelap,flex_approval,flex_pending");
        List<String> lines = Host.runFile(DIR + "approve-assist.json");
        // Lines from index 7 onward are what the events add after loading.
        assertEquals(start, lines.subList(0, 7));
        // Clicking row 1 ticks check point 92. Both rows are now ticked, so select-all follows to
        // true before the panel collapses.
        assertEquals(List.of("setValue entryentity[1].checkboxfield = true", "setValue checkboxall = true",
            "visible false: collapsevector,entryentity", "visible true: expandvector"), lines.subList(7, lines.size()));

        JSONObject noRowClick = scenario("approve-assist");
        // With pool type 2 in the params, the row click produces no toggle line, so only the
        // collapse lines follow the load.
        noRowClick.getJSONObject("params").put("pooltype-mytask", "2");
        lines = Host.run(noRowClick);
        assertEquals(start, lines.subList(0, 7));
        assertEquals(List.of("visible false: collapsevector,entryentity", "visible true: expandvector"), lines.subList(7, lines.size()));
    }

    @Test
    void saveIsRefusedWhenAnEntryLostAllItsRowsAndPassesOtherwise() throws Exception {
        // The expense entry started with two rows and now has none. Save therefore throws a
        // KDBizException that names the entry and gives both counts.
        assertEquals(List.of("error: kd.bos.exception.KDBizException: 单据分录数据行校验失败：““Expenses”（expenseentryentity）的初始行数：2，当前行数：0。”。"),
            Host.runFile(DIR + "approve-save-validator.json"));

        JSONObject oneLeft = scenario("approve-save-validator");
        // Keeping one of the two rows makes save report nothing, so an entry that shrinks but
        // still has rows passes.
        oneLeft.getJSONObject("views").getJSONObject("bill-5001").getJSONObject("model")
            .put("expenseentryentity", JSON.parseArray("[{\"id\": 2, \"expenseamount\": 80}]"));
        assertEquals(List.of(), Host.run(oneLeft));

        JSONObject noPage = scenario("approve-save-validator");
        // With pageID removed from the page cache, the same empty entry no longer raises the
        // error.
        noPage.getJSONObject("pageCache").remove("pageID");
        assertEquals(List.of(), Host.run(noPage));
    }

    @Test
    void microserviceButtonsBuildTheRequestFromTheFieldsAndShowTheTaskServicesResponse() throws Exception {
        // Each button writes its request into the request field before invoking the service. The
        // service's reply then fills the response field. Complete and terminate each succeed for
        // one task and warn for the other, and delete succeeds. The priority change saves task 106
        // and rejects task 107 because of its state.
        assertEquals(List.of(
            "setValue request = {\"list\":[{\"currentPersonId\":1001,\"operatorId\":7,\"taskId\":101},{\"currentPersonId\":1001,\"operatorId\":7,\"taskId\":102}]}",
            "invoke ssc.task.ITaskService.taskApproveByComplete [{\"list\":[{\"currentPersonId\":1001,\"operatorId\":7,\"taskId\":101},{\"currentPersonId\":1001,\"operatorId\":7,\"taskId\":102}]}]",
            "saved task_taskhistory 1000001",
            "deleted task_task 101",
            "saved task_statechangehis 1000002",
            "setValue response = {\"msg\":\"[{\\\"msg\\\":\\\"非“人力共享中心”的“办理任务”不能进行任务完成。\\\",\\\"msgType\\\":\\\"warn\\\",\\\"errCode\\\":\\\"SSC_2001\\\",\\\"taskId\\\":102}]\",\"msgType\":\"warn\",\"data\":{\"hisTaskIdList\":[1000001]},\"success\":\"false\",\"errCode\":\"SSC_2001\"}",
            "setValue request = {\"list\":[{\"billId\":5001,\"entityNumber\":\"er_dailyreimbursebill\"},{\"billId\":5002,\"entityNumber\":\"er_dailyreimbursebill\"}]}",
            "invoke ssc.task.ITaskService.taskQueryByBillId [{\"list\":[{\"billId\":5001,\"entityNumber\":\"er_dailyreimbursebill\"},{\"billId\":5002,\"entityNumber\":\"er_dailyreimbursebill\"}]}]",
            "setValue response = {\"data\":{\"billTaskMapList\":[{\"billId\":5001,\"taskList\":[{\"taskTypeId\":34,\"sscId\":100,\"personId\":1001,\"state\":\"25\",\"taskProperty\":\"4\",\"poolType\":\"2\",\"taskId\":1000001,\"assignId\":\"\",\"billTypeId\":801}]},{\"billId\":5002,\"taskList\":[{\"taskTypeId\":30,\"sscId\":100,\"personId\":1001,\"state\":\"13\",\"taskProperty\":\"0\",\"poolType\":\"1\",\"taskId\":102,\"assignId\":\"\",\"billTypeId\":801}]}]},\"success\":\"true\"}",
            "setValue request = {\"list\":[{\"currentPersonId\":1001,\"taskId\":103}]}",
            "invoke ssc.task.ITaskService.taskDeleteByTaskId [{\"list\":[{\"currentPersonId\":1001,\"taskId\":103}]}]",
            "deleted task_task 103",
            "setValue response = {\"data\":{\"taskIdList\":[103]},\"success\":\"true\"}",
            "setValue request = {\"list\":[{\"currentPersonId\":1001,\"taskId\":104},{\"currentPersonId\":1001,\"taskId\":105}]}",
            "invoke ssc.task.ITaskService.taskApproveByTerminate [{\"list\":[{\"currentPersonId\":1001,\"taskId\":104},{\"currentPersonId\":1001,\"taskId\":105}]}]",
            "saved task_taskhistory 1000003",
            "deleted task_task 104",
            "saved task_statechangehis 1000004",
            "setValue response = {\"msg\":\"[{\\\"msg\\\":\\\"该任务已处理，处理人与当前共享任务处理人不同。\\\",\\\"msgType\\\":\\\"warn\\\",\\\"errCode\\\":\\\"SSC_2003\\\",\\\"taskId\\\":105}]\",\"msgType\":\"warn\",\"data\":{\"hisTaskIdList\":[1000003]},\"success\":\"false\",\"errCode\":\"SSC_2001\"}",
            "setValue request = {\"taskIdList\":[106,107],\"currentPersonId\":1001,\"targetLevelId\":3,\"adjustSource\":\"1\"}",
            "invoke ssc.task.ITaskService.taskModifyPriority [{\"adjustSource\":\"1\",\"currentPersonId\":1001,\"targetLevelId\":3,\"taskIdList\":[106,107]}]",
            "saved task_task 106",
            "saved task_statechange 1000005",
            "setValue response = {\"msg\":\"[{\\\"msg\\\":\\\"Reimbursement 5007：只有“待分配”、“分配异常”、“待处理”或“影像重传”状态的任务可以修改优先级。\\\",\\\"msgType\\\":\\\"warn\\\",\\\"errCode\\\":\\\"SSC_2001\\\",\\\"taskId\\\":107}]\",\"msgType\":\"pop\",\"data\":{\"successIdList\":[106]},\"success\":\"false\",\"errCode\":\"SSC_3001\"}"), Host.runFile(DIR + "task-microservice-test.json"));
        // Task 106 now has level 3, the target level in the priority request.
        assertEquals(3L, Store.byId("task_task", 106L).getLong("tasklevelid"));

        JSONObject empty = scenario("task-microservice-test");
        // An empty task id field stops the complete button before any request is built. Only the
        // notice 任务ID为空 appears, and no service is invoked.
        empty.getJSONObject("model").put("taskidstr", "");
        empty.put("events", JSON.parseArray("[[\"click\", \"btncomplete\"]]"));
        assertEquals(List.of("notification: 任务ID为空。"), Host.run(empty));
    }
}
