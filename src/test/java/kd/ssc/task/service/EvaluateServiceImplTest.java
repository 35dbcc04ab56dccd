/*
 * Calls getEvaluateUrl through DispatchServiceHelper.invokeBizService from scenarios. It checks
 * the returned links, the refusals, and the rows the calls leave in t_tk_evaluating_data and
 * t_dhc_mybilllist.
 */
package kd.ssc.task.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;

/** getEvaluateUrl as another application reaches it: DispatchServiceHelper.invokeBizService and the registry. */
class EvaluateServiceImplTest {

    /**
     * The bill id, entity number and permission field key are appended to this prefix.
     */
    private static final String URL = "http://localhost/ierp/index.html?formId=som_billevaluate&billId=";

    @Test
    void givesTheLinkAndMarksTheBillEvaluating() throws Exception {
        // An empty permission field yields creator in the link; costcompany is refused because it
        // is not a person field.
        assertEquals(List.of("invoke ssc.task.EvaluateService.getEvaluateUrl [1001,\"er_dailyreimbursebill\",\"applier\"]",
                "return invokeBizService: " + URL + "1001&entityNumber=er_dailyreimbursebill&permFieldKey=applier",
                "invoke ssc.task.EvaluateService.getEvaluateUrl [1002,\"er_dailyreimbursebill\",\"\"]",
                "return invokeBizService: " + URL + "1002&entityNumber=er_dailyreimbursebill&permFieldKey=creator",
                "invoke ssc.task.EvaluateService.getEvaluateUrl [1001,\"er_dailyreimbursebill\",\"costcompany\"]",
                "error: kd.bos.exception.KDBizException: 字段非“人员”基础资料类型。"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/service/evaluate-url.json"));
        List<String> rows = new ArrayList<>();
        // Joins each waiting row to its bill-list row by bill id, ordered by bill id so the list
        // order is fixed.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ssc"), "select e.fbillid, e.fstatus, l.fevaluatestatus, "
                + "e.fwaitevaluatetime is not null from t_tk_evaluating_data e join t_dhc_mybilllist l on l.fbillid = e.fbillid order by 1")) {
            for (Row r : ds) {
                rows.add(r.get(0) + "|" + r.get(1) + "|" + r.get(2) + "|" + r.get(3));
            }
        }
        // Bill 1001 ends at 1 in both tables with a wait time set; bill 1002 ends at 2 with none.
        assertEquals(List.of("1001|1|1|true", "1002|2|2|false"), rows);
    }

    @Test
    void aBillThatNeverEnteredTheCentreIsRefused() throws Exception {
        List<String> lines = Host.run("{\"plugin\":\"kd.bos.servicehelper.DispatchServiceHelper\",\"events\":[[\"invokeBizService\","
                + "\"ssc\",\"task\",\"EvaluateService\",\"getEvaluateUrl\",1003,\"er_dailyreimbursebill\",null]]}");
        // Bill 1003 never entered the shared centre, so the call ends in a KDBizException.
        assertEquals("error: kd.bos.exception.KDBizException: 当前单据未进共享，不支持评价。", lines.get(1));
    }
}
