package kd.ssc.task.common.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;
import standin.Store;

/** The work calendar: leave booked into the users' day entries, working time and due dates over the calendar. */
class WorkCalendarTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/common/workcalendar/";

    /** A user's leave rows of one day, "begin-end" each. */
    private static String leave(long userId, String day) {
        // Leave rows are the level "3" day entries of calendar setting 1 for the given user.
        for (DynamicObject entry : Store.byId("ssc_workcalendarsetting", 1L).getDynamicObjectCollection("dateentry")) {
            // Days are compared as yyyy-MM-dd in the default time zone.
            if ("3".equals(entry.getString("level")) && entry.getLong("user.id") == userId
                    && new java.text.SimpleDateFormat("yyyy-MM-dd").format(entry.getDate("date")).equals(day)) {
                // Only the am begin and end columns are read, one "begin-end" per time entry,
                // joined by commas.
                return entry.getDynamicObjectCollection("timeentry").stream()
                        .map(t -> t.getString("begintimeam") + "-" + t.getString("endtimeam")).collect(Collectors.joining(","));
            }
        }
        // Null means the user has no leave row that day.
        return null;
    }

    @Test
    void leaveIsMergedIntoTheUsersWorkingPeriodsAndOvertimeIsRefused() throws Exception {
        // One save and one published message cover both users and both days: endDate − startDate =
        // 86 400 000 ms, one day. The second call saves and publishes nothing.
        assertEquals(List.of("saved ssc_workcalendarsetting 1",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000015: {\"endDate\":1797292800000,\"sscId\":\"100\","
                        + "\"startDate\":1797206400000,\"type\":\"user\",\"userGroupId\":\"10\",\"userIds\":[7,8]}",
                "return askForLeaveAndCancel: null", "return askForLeaveAndCancel: null"),
                Host.runFile(DIR + "work-calendar-leave.json"));
        // first day from 10:00 over the centre's periods; second day to 15:00 over the group's periods,
        // joined with user 7's earlier leave 08:30-09:30
        assertEquals("10:00-12:00,13:30-18:00", leave(7, "2026-12-14"));
        // User 7's earlier 08:30-09:30 is merged into the new leave, so the day starts at 08:30.
        assertEquals("08:30-12:00,13:00-15:00", leave(7, "2026-12-15"));
        // User 8 had no earlier leave but gets the same periods: the second day's leave also
        // starts at 08:30.
        assertEquals("10:00-12:00,13:30-18:00", leave(8, "2026-12-14"));
        assertEquals("08:30-12:00,13:00-15:00", leave(8, "2026-12-15"));
    }

    @Test
    void leaveGivenAsDateTimesOrEndingAfterWorkHoursIsBookedOnItsFirstAndLastDay() throws Exception {
        JSONObject s = Host.readFile(DIR + "work-calendar-leave.json");
        // User 12's leave is given as full date-times with empty time parts. User 11's is given as
        // split dates and times and ends at 19:00, after the working day.
        s.put("events", JSON.parseArray("[[\"askForLeaveAndCancel\", 100, 10, [12], \"2026-12-14 10:00:00\", \"\", \"2026-12-15 15:00:00\", \"\","
                + " \"ASKFORLEAVE\"], [\"askForLeaveAndCancel\", 100, 10, [11], \"2026-12-14\", \"10:00\", \"2026-12-15\", \"19:00\", \"ASKFORLEAVE\"]]"));
        Host.run(s);
        // Full date-times are booked the same as the split form in the first test.
        assertEquals("10:00-12:00,13:30-18:00", leave(12, "2026-12-14"));
        // the group's day ends at 17:00
        assertEquals("08:30-12:00,13:00-17:00", leave(11, "2026-12-15"));
    }

    @Test
    void remainingTimeOfOpenTasksCountsOnlyWorkingPeriods() throws Exception {
        // the overdue quality-check task marks its sample library overdue
        assertEquals(List.of("saved task_qualitysamplelibrary 301", "return execute: null"), Host.runFile(DIR + "remaining-time-task.json"));
        // Expire state 2 is overdue, 1 is in time.
        assertEquals("2", Store.byId("task_qualitysamplelibrary", 301L).getString("expirestate"));
        // task 1 from Mon 10:00: 390 + 450 + (Wed a holiday) + 450 minutes against 8 hours, overdue;
        // task 2 from Thu 15:00: 3 of 8 hours used, 7 since first received at 09:30; quality task 3 against its scheme's
        // 4 hours; the finished task 4 is left alone
        assertEquals(List.of("1 -13.50 2 21.50 0.00 null", "2 5.00 1 3.00 0.00 7.00", "3 -11.00 2 15.00 0.00 null",
                "4 null null null null null"), DB.query(DBRoute.of("ssc"), "select t.fid, FRestTime, FExpireState, FCostWaitTime, "
                + "FPauseWaitTime, ffirstcostwaittime from t_tk_task t join t_tk_task_q q on q.fid = t.fid order by t.fid", rs -> {
                    // Columns follow the select: id, rest time, expire state, cost time, pause
                    // time, first cost time. getString gives "null" for SQL NULL.
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        List<String> values = new java.util.ArrayList<>();
                        for (int i = 1; i <= 6; i++) {
                            values.add(rs.getString(i));
                        }
                        rows.add(String.join(" ", values));
                    }
                    return rows;
                }));
    }
}
