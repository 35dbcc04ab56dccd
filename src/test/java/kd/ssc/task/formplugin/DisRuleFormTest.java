/*
 * Runs the distribution-rule form scenario, whose lines trace the editing of bill filters and of
 * each user group's org range. A variant then runs with no centre and no groups. Picked orgs are
 * written both to the group row's orgrange and to the org entry shown for that row. The org entry
 * is cleared and refilled whenever the group row changes.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Distribution rule: bill filters, the org range of each user group picked among the centre's orgs and kept in step. */
class DisRuleFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/dis-rule.json";

    @Test
    void groupsGetTheirOrgRangesAndBillsTheirFilters() throws Exception {
        // Orgs are offered only from the centre's orgs 201 and 202. The org entry is rebuilt
        // before the group row stores the same pair. The org-user form receives row index 0. The
        // data it returns then fills a new row 1 with org 3000000203, group 22 and remark West,
        // and that row is selected. The final deletion from the org entry is cancelled because a
        // range may not be empty. The bill type picker keeps effective 1 or 2 and leaves out ids
        // 41 and 42.
        assertEquals(List.of("enable true: number",
                "selectRows entryentity1 [0]",
                "f7 billtype task_taskbill {} filters [ssccenter = 100 and (effective in [1, 2]) and (id not in [41, 42])]",
                "showForm task_disrulef7 {\"taskBill\":\"er_dailyloanbill\",\"fromWhere\":\"disrule\",\"sscid\":\"100\"} callback filterrule",
                "setValue entryentity[0].filterrule = ",
                "setValue entryentity[0].filterrule = ",
                "setValue entryentity[0].filterrulejson_tag = {\"filterRow\":[],\"forList\":false}",
                "setValue entryentity[0].applycreditleveljoson_tag = {\"filterRow\":[],\"forList\":false}",
                "setValue entryentity[0].filterrulejson_tag = {\"filterRow\":[],\"forList\":false}",
                "setValue entryentity[0].applycreditleveljoson_tag = {\"filterRow\":[],\"forList\":false}",
                "showForm bos_listf7 {} callback orgrangeSelected list bos_org filters [id in [201, 202]]",
                "deleteEntryData entryentity2",
                "newEntryRow entryentity2 {\"orgname\":201}",
                "newEntryRow entryentity2 {\"orgname\":202}",
                "setValue entryentity1[0].orgrange = {201=bos_org 201, 202=bos_org 202}",
                "showForm task_dis_org_user_input {\"sscid\":\"100\",\"dis_editmap\":{\"orgrang\":[\"201\",\"202\"],\"remark\":\"East\",\"rowindex\":\"0\",\"usergroup\":21}} callback dis_user_org_add",
                "newEntryRows entryentity1 1",
                "setValue entryentity1[1].orgrange = {3000000203=bos_org 3000000203}",
                "setValue entryentity1[1].usergroup = 22",
                "setValue entryentity1[1].remark = West",
                "deleteEntryData entryentity2",
                "newEntryRow entryentity2 {\"orgname\":3000000203}",
                "selectRows entryentity1 [1]",
                "notification: 组织范围不允许为空。",
                "cancelled: operation deleteentry2"), Host.runFile(FILE));
    }

    @Test
    void pickersNeedTheCentreAndTheLastGroupTakesItsOrgsAlong() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.getJSONObject("model").remove("ssccenter");
        s.getJSONObject("model").put("entryentity1", new com.alibaba.fastjson.JSONArray());
        // With the centre and the group rows removed, three things happen. The type picker warns
        // but still opens unfiltered. The add icon asks for a group row first. Deleting the group
        // row clears the org entry.
        s.put("events", List.of(List.of("beforeF7Select", "tasktype"), List.of("click", "usergroupaddicon"),
                List.of("afterDeleteRow", "entryentity1", 0)));
        assertEquals(List.of("notification: 请选择共享中心。", "f7 tasktype task_tasktype {} filters []",
                "notification: 请先点击用户组与组织配置的增加按钮，新增用户组织范围分录。", "deleteEntryData entryentity2"), Host.run(s));
    }
}
