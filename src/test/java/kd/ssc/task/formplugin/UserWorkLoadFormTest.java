/*
 * Replays user-workload scenarios through Host, where tasks are handed to the picked member, and
 * checks the trace and the stored tasks. The first test compares the whole trace. The others check
 * only the last four lines, which hold the saves, the digest returned to the parent, and close.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** Workload of the centre's users: listed with their processing tasks, the tasks go to the one picked (one must be picked). */
class UserWorkLoadFormTest {

    @Test
    void tasksGoToThePickedMember() throws Exception {
        // The member table is cleared several times, then filled with users 7 (workload 2) and 8
        // (workload 1) of group 10. A message comes before any save. After it, both tasks and two
        // state changes are saved and the digest counts 2 successes out of 2.
        assertEquals(List.of("setValue minegroupleader = false",
                "deleteEntryData entryentity",
                "visible false: minegroupleader",
                "deleteEntryData entryentity",
                "setValue minegroupleader = false",
                "deleteEntryData entryentity",
                "newEntryRow entryentity {\"usernum\":7,\"workload\":2,\"usergroup\":10,\"workstatus\":false,\"ability\":0.0}",
                "newEntryRow entryentity {\"usernum\":8,\"workload\":1,\"usergroup\":10,\"workstatus\":false,\"ability\":0.0}",
                "message: 请选择任务分配人员。",
                "saved task_task 2000000005001",
                "saved task_task 2000000005002",
                "saved task_statechange 1000001",
                "saved task_statechange 1000002",
                "returnDataToParent {\"digest\":\"共2条任务，分配成功2条，失败0条。\",\"totalTaskCount\":2,\"totalSuccessCount\":2}",
                "close"), Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/user-workload.json"));
    }

    @Test
    void aFinishedTaskIsNeitherReassignedNorSaved() throws Exception {
        JSONObject scenario = Host.readFile("src/test/resources/scenarios/kd/ssc/task/formplugin/user-workload.json");
        // Setting pooltype 2 on the second task leaves only the first one saved. The digest then
        // counts one success and one failure, and the second task's personid stays null.
        scenario.getJSONObject("data").getJSONArray("task_task").getJSONObject(1).put("pooltype", "2");
        List<String> lines = Host.run(scenario);
        assertEquals(List.of("saved task_task 2000000005001", "saved task_statechange 1000001",
                "returnDataToParent {\"digest\":\"共2条任务，分配成功1条，失败1条。\",\"totalTaskCount\":2,\"totalSuccessCount\":1}", "close"),
                lines.subList(lines.size() - 4, lines.size()));
        assertEquals(null, Store.byId("task_task", 2000000005002L).get("personid"));
    }

    @Test
    void oneTaskIsAssignedWithTheSwitchesUntouched() throws Exception {
        // One task with the new checkboxes left unset is still expected to be assigned and counted
        // as one success.
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/user-workload-new-checkboxes-unset.json");
        assertEquals(List.of("saved task_task 2000000007001", "saved task_statechange 1000001",
                "returnDataToParent {\"digest\":\"共1条任务，分配成功1条，失败0条。\",\"totalTaskCount\":1,\"totalSuccessCount\":1}", "close"),
                lines.subList(lines.size() - 4, lines.size()));
    }
}
