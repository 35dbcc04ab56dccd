/*
 * Builds expected logs from shared fragments and compares them with runs of the target and scheme
 * scenarios. LIMITS_OFF and UNIT_OFF hold the lines logged when score limits or the unit are
 * switched off, so each expected list is plain lines and these fragments joined in run order.
 * Variants read the same file, change model, data or events, and run again.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Achievement target and scheme editors: scoring method, unit and limits follow the target type; scheme weights, assessed objects and reports guard save, submit and unaudit. */
class AchieveTargetFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/";
    /**
     * Switching off both limits logs six lines: each limit is cleared, then both are disabled,
     * then both are made optional.
     */
    private static final List<String> LIMITS_OFF = List.of("setValue maxscore = null", "setValue minscore = null", "enable false: maxscore",
        "enable false: minscore", "mustInput false: maxscore", "mustInput false: minscore");
    /**
     * Switching off the unit logs three lines: cleared, disabled, then optional.
     */
    private static final List<String> UNIT_OFF = List.of("setValue unitid = null", "enable false: unitid", "mustInput false: unitid");

    @Test
    void targetFollowsItsTypeAndScoringAndTakesARule() throws Exception {
        // The target opens with the unit on and required and both limits off.
        List<String> expected = new ArrayList<>(List.of("enable true: unitid", "mustInput true: unitid"));
        expected.addAll(LIMITS_OFF);
        // The scoring combo is first filled with 2 hidden, then refilled with both items shown,
        // and 2 is chosen.
        expected.addAll(List.of("mustInput true: ruleexpression", "mustInput true: scoringmethod",
            "comboItems scoringmethod: [1=比例得分, 2=直接得分 (hidden)]", "mustInput true: scoringmethod", "enable true: scoringmethod",
            "comboItems scoringmethod: [1=比例得分, 2=直接得分]", "setValue scoringmethod = 2"));
        // UNIT_OFF appears twice, around ruleexpression becoming optional. Both copies must stay
        // for the list to match.
        expected.addAll(UNIT_OFF);
        expected.add("mustInput false: ruleexpression");
        expected.addAll(UNIT_OFF);
        // The unit turns back on and the max score is set to 100. The formula picker clears
        // ruleexpjson_tag first, then its callback fills both the tag and the expression. The
        // trial click is refused because the target is unsaved, and minscore is cleared last.
        expected.addAll(List.of("enable true: unitid", "mustInput true: unitid", "setValue maxscore = 100", "enable true: maxscore",
            "mustInput true: maxscore", "setValue ruleexpjson_tag = null", "showForm ssc_calculateformula {\"sscid\":\"100\"} callback ruleexpression",
            "setValue ruleexpjson_tag = {\"expression\":\"bills / heads\",\"exprTran\":\"Bills / Heads\"}",
            "setValue ruleexpression = Bills / Heads", "notification: 请先保存指标后再进行试算。", "cancelled: itemClick tbmain",
            "setValue minscore = null"));
        assertEquals(expected, Host.runFile(DIR + "achieve-target.json"));

        JSONObject trial = Host.readFile(DIR + "achieve-target.json");
        // Run alone, the trial click opens ssc_achieve_trial with base data, main org 100 and
        // indicator 10 instead of the save-first notice.
        trial.put("events", JSON.parseArray("[[\"itemClick\", \"btn_trial\", \"tbmain\"]]"));
        assertEquals(List.of("showForm ssc_achieve_trial {\"baseData_item\":\"bos_user,bos_org,\",\"mainOrg\":\"100\",\"indicator\":\"10\"}"),
            Host.run(trial));

        JSONObject preset = Host.readFile(DIR + "achieve-target.json");
        // A preset target with a fixed number loads the standard-workload expression. It then
        // locks name, type, unit, rule, scoring and assessed object.
        preset.getJSONObject("model").fluentPut("ispreset", true).put("number", "JXZB-2AB591CA");
        preset.put("events", JSON.parseArray("[[\"afterLoadData\"], [\"afterBindData\"]]"));
        expected = new ArrayList<>(List.of("setValue ruleexpression = 任务标准工作量", "enable true: unitid", "mustInput true: unitid"));
        expected.addAll(LIMITS_OFF);
        expected.add("enable false: name,targettype,unitid,ruleexpression,scoringmethod,assessobject");
        assertEquals(expected, Host.run(preset));
    }

    @Test
    void schemeStylesItsTargetsAndChecksWeightsBeforeSubmit() throws Exception {
        // Row 0, classified 82, has its standard locked and unit kept editable. Row 1, classified
        // 81, gets target 100, has standard and target locked, and its unit cleared and locked.
        List<String> styled = List.of("setValue entryentity_po[0].potargetclassify = 82", "enable false row 0: postandard",
            "enable true row 0: pounitid", "setValue entryentity_po[1].potargetclassify = 81", "setValue entryentity_po[1].potarget = 100",
            "enable false row 1: postandard,potarget", "setValue entryentity_po[1].pounitid = null", "enable false row 1: pounitid");
        List<String> expected = new ArrayList<>(List.of("checkPermission ssc_achievescheme 0AQ3YJ2LET+U org 100: 1"));
        expected.addAll(styled);
        // The target F7 excludes ids 10 and 11 and limits types and assessed object. Weights not
        // summing to 100% cancel save. After row 0 moves down, the styling is applied again with
        // the two rows swapped.
        expected.addAll(List.of("f7 poachieveid ssc_achievetarget {} filters [id not in [10, 11], targettype in [0, 1], assessobject ftlike 2]",
            "error notification: 绩效参数中所有指标权重之和应为100%。", "cancelled: operation save", "setValue assessname = Li Lei;",
            "moveEntryRowDown entryentity_po 0", "visible false: bar_save", "enable false: bar_submit", "visible false: advcontoolbarap",
            "setValue entryentity_po[0].potarget = 100", "enable false row 0: postandard,potarget", "setValue entryentity_po[0].pounitid = null",
            "enable false row 0: pounitid", "enable false row 1: postandard", "enable true row 1: pounitid"));
        assertEquals(expected, Host.runFile(DIR + "achieve-scheme.json"));

        JSONObject reported = Host.readFile(DIR + "achieve-scheme.json");
        // A report row with assessplanid 50 is enough to refuse unaudit with an error.
        reported.getJSONObject("data").put("ssc_achieveevalute", JSON.parseArray("[{\"id\": 301, \"assessplanid\": 50}]"));
        reported.put("events", JSON.parseArray("[[\"beforeDoOperation\", \"unaudit\"]]"));
        assertEquals(List.of("error notification: 已生成绩效报告的方案不能撤销。", "cancelled: operation unaudit"), Host.run(reported));
    }
}
