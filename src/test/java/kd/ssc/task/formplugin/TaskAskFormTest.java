/*
 * Runs the task-ask scenario and reads the assigned tasks back from Store. The second test
 * rewrites the model and removes the distribution rules to reach both refusals.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Asking for tasks: the user's distribution rules pick waiting tasks of their org range, which become the user's. */
class TaskAskFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/task-ask.json";

    @Test
    void tasksOfTheRulesOrgRangeGoToTheUser() throws Exception {
        assertEquals(List.of("saved task_task 5001", "saved task_statechange 1000001",
                "returnDataToParent {\"success\":\"成功获取1条任务。\"}", "close"), Host.runFile(FILE));
        DynamicObject task = Store.byId("task_task", 5001L);
        // Task 5001 now carries user 1001, state 13, pool type 1 and user group 21. Task 5002
        // keeps state 12, which matches the single task named in the success text.
        assertEquals("1001 13 1 21", task.getLong("personid") + " " + task.getString("state") + " " + task.get("pooltype") + " "
                + task.getLong("usergroup"));
        assertEquals("12", Store.byId("task_task", 5002L).getString("state"));
    }

    @Test
    void aNumberAboveZeroAndARuleAreNeeded() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // A tasknum of 0 is refused with a message and nothing is saved. A tasknum of 2 passes
        // that check, and the run then fails for lack of task_disrule data, returning the
        // no-matching-rule text.
        s.put("model", JSONObject.parseObject("{\"tasknum\": 0}"));
        assertEquals(List.of("message: 仅能拉取大于0条的任务。"), Host.run(s));
        s.put("model", JSONObject.parseObject("{\"tasknum\": 2}"));
        s.getJSONObject("data").remove("task_disrule");
        assertEquals(List.of("returnDataToParent {\"local\":\"没有符合你的任务分配规则，不能获取任务。\\n\"}", "close"), Host.run(s));
    }
}
