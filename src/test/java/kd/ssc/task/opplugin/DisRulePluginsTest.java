/*
 * Runs the save, delete, enable and disable plug-ins of distribution rules and checks which
 * task_predis_result rows remain and which tasks are sent to be pre-distributed again. results
 * lists the ids left in task_predis_result. The delete scenario is reused for enable and disable
 * by changing the plug-in class and operation name, and a third test adds results of another
 * centre and task type to show they are kept.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** Distribution rules: saving, deleting, enabling or disabling one drops the due pre-distribution results of its bills and asks to pre-distribute those tasks again. */
class DisRulePluginsTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/opplugin/";

    private static List<Long> results() {
        return Store.rows("task_predis_result").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void saveFollowsTheOldAndTheNewBillsOfARule() throws Exception {
        assertEquals(List.of("validation error DR01: 编码“DR01”已存在。用户组与组织配置第1行：组织范围不能为空。",
                "saved task_disrule 1", "deleted task_predis_result 71", "deleted task_predis_result 72",
                "invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":100,\"taskIdList\":[5001,5002]}]",
                "result save: success false"), Host.runFile(DIR + "dis-rule-save-plugin.json"));
        // Only 73 is left after 71 and 72 are dropped, and tasks 5001 and 5002 of centre 100 are
        // sent again.
        assertEquals(List.of(73L), results());
        // Saved rule 1 holds bill type 12 in its entry, even though the DR01 entity failed
        // validation.
        assertEquals(12L, Store.byId("task_disrule", 1L).getLong("entryentity.billtype.id"));
    }

    @Test
    void deleteEnableAndDisableDropOnlyResultsThatAreDue() throws Exception {
        // Delete, enable and disable each drop result 71 and resend only task 5001, so the same
        // two lines are expected for all of them.
        String[] lines = {"deleted task_predis_result 71",
                "invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":100,\"taskIdList\":[5001]}]"};
        assertEquals(List.of("deleted task_disrule 1", "deleted task_disrule 2", lines[0], lines[1], "result delete: success true"),
                Host.runFile(DIR + "dis-rule-delete-plugin.json"));
        assertEquals(List.of(72L, 73L), results());
        JSONObject s = Host.readFile(DIR + "dis-rule-delete-plugin.json");
        for (String op : new String[] {"enable", "disable"}) {
            // The plug-in class name is built from the operation: enable gives DisRuleEnablePlugin
            // and disable gives DisRuleDisablePlugin.
            s.put("plugin", "kd.ssc.task.opplugin.DisRule" + Character.toUpperCase(op.charAt(0)) + op.substring(1) + "Plugin");
            s.put("operation", op);
            assertEquals(List.of("saved task_disrule 1", "saved task_disrule 2", lines[0], lines[1], "result " + op + ": success true"),
                    Host.run(s));
            // Rule 2's enable field shows the operation took effect: 1 after enable, 0 after
            // disable.
            assertEquals(op.equals("enable") ? "1" : "0", Store.byId("task_disrule", 2L).getString("enable"));
        }
    }

    @Test
    void deleteKeepsDueResultsOfOtherCentresAndTaskTypes() throws Exception {
        JSONObject s = Host.readFile(DIR + "dis-rule-delete-plugin.json");
        // Row 74 is of centre 200 and row 75 of task type 402; neither is deleted nor resent, so
        // the output matches the plain delete run.
        s.getJSONObject("data").getJSONArray("task_predis_result").addAll(JSON.parseArray(
                "[{\"id\":74,\"sscid\":200,\"tasktypeid\":401,\"taskid\":5004,\"billtype\":11,\"predistime\":\"2026-01-01 08:00:00\"},"
                + "{\"id\":75,\"sscid\":100,\"tasktypeid\":402,\"taskid\":5005,\"billtype\":11,\"predistime\":\"2026-01-01 08:00:00\"}]"));
        assertEquals(List.of("deleted task_disrule 1", "deleted task_disrule 2", "deleted task_predis_result 71",
                "invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":100,\"taskIdList\":[5001]}]", "result delete: success true"), Host.run(s));
        assertEquals(List.of(72L, 73L, 74L, 75L), results());
    }
}
