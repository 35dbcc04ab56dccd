/*
 * Replays work-calendar set-up scenarios and checks the trace lines and the stored calendar rows.
 * The first test filters combo-list lines out of the trace and compares the rest in order. In that
 * order come a notification on load, the last set-up's values, two notifications and a cancelled
 * save, and a confirmation. Then follow one day row and one time row for each date of the period,
 * a queue message to the group, and the saved init row. The other two tests use the one-day
 * scenario, editing its data and events to follow which dates are written and when stored days go.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** The centre's calendar set-up at initialisation: last set-up loaded, a rest day also half a day refused, days generated with the public holiday. */
class WorkCalendarEntityTest {

    @Test
    void initialisationGeneratesTheDaysAfterConfirming() throws Exception {
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-entity.json");
        // the picker lists (years 2010-2030 at initialisation, days, hours, minutes) are filled first
        assertEquals(14, lines.stream().filter(l -> l.startsWith("comboItems ")).count());
        // Afternoon begin hours run from 12 to 23: twelve items, each with key and label equal.
        assertEquals("comboItems hourofbegintimepm: [12=12, 13=13, 14=14, 15=15, 16=16, 17=17, 18=18, 19=19, 20=20, 21=21, 22=22, 23=23]",
                lines.stream().filter(l -> l.startsWith("comboItems hourofbegintimepm")).findFirst().get());
        // Monday half a day (4), Tuesday the public holiday (3), Wednesday the last day of the period (1); the groups are told; the initialisation is recorded
        assertEquals(List.of(
                "notification: 共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。请确认后进行设置。",
                "setValue issatrest = true",
                "setValue issunrest = true",
                "setValue expiringyearfrom = 2099",
                "setValue expiringmonthfrom = 1",
                "setValue expiringdayfrom = 5",
                "setValue expiringyearto = 2099",
                "setValue expiringmonthto = 1",
                "setValue expiringdayto = 7",
                "setValue hourofbegintimeam = 9",
                "setValue minofbegintimeam = 0",
                "setValue hourofendtimeam = 12",
                "setValue minofendtimeam = 0",
                "setValue hourofbegintimepm = 13",
                "setValue minofbegintimepm = 30",
                "setValue hourofendtimepm = 18",
                "setValue minofendtimepm = 0",
                "setValue getholiday = true",
                "setValue ssccenter = 100",
                "notification: 固定休息日和半天工作日不能勾选同一天。",
                "notification: 固定休息日和半天工作日不能勾选同一天。",
                "cancelled: operation save",
                "confirm initSave: 共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。确定要结束初始化吗？",
                "cancelled: operation save",
                "invokeOperation save",
                "deleteEntryData dateentry",
                "setValue ssccenter = 100",
                "newEntryRow dateentry",
                "setValue dateentry[0].level = 1",
                "setValue dateentry[0].ssc = 100",
                "setValue dateentry[0].date = 2099-01-05",
                "setValue dateentry[0].datetype = 4",
                "newEntryRow timeentry",
                "setValue timeentry[0].timetype = 1",
                "setValue timeentry[0].begintimeam = 09:00",
                "setValue timeentry[0].endtimeam = 12:00",
                "setValue timeentry[0].begintimepm = 13:30",
                "setValue timeentry[0].endtimepm = 18:00",
                "newEntryRow dateentry",
                "setValue dateentry[1].level = 1",
                "setValue dateentry[1].ssc = 100",
                "setValue dateentry[1].date = 2099-01-06",
                "setValue dateentry[1].datetype = 3",
                "newEntryRow timeentry",
                "setValue timeentry[1].timetype = 1",
                "setValue timeentry[1].begintimeam = 09:00",
                "setValue timeentry[1].endtimeam = 12:00",
                "setValue timeentry[1].begintimepm = 13:30",
                "setValue timeentry[1].endtimepm = 18:00",
                "newEntryRow dateentry",
                "setValue dateentry[2].level = 1",
                "setValue dateentry[2].ssc = 100",
                "setValue dateentry[2].date = 2099-01-07",
                "setValue dateentry[2].datetype = 1",
                "newEntryRow timeentry",
                "setValue timeentry[2].timetype = 1",
                "setValue timeentry[2].begintimeam = 09:00",
                "setValue timeentry[2].endtimeam = 12:00",
                "setValue timeentry[2].begintimepm = 13:30",
                "setValue timeentry[2].endtimepm = 18:00",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000001: {\"endDate\":4071427200000,\"sscId\":\"100\",\"startDate\":4071254400000,\"type\":\"ssc\",\"userGroupId\":\"10\",\"userIds\":[7]}",
                "saved ssc_workcalendar_init 1000002"
), lines.stream().filter(l -> !l.startsWith("comboItems ")).collect(Collectors.toList()));
        // In the queue message, startDate 4071254400000 and endDate 4071427200000 are epoch
        // milliseconds for 2099-01-05 and 2099-01-07 at midnight UTC. They differ by 172800000,
        // which is two days, matching the period. The saved init row must name centre 100.
        assertEquals("100", Store.rows("ssc_workcalendar_init").get(0).getString("initssc"));
    }

    @Test
    void theStoredDaysOfThePeriodGoOnlyOnceTheSaveSucceedsAndARetryWritesEachDayOnce() throws Exception {
        JSONObject scenario = Host.readFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-entity-1-day.json");
        // Gives the scenario a stored setting 5 for centre 620 holding one day, 2099-03-04. The
        // events then set iswedrest, save, report that save as failed with false, and save again.
        scenario.getJSONObject("data").put("ssc_workcalendarsetting", JSON.parseArray("[{\"id\": 5, \"ssccenter\": 620, \"dateentry\":"
            + " [{\"id\": 51, \"level\": \"1\", \"ssc\": 620, \"date\": \"2099-03-04\", \"timeentry\": [{\"id\": 511}]}]}]"));
        scenario.put("events", JSON.parseArray("[[\"propertyChanged\", \"iswedrest\", true], [\"beforeDoOperation\", \"save\"], [\"afterDoOperation\", \"save\", false],"
            + " [\"beforeDoOperation\", \"save\"]]"));
        List<String> lines = Host.run(scenario);
        // Both save attempts write the same date, so it appears twice in the trace. The stored
        // setting still holds its single day row because no save has yet succeeded.
        assertEquals(List.of("setValue dateentry[0].date = 2099-03-04", "setValue dateentry[0].date = 2099-03-04"),
                lines.stream().filter(l -> l.startsWith("setValue dateentry[")).filter(l -> l.contains(".date ")).collect(Collectors.toList()));
        assertEquals(1, Store.byId("ssc_workcalendarsetting", 5L).getDynamicObjectCollection("dateentry").size());

        // Appending an afterDoOperation for save without the false flag completes the retry. After
        // that, the stored setting's day rows are expected to be gone.
        scenario.getJSONArray("events").add(JSON.parseArray("[\"afterDoOperation\", \"save\"]"));
        Host.run(scenario);
        assertEquals(0, Store.byId("ssc_workcalendarsetting", 5L).getDynamicObjectCollection("dateentry").size());
    }

    @Test
    void periodOfOneDayWritesThatDay() throws Exception {
        // Run as given, the one-day scenario writes exactly one date, 2099-03-04, in row 0.
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-entity-1-day.json");
        assertEquals(List.of("setValue dateentry[0].date = 2099-03-04"),
                lines.stream().filter(l -> l.startsWith("setValue dateentry[0].date ")).collect(Collectors.toList()));
    }
}
