/*
 * Checks the reduction report form. Without the export right for centre 100, exportexcel is
 * cancelled. A row's bill number opens the approve form of its task, and with no row chosen a
 * notice asks for one. Variants of the same scenario add an export permission, which lets the
 * export pass, and remove every permission row, which stops the form from opening. A second
 * scenario checks the export right after the filter switches centre.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Reduction report: opens only with a centre to view, exports only with the export right, a bill number opens its task. */
class RptReductionAccountTest {
    /**
     * All three runs of the first test read this scenario.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/rpt/rpt-reduction-account.json";

    @Test
    void rptReductionGuardsExportAndOpensTheTaskOfARow() throws Exception {
        // The check returns 0, so an error is shown and the operation is cancelled.
        assertEquals(List.of("checkPermission task_reductionaccount 4730fc9f000004ae org 100: 0",
                "error notification: 您没有“核减金额统计表”的“导出”的权限。", "cancelled: operation exportexcel",
                "showForm task_approve {\"taskid\":501,\"tasktypeid\":5,\"billtypeid\":31,\"billid\":\"B1\",\"state\":\"2\","
                        + "\"billnumber\":\"er_dailyloanbill\",\"bindform\":\"er_dailyloanbill_approve\",\"operationnumber\":\"audit\","
                        + "\"pooltype-mytask\":\"2\",\"pooltype\":\"2\",\"sourcetaskid\":0,\"isembed\":false,\"sscid\":\"100\","
                        + "\"sourcebillnumber\":\"LN-001\"}",
                "notification: 请选择要查看的数据。"),
            Host.runFile(FILE));

        JSONObject exporter = Host.readFile(FILE);
        // Grants user 1001 this permission item for org 100.
        exporter.getJSONObject("data").getJSONArray("perm_userperm").add(JSON.parseObject(
            "{\"id\": 2, \"user\": 1001, \"entity\": \"task_reductionaccount\", \"permitem\": \"4730fc9f000004ae\", \"org\": 100}"));
        // The filter starts with centre 100 before the export, so the check targets that centre.
        exporter.put("events", JSON.parseArray("[[\"filterContainerInit\", {\"sharecenter\": [\"100\"]}], [\"beforeDoOperation\", \"exportexcel\"]]"));
        // The check now returns 1, and no error or cancel follows.
        assertEquals(List.of("checkPermission task_reductionaccount 4730fc9f000004ae org 100: 1"), Host.run(exporter));

        JSONObject noRight = Host.readFile(FILE);
        // With no permission rows at all, opening is refused.
        noRight.getJSONObject("data").remove("perm_userperm");
        noRight.put("events", JSON.parseArray("[[\"preOpenForm\"]]"));
        assertEquals(List.of("cancelled: open 无当前菜单权限。"), Host.run(noRight));
    }

    @Test
    void switchingTheCentreInTheFilterChecksTheExportRightOfTheNewCentre() throws Exception {
        // Only the check for the newly chosen centre 301 is logged.
        assertEquals(List.of("checkPermission task_reductionaccount 4730fc9f000004ae org 301: 1"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/rpt/rpt-reduction-account-switch.json"));
    }
}
