package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

class ApprovePageFormTest {
    private static final String DIR = "src/test/resources/scenarios/c1/";

    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void assistPageLoadsCheckPointsAndRecordsAndARowClickTogglesItsCheckBox() throws Exception {
        List<String> start = List.of(
            "newEntryRow entryentity {\"articheckpointid\":\"91\",\"checkboxfield\":\"true\",\"articheckpointname\":\"Invoice attached\"}",
            "newEntryRow entryentity {\"articheckpointid\":\"92\",\"checkboxfield\":\"false\",\"articheckpointname\":\"Amount matches\"}",
            "setValue checkboxall = false",
            "showForm task_approvalhistory {\"taskid\":\"3001\",\"billtypeid\":\"801\",\"isHist\":false}",
            "approvalRecord pauserecordap parameters {isPC=true}", "approvalRecord pauserecordap groups 1",
            "anchors anchorcontrolap: flex_smartaudit,checkpointpanelap,flex_approval,flex_pending");
        List<String> lines = Host.runFile(DIR + "approve-assist.json");
        assertEquals(start, lines.subList(0, 7));
        assertEquals(List.of("setValue entryentity[1].checkboxfield = true", "setValue checkboxall = true",
            "visible false: collapsevector,entryentity", "visible true: expandvector"), lines.subList(7, lines.size()));

        JSONObject noRowClick = scenario("approve-assist");
        noRowClick.getJSONObject("params").put("pooltype-mytask", "2");
        lines = Host.run(noRowClick);
        assertEquals(start, lines.subList(0, 7));
        assertEquals(List.of("visible false: collapsevector,entryentity", "visible true: expandvector"), lines.subList(7, lines.size()));
    }

    @Test
    void saveIsRefusedWhenAnEntryLostAllItsRowsAndPassesOtherwise() throws Exception {
        assertEquals(List.of("error: kd.bos.exception.KDBizException: 单据分录数据行校验失败：““Expenses”（expenseentryentity）的初始行数：2，当前行数：0。”。"),
            Host.runFile(DIR + "approve-save-validator.json"));

        JSONObject oneLeft = scenario("approve-save-validator");
        oneLeft.getJSONObject("views").getJSONObject("bill-5001").getJSONObject("model")
            .put("expenseentryentity", JSON.parseArray("[{\"id\": 2, \"expenseamount\": 80}]"));
        assertEquals(List.of(), Host.run(oneLeft));

        JSONObject noPage = scenario("approve-save-validator");
        noPage.getJSONObject("pageCache").remove("pageID");
        assertEquals(List.of(), Host.run(noPage));
    }

    @Test
    void microserviceButtonsBuildTheRequestFromTheFieldsAndCallTheTaskService() throws Exception {
        List<String> lines = Host.runFile(DIR + "task-microservice-test.json");
        String complete = "{\"list\":[{\"currentPersonId\":1001,\"operatorId\":7,\"taskId\":101},"
            + "{\"currentPersonId\":1001,\"operatorId\":7,\"taskId\":102}]}";
        assertEquals(List.of("setValue request = " + complete, "invoke ssc.task.ITaskService.taskApproveByComplete [" + complete + "]",
            "setValue response = null"), lines.subList(0, 3));
        assertEquals(List.of(
            "setValue request = {\"taskIdList\":[106,107],\"currentPersonId\":1001,\"targetLevelId\":3,\"adjustSource\":\"manual\"}",
            "invoke ssc.task.ITaskService.taskModifyPriority "
                + "[{\"adjustSource\":\"manual\",\"currentPersonId\":1001,\"targetLevelId\":3,\"taskIdList\":[106,107]}]",
            "setValue response = null"), lines.subList(12, 15));
        assertEquals(List.of("invoke ssc.task.ITaskService.taskQueryByBillId [{\"list\":[{\"billId\":5001,\"entityNumber\":"
                + "\"er_dailyreimbursebill\"},{\"billId\":5002,\"entityNumber\":\"er_dailyreimbursebill\"}]}]",
            "invoke ssc.task.ITaskService.taskDeleteByTaskId [{\"list\":[{\"currentPersonId\":1001,\"taskId\":103}]}]",
            "invoke ssc.task.ITaskService.taskApproveByTerminate [{\"list\":[{\"currentPersonId\":1001,\"taskId\":104},"
                + "{\"currentPersonId\":1001,\"taskId\":105}]}]"), List.of(lines.get(4), lines.get(7), lines.get(10)));

        JSONObject empty = scenario("task-microservice-test");
        empty.getJSONObject("model").put("taskidstr", "");
        empty.put("events", JSON.parseArray("[[\"click\", \"btncomplete\"]]"));
        assertEquals(List.of("notification: 任务ID为空。"), Host.run(empty));
    }
}
