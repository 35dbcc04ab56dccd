/*
 * Runs three small forms from scenario files: the feedback confirmation, the test tool for
 * evaluation links and the dimension editor. Each test then edits the scenario JSON to reach the
 * other branch.
 */
package kd.ssc.task.satisfactionevaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;

class EvaluateFormsFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/satisfactionevaluation/";

    /**
     * Reads the named scenario so a test can change a field before Host.run.
     */
    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void feedbackIsStoredAndAnEmptyFeedbackIsRefused() throws Exception {
        assertEquals(List.of("setValue billno = BX-0001", "returnDataToParent ok", "close"),
            Host.runFile(DIR + "evaluate-feedback-confirm.json"));
        // Exactly one detail row gets feedback, stored with the feedback user 1001.
        try (DataSet rows = DB.queryDataSet("t", DBRoute.of("ssc"),
            "select fid, ffeedback, feedbackuserid from t_tk_evaluatedetail where ffeedback is not null")) {
            assertEquals("[3000000000001, Called back, the user is satisfied now., 1001]", rows.next().toString());
            assertEquals(false, rows.hasNext());
        }

        JSONObject empty = scenario("evaluate-feedback-confirm");
        // With options emptied, the form stops after showing the bill number: no
        // returnDataToParent and no close.
        empty.getJSONObject("model").put("options", "");
        assertEquals(List.of("setValue billno = BX-0001", "notification: 请填写“回访反馈”。"), Host.run(empty));
    }

    @Test
    void testToolAsksTheServiceForTheUrlAndAnEmptyPermissionFieldMeansTheCreator() throws Exception {
        String url = "http://localhost/ierp/index.html?formId=som_billevaluate&billId=1001&entityNumber=er_dailyreimbursebill";
        // The link is the service's URL with the permission field key appended.
        assertEquals(List.of("invoke ssc.task.EvaluateService.getEvaluateUrl [1001,\"er_dailyreimbursebill\",\"applier\"]",
            "setValue link = " + url + "&permFieldKey=applier"), Host.runFile(DIR + "evaluate-test-tool.json"));

        JSONObject noField = scenario("evaluate-test-tool");
        // Without permfieldkey, the service gets an empty string and the link falls back to
        // creator.
        noField.getJSONObject("model").remove("permfieldkey");
        assertEquals(List.of("invoke ssc.task.EvaluateService.getEvaluateUrl [1001,\"er_dailyreimbursebill\",\"\"]",
            "setValue link = " + url + "&permFieldKey=creator"), Host.run(noField));
    }

    @Test
    void presetDimensionIsLockedAndAnOwnOneIsOpen() throws Exception {
        assertEquals(List.of("enable false: flexpanelap"), Host.runFile(DIR + "evaluative-dimension.json"));

        JSONObject own = scenario("evaluative-dimension");
        // A dimension that is not preset leaves the panel enabled.
        own.getJSONObject("model").put("ispreset", false);
        assertEquals(List.of("enable true: flexpanelap"), Host.run(own));
    }
}
