/*
 * Runs the member leave-and-overtime setting scenario and checks its whole output in order: the
 * member list with user 7 chosen, the failed permission check that disables syncothergroup, the
 * refused reversed leave with its cancelled confirm, the cleared leave time lists, then the save,
 * the publish for user 7 in group 10, the success message and the return to the calendar page
 * before closing.
 */
package kd.ssc.task.formplugin.workcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** A group member's leave and overtime setting: members listed, a reversed leave refused, the overtime saved. */
class WorkCalendarUserSettingTest {

    @Test
    void reversedLeaveIsRefusedAndOvertimeIsSaved() throws Exception {
        // The whole list is compared, so any extra, missing or reordered line fails the test.
        assertEquals(List.of("comboItems user: [8=Li, 7=Zhang]", "setValue user = 7",
                "checkPermission ssc_workcalendar_employee 3GPF/1EZ0C/M: false", "enable false: syncothergroup",
                "notification: 开始时间不应大于结束时间。", "cancelled: operation confirm",
                "comboItems offendtime: []", "setValue offendtime = ", "comboItems offendtime: []",
                "comboItems offstarttime: []", "setValue offstarttime = ", "comboItems offstarttime: []",
                "saved ssc_workcalendarsetting 1",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000004: {\"endDate\":1956873600000,\"sscId\":\"100\","
                        + "\"startDate\":1956873600000,\"type\":\"user\",\"userGroupId\":\"10\",\"userIds\":[7]}",
                "success notification: 保存成功。", "setReturnData refreshData", "sendFormAction page-ssc_workcalendar_employee", "close"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/workcalendar/work-calendar-user-setting.json"));
    }
}
