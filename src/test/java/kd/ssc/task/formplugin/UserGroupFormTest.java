/*
 * Runs the user-group scenario as stored, then twice with only a save check. The first check
 * disables member 0, and the second also removes row 1's user. Both checks edit the same object,
 * so the second run carries the first change too. Each run logs orgfield 100 before the save
 * outcome.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** User group: first member leads, member workloads follow ability and the group's counts, robots hide workloads, save checks members. */
class UserGroupFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/user-group.json";

    @Test
    void workloadsFollowAbilityAndTheGroupSaves() throws Exception {
        // Row 1 gets counts 2 and 5, and the current workloads are written as 4.0 and 2.00. Then
        // redistributionnew shows and the workload panel, ability and both count columns are
        // hidden.
        assertEquals(List.of("enable true: number", "setValue entryentity[0].teamleader = true", "enable false: createorg",
                "visible false: redistributionnew", "enable false: orgfield,isrobots,number",
                "setValue entryentity[1].curtasknum_e = 2", "setValue entryentity[1].taskallnum_e = 5",
                "setValue entryentity[0].curtasknum_e = 4.0", "setValue entryentity[1].curtasknum_e = 2.00",
                "visible true: redistributionnew", "visible false: workloadpanel,ability,curtasknum_e,taskallnum_e",
                "setValue orgfield = 100", "enable false: isrobots,number"), Host.runFile(FILE));
    }

    @Test
    void saveNeedsAUserOnEachRowAndOneEnabledMember() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.put("events", List.of(List.of("beforeDoOperation", "save")));
        // Disabling row 0 leaves no enabled member in this scenario, so save is cancelled after
        // the notice.
        s.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).put("usestatus", false);
        assertEquals(List.of("setValue orgfield = 100", "notification: 请至少启用一名用户组成员。", "cancelled: operation save"),
                Host.run(s));
        // Row 0 is still disabled, yet only the missing-user notice appears, so the user check is
        // reported ahead of the enabled-member rule.
        s.getJSONObject("model").getJSONArray("entryentity").getJSONObject(1).remove("userfield");
        assertEquals(List.of("setValue orgfield = 100", "notification: 请按要求填写“用户”。", "cancelled: operation save"),
                Host.run(s));
    }
}
