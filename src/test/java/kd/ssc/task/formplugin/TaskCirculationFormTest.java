/*
 * Runs the task-circulation scenario. The default message is set, the user picker opens with all
 * external user types, and the workflow gets the picked users; the count then goes back to the
 * parent and is logged. The second test reruns one loaded scenario twice, first without the
 * workflow task and then also without users.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Task circulation: the picked users (once each) get the task with the opinion, the count goes back and is logged. */
class TaskCirculationFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/task-circulation.json";

    @Test
    void circulatesToEachPickedUserOnce() throws Exception {
        // users=[12, 11] and the returned count 2 show that each picked user is sent the task
        // once.
        assertEquals(List.of("setValue taskcirculation_msg = 请参阅。",
                "f7 circulationperson bos_user {\"externalUserType\":\"all\"} filters []",
                "workflow taskCirculation 3001 users=[12, 11] sender=1001: 请参阅。", "returnDataToParent 2",
                "log ssc task_taskcirculation 传阅: 传阅操作。", "close"), Host.runFile(FILE));
    }

    @Test
    void nothingIsSentWithoutUsersOrForAnUnknownTask() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.put("events", List.of(List.of("afterCreateNewData"), List.of("click", "btnok")));
        s.getJSONObject("data").remove("wf_task");
        assertEquals(List.of("setValue taskcirculation_msg = 请参阅。", "notification: workflow task 3001 does not exist"),
                Host.run(s));
        // The wf_task removal from the previous run still holds, yet the empty user list is
        // refused first, before the task lookup.
        s.put("model", JSONObject.parseObject("{\"circulationperson\": []}"));
        assertEquals(List.of("setValue taskcirculation_msg = 请参阅。", "notification: 请选择人员。"), Host.run(s));
    }
}
