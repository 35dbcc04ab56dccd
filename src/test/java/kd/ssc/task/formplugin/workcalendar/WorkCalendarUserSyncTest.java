/*
 * Runs the background task that writes leave and overtime for each user into work-calendar setting
 * 1 and publishes one queue message per saved day, then reads the task's progress and interruption
 * flag. userRows counts the level-3 entry rows in that setting, so the second test can show that
 * an interrupted run leaves none behind.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The background sync of leave and overtime for users in all their groups, with its progress in the cache. */
class WorkCalendarUserSyncTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-user-sync.json";

    /**
     * Counts the dateentry rows whose level is "3"; the first test expects four, one leave day and
     * one overtime day for each of the two users.
     */
    private static long userRows() {
        return Store.byId("ssc_workcalendarsetting", 1L).getDynamicObjectCollection("dateentry").stream()
                .filter((DynamicObject d) -> "3".equals(d.getString("level"))).count();
    }

    @Test
    void leaveAndOvertimeOfEachUserInEachGroup() throws Exception {
        // each user: leave on the 14th (saved, message sent by the helper), overtime on the 15th (saved, message sent here)
        assertEquals(List.of("saved ssc_workcalendarsetting 1",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000005: {\"endDate\":1797206400000,\"sscId\":\"100\",\"startDate\":1797206400000,\"type\":\"user\",\"userGroupId\":\"10\",\"userIds\":[7]}",
                "saved ssc_workcalendarsetting 1",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000008: {\"endDate\":1797292800000,\"sscId\":\"100\",\"startDate\":1797292800000,\"type\":\"user\",\"userGroupId\":\"10\",\"userIds\":[7]}",
                "saved ssc_workcalendarsetting 1",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000011: {\"endDate\":1797206400000,\"sscId\":\"100\",\"startDate\":1797206400000,\"type\":\"user\",\"userGroupId\":\"11\",\"userIds\":[8]}",
                "saved ssc_workcalendarsetting 1",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000014: {\"endDate\":1797292800000,\"sscId\":\"100\",\"startDate\":1797292800000,\"type\":\"user\",\"userGroupId\":\"11\",\"userIds\":[8]}",
                "return run: null", "return getProgress: 100", "return isInterruption: false"), Host.runFile(FILE));
        assertEquals(4, userRows());
    }

    @Test
    void aBadDateInterruptsTheTask() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // The first entry of the new list becomes t2, the id the rebuilt events below query for
        // progress and interruption.
        s.getJSONArray("new").set(0, "t2");
        // The third new entry gets a leave start date that makes the run interrupt, as the
        // expected progress 0 and isInterruption true show.
        s.getJSONArray("new").getJSONObject(2).put("offstartdate", "2026-12-14");
        // The events are replaced so that only run and the two status reads for t2 happen.
        s.put("events", com.alibaba.fastjson.JSONArray.parseArray("[[\"run\"], [\"getProgress\", \"t2\"], [\"isInterruption\", \"t2\"]]"));
        assertEquals(List.of("return run: null", "return getProgress: 0", "return isInterruption: true"), Host.run(s));
        assertEquals(0, userRows());
    }
}
