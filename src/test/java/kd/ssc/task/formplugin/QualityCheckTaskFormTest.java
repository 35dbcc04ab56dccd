/*
 * Checks the quality-check page against one scenario. The stored run shows the missing-bill error,
 * the flowchart form and bill tracking on the bill page. The second test changes the bill's ERP
 * number and the page cache to reach the other two branches.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Quality-check page: needs its bill; once loaded the flowchart follows the bill's ERP and bill tracking runs on the bill page. */
class QualityCheckTaskFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/quality-check-task.json";

    @Test
    void flowchartOfAnExternalBillAndTrackingOnTheBillPage() throws Exception {
        assertEquals(List.of("error notification: 未查找到相应单据，单据业务无法加载。", "showForm task_viewflowchart {\"billid\":\"901\"}",
                "sendFormAction bill-page", "invokeOperation trackup", "sendFormAction bill-page"), Host.runFile(FILE));
    }

    @Test
    void buttonsWaitForThePageAndOtherBillsShowTheirWorkflow() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Setting the bill's external ERP number to COSMIC turns the flowchart click into a
        // workflow viewFlowchart call instead of opening task_viewflowchart.
        s.getJSONObject("data").getJSONArray("task_taskbill").getJSONObject(0).getJSONObject("externalerp").put("number", "COSMIC");
        s.put("events", List.of(List.of("itemClick", "viewflowchart", "toolbarap")));
        assertEquals(List.of("workflow viewFlowchart page-task_qualitycheck_approve 901"), Host.run(s));
        // With the SSC_FORM_ISLOAD cache entry gone, the same click only gets the not-yet-loaded
        // notice.
        s.getJSONObject("pageCache").remove("SSC_FORM_ISLOAD");
        assertEquals(List.of("notification: 页面未完全加载，请稍后重试。"), Host.run(s));
    }
}
