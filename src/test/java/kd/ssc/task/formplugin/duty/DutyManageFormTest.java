/*
 * Replays the duty-management edit and tree scenarios. The edit form loads delegating orgs with
 * their state and fills the scope and business-type lists. It asks twice before a scope change and
 * drops one row. It then adds an org picked from a list that excludes the one already present.
 * Permission variants then stop opening for another org and without an sscId. The tree form opens
 * the permitted centre's editor and saves it. Moving to another node closes the previous page, and
 * a search with no match is reported.
 */
package kd.ssc.task.formplugin.duty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Duty management: only a permitted centre opens; delegating orgs load with their state, leave the duty scope on confirm, and are added from the org list. */
class DutyManageFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/duty/";

    @Test
    void dutyManageEditKeepsDelegatingOrgsInsideTheDutyScope() throws Exception {
        // Logged twice in the edit scenario before row 1 is deleted.
        String confirm = "confirm dutyScopeChange: 改变职责管理范围后，非职责管理范围内的委托关系将被清除，确认要切换吗？";
        assertEquals(List.of("setValue parentorg = 1", "newEntryRow entryentity {\"delegateorg\":201,\"orgstate\":\"1\"}",
                "newEntryRow entryentity {\"delegateorg\":202,\"orgstate\":\"0\"}", "comboItems sscdutyscope: [09=采购, 10=财务]",
                "comboItems sscbusinesstype: [1=财务共享, 2=人力共享]", confirm, confirm, "deleteEntryRows entryentity [1]",
                "showForm bos_listf7 {\"orgFuncId\":\"09\"} callback addOrgRelation list bos_org filters [enable = true, id not in [201]]",
                "newEntryRow entryentity {\"delegateorg\":\"203\"}"),
            Host.runFile(DIR + "duty-manage-edit.json"));

        JSONObject other = Host.readFile(DIR + "duty-manage-edit.json");
        // With the user's permission row moved to org 300, opening is refused with the
        // configuration-permission message.
        other.getJSONObject("data").getJSONArray("perm_userperm").getJSONObject(0).put("org", 300);
        // Only preOpenForm is replayed, so just the open checks run.
        other.put("events", JSON.parseArray("[[\"preOpenForm\"]]"));
        assertEquals(List.of("cancelled: open 无该组织的“共享职责管理”配置权限，请联系管理员。"), Host.run(other));
        // Without sscId, opening is still cancelled, but the message is null.
        other.getJSONObject("params").remove("sscId");
        assertEquals(List.of("cancelled: open null"), Host.run(other));
    }

    @Test
    void dutyManageTreeOpensThePermittedCentreSavesItAndSearches() throws Exception {
        // After the save, sscbusinesstype is disabled; clicking node 101 closes the page opened
        // for 100 before opening the editor for 101.
        assertEquals(List.of("checkPermission ssc_dutymanageview 0=KX5+QVF5+R: true", "tree treeviewap addNode 1 (3 nodes)",
                "tree treeviewap focusNode 100", "tree treeviewap treeNodeClick 100",
                "showForm ssc_dutymanage {\"sscId\":100,\"canEdit\":\"true\",\"parentId\":\"1\"}", "invokeOperation refresh",
                "executeOperate save ssc_dutymanage [900] {}", "saved ssc_dutymanage 900", "success notification: 保存成功。",
                "enable false: sscbusinesstype", "sendFormAction page-ssc_dutymanage", "tree treeviewap focusNode 101",
                "tree treeviewap treeNodeClick 101", "client action page-ssc_dutymanageview closeWindow {\"pageId\":\"page-ssc_dutymanage\"}",
                "showForm ssc_dutymanage {\"sscId\":101,\"canEdit\":\"true\",\"parentId\":\"1\"}",
                "tree treeviewap search found nothing: Audit"),
            Host.runFile(DIR + "duty-manage-tree.json"));
    }
}
