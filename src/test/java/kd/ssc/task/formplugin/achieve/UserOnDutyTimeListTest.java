package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** On-duty time list: licence refused on open; recount asks for the period; workgroup and group pick lists follow the chosen centre and workgroups. */
class UserOnDutyTimeListTest {

    @Test
    void userOnDutyPickListsFollowTheCentreAndWorkgroup() throws Exception {
        // The refused licence cancels opening. The group column is first filtered by the centre
        // and workgroups 61 and 62, then by the centre alone.
        assertEquals(List.of("licence check group 501 user 1001: refused", "cancelled: open no licence of group 501 for user 1001",
                "showForm ssc_usertimeselect {\"formId\":\"ssc_usertimeselect\"} callback ssc_userondutytime",
                "filter f7 workgroup.name {} filters [createorg = 100]", "filter column workgroup.name filters [createorg.id = 100]",
                "filter column groupid.name filters [createorg.id = 100, id in [61, 62]]", "filter column groupid.name filters [createorg.id = 100]"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/user-on-duty-time-list.json"));
    }
}
