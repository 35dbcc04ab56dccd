/*
 * Plays two evaluation scenarios, the sidebar and the bill page, and compares every logged UI
 * action in order. It then checks the bill's status in the fi database and the stored details. The
 * sidebar's expected list is assembled from fixed setup lines, the bound rows, and the rating,
 * save and close steps.
 */
package kd.ssc.task.satisfactionevaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;
import standin.Store;

/** Two bills evaluated: in the sidebar (a dimension left unrated is refused first) and on the bill's evaluation page. */
class EvaluateBillsTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/satisfactionevaluation/";

    /** What afterBindData shows and hides: the rows of bound dimensions and users, never an empty reason. */
    private static List<String> bound(int dimensions, int users) {
        // Produces 60 lines, three per slot: ten dimension slots, then ten user slots. bound(2, 2)
        // shows dimensionflex1-2 and flexuser1-2 and hides the other eight of each. Lists compare
        // by order, so dimensions must come before users.
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            lines.add("visible " + (i <= dimensions) + ": dimensionflex" + i);
            lines.add("visible false: reason" + i);
            lines.add("visible false: text" + i);
        }
        for (int i = 1; i <= 10; i++) {
            lines.add("visible " + (i <= users) + ": flexuser" + i);
            lines.add("visible false: userreason" + i);
            lines.add("visible false: usertext" + i);
        }
        return lines;
    }

    /**
     * Reads one bill's evaluate status from t_dhc_mybilllist on the fi route, or null when the
     * bill has no row.
     */
    private static String billListStatus(long billId) {
        return DB.query(DBRoute.of("fi"), "select fevaluatestatus from t_dhc_mybilllist where fbillid = ?", new Object[] {billId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void sidebarRefusesAnUnratedDimensionThenSavesTheEvaluation() throws Exception {
        List<String> expected = new ArrayList<>(List.of("visible false: btn_close",
                "text billinfo: 您的BX-001日常报销单流程已结束，为了进一步提升服务质量，请为本次服务做出评价。",
                "setValue dimension1 = 2119557781294981120", "setValue dimension11 = 59", "setValue dimension2 = 52",
                "setValue user1 = 7", "setValue user2 = 8"));
        expected.addAll(bound(2, 2));
        // Two stars on dimension 2 reveal its reason list. Submitting then fails because dimension
        // 1 is unrated. Four stars on dimension 1 hide and clear its reason and text, and the save
        // writes three details and deletes both waiting rows.
        expected.addAll(List.of("setValue rateap2value = 2", "visible true: reason2", "comboItems reason2: [31=审核太慢]",
                // the overall dimension has no score yet
                "notification: 提交失败：" + String.format("\u8bf7\u8bc4\u4ef7\u201c%s\u201d\u3002", "整体评价"),
                "setValue rateap1value = 4", "visible false: reason1", "visible false: text1", "setValue reason1 = null",
                "setValue text1 = null", "setValue text2 = null", "visible false: text2",
                "saved som_evaluatedetail 1000001", "saved som_evaluatedetail 1000003", "saved som_evaluatedetail 1000006",
                "deleted som_evaluating_data 1", "deleted som_evaluating_data 2", "returnDataToParent success", "close"));
        assertEquals(expected, Host.runFile(DIR + "evaluate-sidebar.json"));
        // Saving moves the bill's list status to 2.
        assertEquals("2", billListStatus(9001));
        // One detail row for each logged save.
        assertEquals(3, Store.rows("som_evaluatedetail").size());
    }

    @Test
    void billPageOpensTheBillAndSavesTheEvaluationOfItsCreatorOnly() throws Exception {
        // The bill page opens the bill form with the approval record hidden. Five stars on the
        // whole also rate dimension 2 with 5. One waiting row is deleted, and the page refreshes
        // instead of closing.
        assertEquals(List.of("showForm er_dailyreimbursebill {\"isIgnoreLicense\":true,\"ssc_hide_approvalrecord\":true}",
                "approvalRecord approvalrecordap parameters {isPC=true}", "approvalRecord approvalrecordap businessKey 9002",
                "visible false: btn_close", "text billinfo: 您的BX-002日常报销单流程已结束，为了进一步提升服务质量，请为本次服务做出评价。",
                "setValue dimension1 = 2119557781294981120", "setValue dimension2 = 52", "setValue user1 = 7",
                // four stars or more on the whole fill the other dimensions
                "setValue rateap1value = 5", "visible false: reason1", "visible false: text1", "setValue reason1 = null",
                "setValue text1 = null", "rateScore rateap2: 5", "setValue rateap2value = 5",
                "saved som_evaluatedetail 1000001", "saved som_evaluatedetail 1000003", "saved som_evaluatedetail 1000005",
                "deleted som_evaluating_data 3", "success notification: 提交成功。", "invokeOperation refresh"),
                Host.runFile(DIR + "bill-evaluate.json"));
        assertEquals("2", billListStatus(9002));

        JSONObject s = Host.readFile(DIR + "bill-evaluate.json");
        // Same data, but another user and only the events up to afterCreateNewData: the creator
        // check stops the form with a single notification.
        s.put("user", 1002);
        s.put("events", com.alibaba.fastjson.JSON.parseArray("[[\"registerListener\"], [\"afterCreateNewData\"]]"));
        assertEquals(List.of("notification: 只有单据创建人才能评价。"), Host.run(s));
    }
}
