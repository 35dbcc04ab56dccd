/*
 * Checks the task pool list buttons over one scenario whose task_task rows are of different bill
 * types. Run as stored, it refuses to pass the mixed selection, refreshes the list, clears the
 * selection and then reports that nothing is selected.
 */
package kd.ssc.task.formplugin.taskpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The task pool list's buttons: passing tasks of mixed bills refused, refresh, nothing selected, the opinion dialog. */
class TaskListButtonTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/taskpool/task-list-button.json";

    @Test
    void mixedBillsAreRefusedAndAnEmptySelectionIsTold() throws Exception {
        assertEquals(List.of("notification: 您选择的数据中包含不同类型的业务单据,请选择同一类型的业务单据数据。", "list refresh",
                "list clearSelection billlistap", "notification: 请选择要执行的数据。"), Host.runFile(FILE));
    }

    @Test
    void passingTasksOfOneBillTypeAsksForTheOpinion() throws Exception {
        JSONObject s = Host.readFile(FILE);
        JSONObject second = s.getJSONObject("data").getJSONArray("task_task").getJSONObject(1);
        // Giving the second task bill type 3 and the daily reimbursement bill number leaves one
        // bill type. The pass then opens the opinion dialog with taskids [1] and ispass 0.
        second.put("billtype", JSONObject.parseObject("{\"id\": 3}"));
        second.put("billnumber", "er_dailyreimbursebill");
        s.put("events", JSONArray.parseArray("[[\"afterDoOperation\", \"pass\"]]"));
        assertEquals(List.of("showForm task_taskapprevalmessage {\"taskids\":[1],\"ispass\":0} callback action_pass"), Host.run(s));
    }
}
