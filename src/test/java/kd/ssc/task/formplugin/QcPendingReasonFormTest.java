/*
 * Replays the pending-reason scenario through Host, compares the lines it returns, and then reads
 * the task states back from Store. The second test edits the loaded scenario so that the confirm
 * button is clicked with no reason chosen.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** Pausing quality checks with a reason: tasks in a pausable state are paused and recorded, the rest reported. */
class QcPendingReasonFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/qc-pending-reason.json";

    @Test
    void pausableTasksArePausedWithTheirReason() throws Exception {
        // Three tasks go in and only 5001 and 5002 are saved. That is why the digest reads 3
        // tasks, 2 successes and 1 failure, and why the error text carries the refused task's
        // message.
        assertEquals(List.of("f7 pendingopinions task_qcpendingreason {} filters [createorg = 100 or (useorg = 100)]",
                "saved task_qcpendingrecord 1000001", "saved task_qcpendingrecord 1000003",
                "saved task_task 5001", "saved task_task 5002",
                "returnDataToParent {\"digest\":\"共3条任务，暂挂成功2条，失败1条。\",\"errorMsg\":\"B3：请选择待质检、待整改或待复核的质检任务。\\n\","
                        + "\"totalSuccessCount\":2,\"totalTaskCount\":3}", "close"), Host.runFile(FILE));
        assertEquals("17 18 13", Store.byId("task_task", 5001L).getString("state") + " "
                + Store.byId("task_task", 5002L).getString("state") + " " + Store.byId("task_task", 5003L).getString("state"));
    }

    @Test
    void aReasonIsNeeded() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // An empty pendingopinions array, with the click as the only event, stops the run at the
        // notification before any save line appears.
        s.getJSONObject("model").put("pendingopinions", new com.alibaba.fastjson.JSONArray());
        s.put("events", List.of(List.of("click", "btnok")));
        assertEquals(List.of("notification: 请选择质检暂挂原因。"), Host.run(s));
    }
}
