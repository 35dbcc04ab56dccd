/*
 * Runs the report list scenario as stored, then a variant with reportType myReport, no coding rule
 * and three events, comparing ordered log lines. The events logged after the cancelled open still
 * run.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Achievement reports list: licence refused on open; rows of the report type with their next auditor; new reports need a numbering rule. */
class AchieveEvaluteListTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/achieve-evalute-list.json";

    @Test
    void achieveReportsListFiltersByTypeShowsAuditorsAndOpensThePeriodChoice() throws Exception {
        // The filter keeps dimension 2 rows 301 and 303. The list data gives 301 its next auditor
        // and leaves the others empty, and sscid shows as a text value. Choosing a period passes
        // sscid 100 and report type 2.
        assertEquals(List.of("licence check group 501 user 1001: refused", "cancelled: open no licence of group 501 for user 1001",
                "list filter [assessdimension = 2]: rows [301, 303]",
                "list data [{applicant=1001, assessdimension=2, billno=PR-001, id=301, nextauditor=Wang Fang, sscid=sscid 100}, "
                        + "{applicant=1001, assessdimension=4, billno=PR-002, id=302, nextauditor=, sscid=sscid 100}, "
                        + "{applicant=1002, assessdimension=2, billno=PR-003, id=303, nextauditor=, sscid=sscid 100}]",
                "showForm ssc_chooseplanperiod {\"sscid\":\"100\",\"reportTypeKey\":\"2\"} callback ssc_chooseplanperiod",
                "invokeOperation refresh", "workflow viewFlowchart page-ssc_achieveevalute 301"),
            Host.runFile(FILE));

        JSONObject mine = Host.readFile(FILE);
        // Without bos_coderule, the submit click ends in an error about the numbering rule and is
        // cancelled.
        mine.getJSONObject("data").remove("bos_coderule");
        // myReport hides the add, audit, unaudit, delete and recscore buttons and filters on
        // applicant 1001, giving rows 301 and 302.
        mine.getJSONObject("params").put("reportType", "myReport");
        mine.put("events", JSON.parseArray("[[\"afterBindData\"], [\"setFilter\"], [\"itemClick\", \"tblsubmit\", \"_toolbar_\"]]"));
        assertEquals(List.of("visible false: tbladdnew,tblaudit,tblunaud,tbldel", "visible false: tblrecscore",
                "list filter [applicant = 1001]: rows [301, 302]", "error notification: 未配置或已禁用绩效报告编码规则，请启用编码规则后重试。",
                "cancelled: itemClick _toolbar_"), Host.run(mine));
    }
}
