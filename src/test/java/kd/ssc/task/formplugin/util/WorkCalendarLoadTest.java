package kd.ssc.task.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The work calendar's loading service: a year's centre or group days, one day's working time, the group's users. */
class WorkCalendarLoadTest {

    /**
     * assertEquals on a List checks order as well as content. The users come out Li (8) before
     * Zhang (7), so not by uid, and an empty phone stays empty rather than masked.
     */
    @Test
    void loadsDaysAndUsersAndRefusesABadYear() throws Exception {
        // centre days 14th and 16th, the group's 14th; a bad year gives null; the 15th has no day;
        // the disabled user is left out of the list (the id query still holds it), phones masked
        assertEquals(List.of("return loadWorkCalendar: [ssc_workcalendarsetting 1, ssc_workcalendarsetting 1]",
                "return loadWorkCalendar: [ssc_workcalendarsetting 1]",
                "return loadWorkCalendar: null",
                "return getCalendarTimeOfWorkTime: [ssc_workcalendarsetting 1, ssc_workcalendarsetting 1]",
                "return getUserListByGroupId: [{\"phone\":\"\",\"timeZoneNumber\":\"UTC+8\",\"uid\":8,\"userName\":\"Li\",\"workStatus\":false},"
                        + "{\"phone\":\"138****78\",\"timeZoneNumber\":\"UTC+8\",\"uid\":7,\"userName\":\"Zhang\",\"workStatus\":false}]",
                "return getUserIdList: [7,8,9]",
                "return validateDateCalendar: [1797292800000]",
                "return getGroup: [\"10\"]"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/util/work-calendar-load.json"));
    }
}
