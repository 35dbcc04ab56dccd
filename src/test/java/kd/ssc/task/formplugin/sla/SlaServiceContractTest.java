/*
 * Checks the log lines that the SLA service contract form records for one JSON scenario, compared
 * in order with assertEquals. The first test runs the file as stored. The second reads it into a
 * JSONObject, sets its isPeriod parameter to true and replaces its events with one
 * afterCreateNewData before running it.
 */
package kd.ssc.task.formplugin.sla;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The SLA service contract bill: opened on the user's share centre with its initial settings, dates checked, a detail list copied in. */
class SlaServiceContractTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/sla/sla-service-contract.json";

    @Test
    void opensOnTheCentreAndCopiesTheDetailList() throws Exception {
        // The org, button and isperiod lines come twice before the dates are checked. The start
        // date is then set to null with a notification that it may not be later than the end date.
        // After that the currency labels show CNY, with ¥200.00 as the bill amount sum.
        List<String> lines = Host.runFile(FILE);
        assertEquals(List.of("setValue org = 100", "visible true: bar_save,bar_submit",
                "enable true: advconap,advconap1,attachmentpanel,contractdetails", "setValue isperiod = false",
                "visible true: bar_save,bar_submit", "enable true: advconap,advconap1,attachmentpanel,contractdetails",
                "setValue isperiod = false", "setValue tallyorg = 100", "setValue basecurrency = 1", "setValue exratetable = 2",
                "setValue startdate = null", "notification: 合同起始日期不得晚于合同截止日期。", "setValue currency = 1",
                "text lbcurrencyval: CNY", "text lbbillamtsumval: ¥200.00", "text lbbillamtrecsumval: ¥0.00",
                "text lbbillamtinvsumval: ¥0.00"), lines);
    }

    @Test
    void anOpeningBillOfAnInitialisedCentreIsLocked() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // With isPeriod true, the buttons are hidden, the panels are disabled, and an error says
        // the centre's initialisation is complete, so no opening bill can be added.
        s.getJSONObject("params").put("isPeriod", true);
        s.put("events", com.alibaba.fastjson.JSONArray.parseArray("[[\"afterCreateNewData\"]]"));
        assertEquals(List.of("setValue org = 100", "visible true: bar_save,bar_submit",
                "enable true: advconap,advconap1,attachmentpanel,contractdetails", "setValue isperiod = true",
                "visible false: bar_save,bar_submit", "enable false: advconap,advconap1,attachmentpanel,contractdetails",
                "error notification: “SSC East”的初始化已完成，无法新增期初单据。"), Host.run(s));
    }
}
