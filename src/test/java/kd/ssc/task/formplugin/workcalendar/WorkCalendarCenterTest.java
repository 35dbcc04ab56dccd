/*
 * Checks the centre work calendar form by replaying one scenario and comparing every recorded
 * line. Today's date is first replaced with TODAY so that the expected list holds no real date.
 * The run offers the user's centre, draws the year's two calendar days, marks today, then marks
 * the day named by the third event together with its working times. A second run edits that event
 * to name another day and checks only the date label, so the picked day comes from the event's
 * argument.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The centre's work calendar: the user's centres offered, the year's days shown, today and then a picked day marked with its times. */
class WorkCalendarCenterTest {

    @Test
    void showsTheYearAndThePickedDay() throws Exception {
        // LocalDate.toString gives yyyy-MM-dd, the form the datelabel and selecteddate lines use,
        // so each occurrence of the current date becomes TODAY.
        String today = LocalDate.now().toString();
        // Today is marked twice: once after the centre is set, and again after the second org
        // value and calendar redraw. Each mark clears the ten day fields, shows all panels and
        // enables the fields. The picked workday hides the half-day panel and stores times in
        // seconds from midnight: 32400 / 3600 = 9:00, 43200 = 12:00, 48600 = 13:30 and 64800 =
        // 18:00.
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-center.json").stream()
                .map(l -> l.replace(today, "TODAY")).collect(Collectors.toList());
        // today (outside the calendar) is marked first, then the picked 2099-01-05, a workday 09:00-12:00, 13:30-18:00
        assertEquals(List.of(
                "comboItems ssccenter: [100=SSC East]",
                "setValue ssccenter = 100",
                "setValue orgfield = 100",
                "enable true: btn_save,bar_batchset,syncothergroup",
                "visible true: workcalendpanel",
                "calendar workcalendarap 2099: [{\"date\":\"2099-01-05\",\"datetype\":\"1\"},{\"date\":\"2099-01-06\",\"datetype\":\"3\"}]",
                "visible true: workcalendpanel",
                "text datelabel: TODAY",
                "setValue selecteddate = TODAY",
                "visible true: btn_save,syncothergroup",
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
                "visible true: savepanel",
                "visible true: offtime_add,offtime_del,overtime_add,overtime_del",
                "enable true: restdate,holiday,workdate,halfworkdate,am_time,pm_time,morning,afternoon",
                "setValue orgfield = 100",
                "visible true: btn_save,workcalendpanel,syncothergroup",
                "visible true: workcalendpanel",
                "calendar workcalendarap 2099: [{\"date\":\"2099-01-05\",\"datetype\":\"1\"},{\"date\":\"2099-01-06\",\"datetype\":\"3\"}]",
                "visible true: workcalendpanel",
                "text datelabel: TODAY",
                "setValue selecteddate = TODAY",
                "visible true: btn_save,syncothergroup",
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
                "visible true: savepanel",
                "visible true: offtime_add,offtime_del,overtime_add,overtime_del",
                "enable true: restdate,holiday,workdate,halfworkdate,am_time,pm_time,morning,afternoon",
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
                "visible true: workcalendpanel",
                "text datelabel: 2099-01-05",
                "setValue selecteddate = 2099-01-05",
                "visible true: btn_save,syncothergroup",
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
                "setValue morning_starttime = 32400",
                "setValue morning_endtime = 43200",
                "setValue afternoon_starttime = 48600",
                "setValue afternoon_endtime = 64800",
                "visible true: savepanel",
                "visible true: offtime_add,offtime_del,overtime_add,overtime_del",
                "enable true: restdate,holiday,workdate,halfworkdate,am_time,pm_time,morning,afternoon"), lines);
        // the picked day is the scenario's: a click naming another day marks that day
        JSONObject other = Host.readFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-center.json");
        // Event 2 is the day click, and its element 2 holds the date. Setting it to 2099-01-06,
        // the calendar's type-3 day, must move the label to that date.
        other.getJSONArray("events").getJSONArray(2).set(2, "2099-01-06");
        // Keeping only the label lines that name a 2099 date drops today's marks and leaves just
        // the picked day.
        assertEquals(List.of("text datelabel: 2099-01-06"),
                Host.run(other).stream().filter(l -> l.startsWith("text datelabel: 2099")).collect(Collectors.toList()));
    }
}
