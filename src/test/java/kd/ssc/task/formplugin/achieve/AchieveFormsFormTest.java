/*
 * Checks two achievement forms through scenarios: the property tree and the extra-points form.
 * Each is run as stored, then with a replaced event list, and compared on its ordered log.
 * scenario reads a file by base name so a test can change it before Host.run.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

class AchieveFormsFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/";

    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void propertyTreeOffersTheFieldsSearchesAndReturnsTheChosenOne() throws Exception {
        // The root gets five nodes and btnok starts disabled. Finding the traveler field expands
        // and shows its entry, and focusing the field enables btnok. Its name and number are
        // returned before the form closes.
        assertEquals(List.of("tree treeviewap addNode root (5 nodes)", "enable false: btnok",
            "tree treeviewap expand expenseentryentity", "tree treeviewap showNode expenseentryentity",
            "tree treeviewap focusNode expenseentryentity.traveler", "enable true: btnok",
            "returnDataToParent {\"name\":\"Traveler\",\"number\":\"expenseentryentity.traveler\"}", "close"),
            Host.runFile(DIR + "achieve-prop-tree.json"));

        JSONObject entityNode = scenario("achieve-prop-tree");
        // Clicking the entry node itself logs a second disable, so an entity node cannot be
        // returned.
        entityNode.put("events", JSON.parseArray("[[\"afterBindData\"], [\"treeNodeClick\", \"expenseentryentity\"]]"));
        assertEquals(List.of("tree treeviewap addNode root (5 nodes)", "enable false: btnok", "enable false: btnok"),
            Host.run(entityNode));
    }

    @Test
    void extraPointsFollowTheTargetCheckTheScoreAndPickUserAndDepartment() throws Exception {
        // A score above the target's maximum gives an error. Choosing user 7 fills dept 202, and
        // the dept F7 is limited to 201 and 202.
        assertEquals(List.of("checkPermission ssc_extrapoints 0AQ3YJ2LET+U org 100: 1", "setValue project = 41",
            "error notification: “加减分值”应小于“指标分值最大值”。",
            "f7 userid bos_user {\"ismergerows\":false,\"isIncludeAllSub\":true} filters [] callback afterSelectUser",
            "setValue userid = 7", "setValue dept = 202", "f7 dept bos_org {} filters [id in [201, 202]]", "close"),
            Host.runFile(DIR + "extra-points.json"));

        JSONObject noUser = scenario("extra-points");
        // With only beforeF7Select on dept and no user chosen, the pick is refused and cancelled.
        noUser.put("events", JSON.parseArray("[[\"beforeF7Select\", \"dept\"]]"));
        assertEquals(List.of("notification: 请先选择“人员”。", "cancelled: beforeF7Select dept"), Host.run(noUser));
    }
}
