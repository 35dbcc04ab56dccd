/*
 * Replays the plan-period scenarios through Host and compares each emitted action log with an
 * expected list. Host.runFile replays a scenario file as stored. Host.readFile loads the same JSON
 * so a test can edit its data, model or events before Host.run replays it. The first test shows
 * the quarter fields, overwrites an unsubmitted report, and then refuses generation once that
 * report is submitted. The second test checks that an OK click on the property-tree scenario only
 * closes the form.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Plan period: the scheme's period shows its field; a quarter's report replaces the one not yet submitted, never a submitted one. */
class ChoosePlanPeriodTest {
    /**
     * Both halves of the first test read this file: one replays it as stored, the other edits it
     * first.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/choose-plan-period.json";

    @Test
    void periodOfAQuarterlySchemeReplacesItsReport() throws Exception {
        List<String> hidden = List.of("visible false: assess_halfyear", "visible false: labhalfyear", "visible false: assess_month",
            "visible false: labmonth");
        // A mutable copy, because lists from List.of cannot be appended to.
        List<String> expected = new java.util.ArrayList<>(hidden);
        expected.addAll(List.of("visible false: assess_quarter", "visible false: labquarter"));
        // The four hide lines appear again after the quarter fields are hidden and before they are
        // shown.
        expected.addAll(hidden);
        expected.addAll(List.of("visible true: assess_quarter", "visible true: labquarter",
            "f7 assess_plan ssc_achievescheme {} filters [sscid in 100, assessobject = 4]",
            "confirm coverEvaluate: 绩效方案已生成绩效报告，是否需要覆盖？", "deleted ssc_achieveevalute 301", "saved ssc_achieveevalute 1000001",
            "success notification: 新增成功",
            "log null ssc_achievescheme 生成绩效报告: 绩效考核方案[AS01]，考核区间2026-04-01~2026-06-30生成绩效报告成功", "close"));
        // assertEquals on lists compares element by element, so the order of actions matters.
        assertEquals(expected, Host.runFile(FILE));

        JSONObject submitted = Host.readFile(FILE);
        // Status B on the stored report leads to the submitted-report error instead of the
        // overwrite confirmation.
        submitted.getJSONObject("data").getJSONArray("ssc_achieveevalute").getJSONObject(0).put("status", "B");
        submitted.getJSONObject("model").put("assess_plan", JSON.parseObject("{\"id\": 50}"));
        // Only the OK click is replayed, so just the submit check runs.
        submitted.put("events", JSON.parseArray("[[\"click\", \"btnok\"]]"));
        assertEquals(List.of("error notification: 绩效方案生成的绩效报告已提交审批，无法生成。", "cancelled: click btnok"), Host.run(submitted));
    }

    @Test
    void propertyTreeOkWithNoNodeClosesOnce() throws Exception {
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/achieve-prop-tree.json");
        s.put("events", JSON.parseArray("[[\"click\", \"btnok\"]]"));
        // The log must hold a single close and nothing else.
        assertEquals(List.of("close"), Host.run(s));
    }
}
