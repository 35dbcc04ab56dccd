/*
 * Runs the app-home scenario, then a chain of edits on one object: the second permission's entity
 * is changed, that permission is removed, a superuser row is added, and finally all permissions
 * are cleared with only preOpenForm as the event. Each step builds on the previous change.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** App home: opens only with a permitted centre, then shows once the index page of the user's role. */
class WidgetIndexFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/widget-index.json";

    @Test
    void salesmanGetsTheSalesIndexOnce() throws Exception {
        assertEquals(List.of("showForm task_salesindex {}"), Host.runFile(FILE));
    }

    @Test
    void indexFollowsTheRoleAndTheHomeNeedsACentre() throws Exception {
        JSONObject s = Host.readFile(FILE);
        JSONArray perms = s.getJSONObject("data").getJSONArray("perm_userperm");
        // Pointing the second permission at task_businessmanageindex makes that the index shown.
        perms.getJSONObject(1).put("entity", "task_businessmanageindex");
        assertEquals(List.of("showForm task_businessmanageindex {}"), Host.run(s));
        // With that permission gone, the home opens the no-centre error page.
        perms.remove(1);
        assertEquals(List.of("showForm task_nossc_errorpage {}"), Host.run(s));
        // A superuser row for user 1001 brings back the business-manage index even without the
        // permission.
        s.getJSONObject("data").put("perm_superuser", JSONArray.parseArray("[{\"id\": 1, \"user\": 1001}]"));
        assertEquals(List.of("showForm task_businessmanageindex {}"), Host.run(s));
        s.getJSONObject("data").remove("perm_superuser");
        // With no permissions and no superuser, preOpenForm cancels the open with a no-menu-right
        // message.
        perms.clear();
        s.put("events", List.of(List.of("preOpenForm")));
        assertEquals(List.of("cancelled: open 无当前菜单权限。"), Host.run(s));
    }
}
