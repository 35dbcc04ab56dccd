/*
 * Replays the break-rule form. It loads the task's recorded break and sub-score rules and filters
 * the sub-score picker by the ids the credit service returns. Saving replaces the old records with
 * new ones. From the administrator's view, both panels are disabled after binding.
 */
package kd.ssc.task.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The quality check's break-rule panel: the task's recorded rules shown, the rule picker filtered, save and submit. */
class BreakRuleFormTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/backup/break-rule-form.json";

    /**
     * The rule ids are set in the order the records hold them. Saving deletes records 1 and 2
     * before saving the new pair, which the run then deletes again.
     */
    @Test
    void showsTheTasksRulesAndSavesTheChosenOnes() throws Exception {
        // the credit service of another application answers nothing: the picker lists no rule
        assertEquals(List.of("setValue selectbreakrule = [21,22]", "setValue selectsubscorerule = [32,31]",
                "enable true: selectbreakrule",
                "invoke fi.fircm.ICreditService.getSubScoreRuleIdsByBillNumAndType [\"er_dailyreimbursebill\",\"1\"]",
                "f7 selectsubscorerule null {} filters [id in []]",
                "deleted task_crebreakrulerecord 1", "deleted task_crebreakrulerecord 2",
                "saved task_crebreakrulerecord 1000001", "saved task_crebreakrulerecord 1000002",
                "deleted task_crebreakrulerecord 1000001", "deleted task_crebreakrulerecord 1000002"), Host.runFile(FILE));
    }

    @Test
    void theAdministratorsViewLocksBothPanels() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Only the from parameter and the event list change, so the administrator check alone
        // produces the two disable lines.
        s.getJSONObject("params").put("from", "admin");
        s.put("events", JSONArray.parseArray("[[\"afterBindData\"]]"));
        assertEquals(List.of("enable false: checkpointpanelap", "enable false: selectbreakrule"), Host.run(s));
    }
}
