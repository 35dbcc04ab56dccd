/*
 * Runs the user-group save plug-in and checks both its output lines and the rule query rows it
 * rebuilds. The first test saves the scenario's entities. The second saves every stored group
 * instead, showing that each group rewrites only its own rows of a shared distribution rule.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** Saving a user group rebuilds the rule queries of the distribution rules using it and asks the work calendar to follow its members. */
class UserGroupSavePluginTest {

    @Test
    void savedGroupsRefreshTheirRulesAndCalendars() throws Exception {
        // Group 2 fails validation; group 1 is saved with one query row per member, and one
        // calendar message carries its members 7 and 8.
        assertEquals(List.of("validation error 2: 此名称已经存在。", "validation error 2: 用户：张三，已重复，重复数量：1",
                "saved task_usergroup 1", "saved task_disrule_query 1000001", "saved task_disrule_query 1000002",
                "publish ssc/kd.ssc.task.ssc_workcalendar_queue 1000003: "
                        + "{\"sscId\":\"100\",\"type\":\"usergroup\",\"userGroupId\":\"1\",\"userIds\":[7,8]}",
                "result save: success false"), Host.runFile("src/test/resources/scenarios/kd/ssc/task/opplugin/user-group-save-plugin.json"));
        // Sorts the user ids so that the check does not depend on write order.
        assertEquals(List.of(7L, 8L), Store.rows("task_disrule_query").stream().map(r -> r.getLong("userfield"))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void twoSavedGroupsEachRefreshTheirRowsOfARule() throws Exception {
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/opplugin/user-group-save-plugin.json");
        // Replaces the entities with every group in the data section, so both groups of the rule
        // are saved in one run.
        s.put("entities", s.getJSONObject("data").getJSONArray("task_usergroup"));
        // Only the store is checked afterwards, not the output lines.
        Host.run(s);
        // Each row pairs a group with a member: group 1 keeps member 7 and group 5 keeps member 8.
        assertEquals(List.of("1 7", "5 8"), Store.rows("task_disrule_query").stream()
                .map(r -> r.getLong("usergroup") + " " + r.getLong("userfield")).sorted().collect(Collectors.toList()));
    }
}
