/*
 * Replays two scenario files. The first test checks what a smart scheme draws, then reads the plan
 * finish time from the last output line as epoch milliseconds. The second test replaces the events
 * with a single plan-finish call that starts on a holiday. The third test checks how sample
 * libraries map to their scheme and which states distribution leaves on a library.
 */
package kd.ssc.task.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** A smart quality-check scheme draws the highest-predicted finished tasks; the plan finish time follows the work calendar. */
class QualityCheckSchemeUtilTest {

    @Test
    void smartSchemeDrawsTheBestPredictedTasksAndTheDueDateSkipsTheHoliday() throws Exception {
        // The last line is the getPlanFinishTime result, so the draw log is compared without it.
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/common/quality-smart-scheme.json");
        // the second scheme's organisation has no finished task: its empty sample library is deleted
        assertEquals(List.of("saved task_qualitysamplelibrary 1000001", "saved task_task 1000002", "saved task_task 1000003",
                "saved task_smartcheckscheme 81", "saved task_qualitysamplelibrary 1000001",
                "return qualityCheckByImplement: {\"num\":2}", "saved task_qualitysamplelibrary 1000007",
                "deleted task_qualitysamplelibrary 1000007", "return qualityCheckByImplement: {\"num\":0}"),
                lines.subList(0, lines.size() - 1));
        // tasks 73 (handled automatically), 74 (other organisation) and 75 (December) are not drawn
        assertEquals(List.of(71L, 72L), Store.rows("task_task").stream().map(t -> t.getLong("sourcetaskid")).sorted()
                .collect(Collectors.toList()));
        // 8 working hours from Tue 15:00: 3 on Tuesday, Wednesday a holiday, 5 on Thursday
        String due = lines.get(lines.size() - 1).replace("return getPlanFinishTime: ", "");
        // SimpleDateFormat formats in the JVM's default time zone; the result is compared to the
        // minute.
        assertEquals("2026-11-05 15:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(due))));
    }

    @Test
    void dueDateOfAPlanStartingOnAHolidayRunsInTheNextWorkDaysHours() throws Exception {
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/common/quality-smart-scheme.json");
        // One event: scheme 81 of centre 100, taskduration 2, starting at 10:00 on the Wednesday
        // that the first test treats as a holiday.
        s.put("events", JSON.parseArray("[[\"getPlanFinishTime\", {\"id\": 81, \"ssccenter\": {\"id\": 100}, \"taskduration\": 2},"
                + " \"2026-11-04 10:00:00\"]]"));
        String due = Host.run(s).get(0).replace("return getPlanFinishTime: ", "");
        // The two hours fall in Thursday's working time. Counting from the holiday's 10:00 would
        // have given 12:00 on that same day.
        assertEquals("2026-11-05 11:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(due))));
    }

    @Test
    void librariesOfOneSchemeBothGetItAndDistributingKeepsTheOverdueState() throws Exception {
        // Libraries 1 and 2 both map to scheme 81, and distributing saves only library 1.
        assertEquals(List.of("return getLibMapSchemeObject: {1=task_qualitycheckscheme 81, 2=task_qualitycheckscheme 81}",
                "saved task_qualitysamplelibrary 1", "return changeQualitySampleLib4DisTask: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/common/quality-sample-library.json"));
        // Distribution sets state 1 and leaves expirestate at 2.
        assertEquals("1 2", Store.byId("task_qualitysamplelibrary", 1L).getString("state") + " "
                + Store.byId("task_qualitysamplelibrary", 1L).getString("expirestate"));
    }
}
