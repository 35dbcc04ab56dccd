/*
 * Runs the employee work-calendar scenarios through Host and checks the lines it reports: the
 * opening page and a picked day, and what saving a day publishes to the work-calendar queue. Each
 * test loads a JSON scenario, sometimes edits its page cache first, runs it, and compares either
 * fixed slices or filtered subsets of the output, so lines outside those slices or filters do not
 * affect the result.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** An employee's work calendar: centre, group and members offered, and a picked day showing the member's own leave. */
class WorkCalendarEmployeeTest {

    @Test
    void aPickedDayShowsTheMembersLeave() throws Exception {
        // Today's date is replaced by TODAY in every line so the expected values do not depend on
        // when the test runs; the calendar year and picked day in the scenario are fixed in 2099
        // and are left untouched.
        String today = LocalDate.now().toString();
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-employee.json").stream()
                .map(l -> l.replace(today, "TODAY")).collect(Collectors.toList());
        // The total count pins the output length, which is what lets the final slice start at
        // index 103 and run to the end; any added or removed line shifts that slice and fails the
        // test.
        assertEquals(134, lines.size());
        // opening: the centre, the group the user leads, the year's days (each choice reloads the page, as set on the form)
        assertEquals(List.of(
                "comboItems ssccenter: [100=SSC East]",
                "setValue ssccenter = 100",
                "setValue orgfield = 100",
                "comboItems usergroup: [10=G1]",
                "setValue usergroup = 10",
                "enable true: btn_save,bar_batchset,syncothergroup",
                "visible true: workcalendpanel",
                "calendar workcalendarap 2099: [{\"date\":\"2099-01-05\",\"datetype\":\"1\"},{\"date\":\"2099-01-06\",\"datetype\":\"3\"}]"), lines.subList(0, 8));
        // Only the number of card-entry rows for user 7 is checked, not where they fall in the
        // output or what else they hold.
        assertEquals(3, lines.stream().filter(l -> l.startsWith("newEntryRow cardentry {\"userfield\":7")).count());
        // the picked 2099-01-05: a workday, and the member's leave 09:00-10:30 as a leave row
        assertEquals(List.of(
                "text datelabel: 2099-01-05",
                "setValue selecteddate = 2099-01-05",
                "visible true: btn_save,syncothergroup",
                "deleteEntryData offtimeentryentity",
                "deleteEntryData overtimeentryentity",
                "setValue restdate = null",
                "setValue workdate = null",
                "setValue halfworkdate = null",
                "setValue holiday = null",
                "setValue am_time = null",
                "setValue pm_time = null",
                "setValue morning_starttime = null",
                "setValue morning_endtime = null",
                "setValue afternoon_starttime = null",
                "setValue afternoon_endtime = null",
                "visible true: morning,afternoon,worktimepanel,halfworkdaypanel",
                "setValue workdate = true",
                "visible false: halfworkdaypanel",
                "visible true: flexofftimeset",
                "setValue morning_starttime = 32400",
                "setValue morning_endtime = 43200",
                "setValue afternoon_starttime = 48600",
                "setValue afternoon_endtime = 64800",
                "deleteEntryData offtimeentryentity",
                "deleteEntryData overtimeentryentity",
                "newEntryRow offtimeentryentity",
                "setValue offtimeentryentity[0].offtimestart = 32400",
                "setValue offtimeentryentity[0].offtimeend = 37800",
                "visible true: savepanel",
                "visible true: offtime_add,offtime_del,overtime_add,overtime_del",
                "enable true: restdate,holiday,workdate,halfworkdate,am_time,pm_time,morning,afternoon"), lines.subList(103, lines.size()));
    }

    @Test
    void savingAPickedDayWithItsCheckBoxesUnsetTellsTheMember() throws Exception {
        // Only save and publish lines are kept; the message carries one user id, 82, and equal
        // start and end dates, so one day of one member is synced.
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-user-edit-save.json");
        assertEquals(List.of("saved ssc_workcalendarsetting 9", "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000007: "
                + "{\"endDate\":4071254400000,\"sscId\":\"710\",\"startDate\":4071254400000,\"type\":\"user\",\"userGroupId\":\"31\",\"userIds\":[82]}"),
                lines.stream().filter(l -> l.startsWith("saved ssc_workcalendarsetting") || l.startsWith("publish")).collect(Collectors.toList()));
    }

    @Test
    void savingWithAPersonOfAnotherGroupCachedSyncsTheHighlightedMember() throws Exception {
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-user-edit-save.json");
        // A different uid, 99, in the page cache changes who is synced: only the publish line is
        // checked, and it now names user 81 instead of 82.
        s.getJSONObject("pageCache").put("uid", "99");
        assertEquals(List.of("publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000006: "
                + "{\"endDate\":4071254400000,\"sscId\":\"710\",\"startDate\":4071254400000,\"type\":\"user\",\"userGroupId\":\"31\",\"userIds\":[81]}"),
                Host.run(s).stream().filter(l -> l.startsWith("publish")).collect(Collectors.toList()));
    }
}
