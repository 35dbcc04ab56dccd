/*
 * Runs the task-count scenario and reads the saved task_counttask rows back through counts().
 * Host.readFile then loads the same scenario as JSON. One task's receive time and one history
 * row's receive and complete times are set to the current moment. Host.run reruns it, so the
 * second expected list shows the effect of those three edits alone.
 */
package kd.ssc.task.service.rpt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** The task-count report: per centre, task type and person, for today, this week and this month. */
class TaskCountServiceImplTest {
    /**
     * Scenario path used both by Host.runFile and by Host.readFile for the edited rerun.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/service/rpt/impl/task-count.json";

    /**
     * Renders each task_counttask row, in the order Store returns them, as "daterange:personid".
     * The counts follow it, with the taskcount field shown as "done" and the two rank coefficients
     * as "rank=a/b". The expected lists rely on that order.
     */
    private static List<String> counts() {
        return Store.rows("task_counttask").stream().map(r -> r.getString("daterange") + ":" + r.getLong("personid") + " processing="
                + r.get("processing") + " allocated=" + r.get("allocated") + " done=" + r.get("taskcount") + " rank="
                + r.get("rankcoefficient") + "/" + r.get("processingrankcoefficient")).collect(Collectors.toList());
    }

    @Test
    void countsTheOpenAndFinishedTasksOfTheGroupsUsersForEachRange() throws Exception {
        // the robot group's user 9 is left out; the finished task lies before every range
        assertEquals(List.of("deleted task_counttask 900", "saved task_counttask 1000001", "saved task_counttask 1000002",
                "saved task_counttask 1000003", "return countTask: null"), Host.runFile(FILE));
        // Three rows, one per date range 1 to 3, all for person 7 with two tasks in process.
        assertEquals(List.of("1:7 processing=2 allocated=0 done=0 rank=0/3.5", "2:7 processing=2 allocated=0 done=0 rank=0/3.5",
                "3:7 processing=2 allocated=0 done=0 rank=0/3.5"), counts());

        // received and finished now: counted as allocated and done in every range
        JSONObject s = Host.readFile(FILE);
        // The current time, formatted like the scenario's own time strings.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The second task_task entry (index 1) gets the new receive time.
        s.getJSONObject("data").getJSONArray("task_task").getJSONObject(1).put("receivetime", now);
        // The first task_taskhistory entry is made received now.
        s.getJSONObject("data").getJSONArray("task_taskhistory").getJSONObject(0).put("receivetime", now);
        // The same history entry is also completed now.
        s.getJSONObject("data").getJSONArray("task_taskhistory").getJSONObject(0).put("completetime", now);
        // Host.run takes the edited JSON object instead of the file.
        Host.run(s);
        // Person 8 now appears in each range with one allocated and one done task and rank 1.2.
        // Person 7 gains one allocated task and keeps 3.5 as its processing rank.
        assertEquals(List.of("1:7 processing=2 allocated=1 done=0 rank=0/3.5", "1:8 processing=0 allocated=1 done=1 rank=1.2/0",
                "2:7 processing=2 allocated=1 done=0 rank=0/3.5", "2:8 processing=0 allocated=1 done=1 rank=1.2/0",
                "3:7 processing=2 allocated=1 done=0 rank=0/3.5", "3:8 processing=0 allocated=1 done=1 rank=1.2/0"), counts());
    }
}
