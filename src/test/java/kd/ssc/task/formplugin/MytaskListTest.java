package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class MytaskListTest {
    private static final String FILE = "src/test/resources/scenarios/i17/mytask-list.json";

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
        assertEquals(List.of("list filter [expirestate <> -100 and (state != 20), personid = 1001]: rows [3001, 3002]",
            "showForm task_taskapprevalmessage {\"taskids\":[3001],\"ispass\":0} callback action_pass"), lines.subList(1, 3));
        assertEquals(pass(3001, 7001, 5001, 1000001), lines.subList(3, 10));
        assertEquals(pass(3002, 7002, 5002, 1000003), lines.subList(10, 17));
        assertEquals(List.of("success notification: 操作成功。", "list refresh", "list clearSelection billlistap"), lines.subList(17, lines.size()));
        assertEquals(List.of("3", "3"), List.of(Store.byId("task_taskhistory", 1000001L).getString("state"),
            Store.byId("task_taskhistory", 1000003L).getString("state")));

        JSONObject none = Host.readFile(FILE);
        none.put("selected", List.of());
        none.put("events", JSON.parseArray("[[\"afterDoOperation\", \"pass\"]]"));
        assertEquals(List.of("notification: 请选择要执行的数据。"), Host.run(none));
    }

    @Test
    void pendAndCancelPendGoThroughTheTaskMicroservice() throws Exception {
        JSONObject pend = Host.readFile(FILE);
        pend.put("events", JSON.parseArray("[[\"afterDoOperation\", \"pause\"], [\"closedCallBack\", \"action_repending\","
            + " {\"reason\": \"Waiting for the invoice\", \"pendingopinions\": []}]]"));
        assertEquals(List.of("showForm task_pendingreasonsel {\"sscid\":\"2\"} callback action_repending",
            "invoke ssc.task.ITaskService.taskApproveByPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"reason\":\"Waiting for the invoice\",\"taskId\":3001}]",
            "saved task_task 3001", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.taskApproveByPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"reason\":\"Waiting for the invoice\",\"taskId\":3002}]",
            "saved task_task 3002", "saved task_statechange 1000002",
            "list refresh", "list clearSelection billlistap", "success notification: 暂挂成功。"), Host.run(pend));
        assertEquals("0", Store.byId("task_task", 3001L).getString("state"));

        JSONObject cancel = Host.readFile(FILE);
        cancel.getJSONObject("data").getJSONArray("task_task").forEach(t -> ((JSONObject) t).put("state", "0"));
        cancel.put("events", JSON.parseArray("[[\"afterDoOperation\", \"cancelpause\"]]"));
        assertEquals(List.of("invoke ssc.task.ITaskService.taskApproveByCancelPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"taskId\":3001}]",
            "saved task_task 3001", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.taskApproveByCancelPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"taskId\":3002}]",
            "saved task_task 3002", "saved task_statechange 1000002",
            "success notification: 取消暂挂成功。", "list refresh", "list clearSelection billlistap"), Host.run(cancel));
    }
}
