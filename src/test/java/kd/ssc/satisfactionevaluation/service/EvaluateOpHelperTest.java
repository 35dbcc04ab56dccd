/*
 * Drives an evaluation form through two scenarios and compares the recorded form and store actions
 * line by line. opened builds the lines both runs share: the form shown, the approval record bound
 * to the bill, the close button hidden, the bill text, and the starting dimension and user values.
 * The first run rates and submits, saving three som_evaluatedetail rows and deleting an evaluating
 * row. The second, for bill 9002 with only rateap2 rated, is refused.
 */
package kd.ssc.satisfactionevaluation.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class EvaluateOpHelperTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/satisfactionevaluation/service/evaluate-op.json";

    private static List<String> opened(String billId, String billNo, String user) {
        return List.of("showForm er_dailyreimbursebill {\"isIgnoreLicense\":true,\"ssc_hide_approvalrecord\":true}",
            "approvalRecord approvalrecordap parameters {isPC=true}", "approvalRecord approvalrecordap businessKey " + billId,
            "visible false: btn_close", "text billinfo: 您的" + billNo + "日常报销单流程已结束，为了进一步提升服务质量，请为本次服务做出评价。",
            "setValue dimension1 = 2119557781294981120", "setValue dimension2 = 52", "setValue user1 = " + user);
    }

    @Test
    void ratedBillIsSavedPerDimensionAndUserAndABillWithTheWholeUnratedIsRefused() throws Exception {
        // Bill 9001 pairs with BX-001 and user 7; the second run's 9002 pairs with BX-002 and user
        // 8.
        List<String> rated = new ArrayList<>(opened("9001", "BX-001", "7"));
        rated.addAll(List.of("setValue rateap1value = 4", "visible false: reason1", "visible false: text1",
            "setValue reason1 = null", "setValue text1 = null", "rateScore rateap2: 4", "setValue rateap2value = 4",
            "saved som_evaluatedetail 1000001", "saved som_evaluatedetail 1000003", "saved som_evaluatedetail 1000005",
            "deleted som_evaluating_data 3", "success notification: 提交成功。", "invokeOperation refresh"));
        assertEquals(rated, Host.runFile(FILE));

        JSONObject s = Host.readFile(FILE);
        // Only billId changes in params, and the events list is replaced so that only rateap2 is
        // rated before btn_ok is clicked.
        s.getJSONObject("params").put("billId", "9002");
        s.put("events", JSON.parseArray("[[\"registerListener\"], [\"afterCreateNewData\"], [\"update\", \"rateap2\", 3],"
            + " [\"click\", \"btn_ok\"]]"));
        List<String> unrated = new ArrayList<>(opened("9002", "BX-002", "8"));
        unrated.addAll(List.of("setValue rateap2value = 3", "visible false: reason2", "visible false: text2",
            "setValue reason2 = null", "setValue text2 = null", "notification: 提交失败：请评价“整体评价”。"));
        assertEquals(unrated, Host.run(s));
        // After the refused submit the store holds no detail row and two som_evaluating_data rows.
        assertEquals(0, Store.rows("som_evaluatedetail").size());
        assertEquals(2, Store.rows("som_evaluating_data").size());
    }
}
