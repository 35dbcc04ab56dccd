/*
 * Runs the org-range form opened from a distribution rule. It checks that the edited row's remark,
 * group and orgs are loaded, and that a new pick replaces the org entry. It also checks that OK
 * returns the orgs together with the row index and group. A variant without params or orgs shows
 * both refusals.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Org range of a distribution rule: edited row loaded, orgs picked among the centre's, the range returned to the rule. */
class DisRuleOrgUserFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/dis-rule-org-user.json";

    @Test
    void pickedOrgsReplaceTheRangeAndGoBackWithTheGroup() throws Exception {
        // Picking 203 from the centre's three orgs replaces 201 and 202, so only 203 is returned.
        // The form closes after returning the data.
        assertEquals(List.of("setValue useorg = 100", "setValue remark1 = East", "setValue usergroup = 21",
                "deleteEntryData entryentity", "newEntryRow entryentity {\"orgname\":201}", "newEntryRow entryentity {\"orgname\":202}",
                "showForm bos_listf7 {} callback orgrangeSelected list bos_org filters [id in [201, 202, 203]]",
                "deleteEntryData entryentity", "newEntryRow entryentity {\"orgname\":203}",
                "f7 usergroup task_usergroup {} filters [enable = 1]",
                "returnDataToParent {\"orglist\":[203],\"remark\":\"East\",\"rowindex\":\"0\",\"usergroupid\":\"21\"}", "close"),
                Host.runFile(FILE));
    }

    @Test
    void nothingIsReturnedWithoutACentreOrAnOrg() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.remove("params");
        // The model has a group but no orgs, and with params removed there is no centre. Both
        // notices appear and nothing is returned.
        s.put("model", JSONObject.parseObject("{\"remark1\": \"\", \"usergroup\": 21}"));
        s.put("events", List.of(List.of("afterCreateNewData"), List.of("itemClick", "btnok", "toolbarap")));
        assertEquals(List.of("notification: 请选择共享中心。", "notification: 组织范围不允许为空。"), Host.run(s));
    }
}
