/*
 * Runs the auto-evaluate schedule on a scenario of waiting bills. It checks the logged saves and
 * deletes, the stored details with their per-handler stars, and the bill list status in the fi
 * database. The second test adds a bill from a centre without enabled dimensions and expects the
 * same lines as the first.
 */
package kd.ssc.task.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;
import standin.Store;

/** The schedule that gives bills left unevaluated past the set days four stars on every enabled dimension. */
class AutoEvaluateScheduleTaskTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/schedule/auto-evaluate.json";

    @Test
    void overdueBillsAreEvaluatedWithFourStarsForEachDimensionAndHandler() throws Exception {
        // bill 9005 already has an evaluation: its waiting row goes first; 9002 is not due, 9003 not waiting
        assertEquals(List.of("deleted som_evaluating_data 5", "saved som_evaluatedetail 1000001", "saved som_evaluatedetail 1000003",
                "deleted som_evaluating_data 1", "deleted som_evaluating_data 2", "return execute: null"), Host.runFile(FILE));
        // Each detail becomes its dimension id plus the handler:stars pairs of its entry rows.
        // Dimension 51 has one entry without a user; dimension 59 has one per handler, 7 and 8;
        // all are at 4.
        assertEquals(List.of("51 [null:4]", "59 [7:4, 8:4]"), Store.rows("som_evaluatedetail").stream()
                .map(d -> d.getLong("evaluativedimension") + " " + d.getDynamicObjectCollection("entryentity").stream()
                        .map(e -> e.get("sscuser") + ":" + e.getString("stars")).collect(Collectors.toList()))
                .collect(Collectors.toList()));
        // Bill 9001 reaches status 2, while 9002, not yet due, keeps 1.
        assertEquals(List.of("9001 2", "9002 1"), DB.query(DBRoute.of("fi"),
                "select fbillid, fevaluatestatus from t_dhc_mybilllist order by fbillid", rs -> {
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + " " + rs.getString(2));
                    }
                    return rows;
                }));
        // evaluation switched off: nothing happens
        JSONObject s = Host.readFile(FILE);
        s.getJSONObject("data").getJSONArray("standin_appparam").remove(0);
        assertEquals(List.of("return execute: null"), Host.run(s));
    }

    @Test
    void aBillOfACentreWithoutEnabledDimensionsStaysPendingWhileTheOthersAreEvaluated() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Bill 9006 waits in centre 200 with status 1 and handler 7.
        s.getJSONObject("data").getJSONArray("som_evaluating_data").add(JSON.parseObject("{\"id\": 6, \"billid\": 9006, \"billno\": \"BX-006\","
                + " \"entitynumber\": \"er_dailyreimbursebill\", \"org\": 2001, \"sscid\": 200, \"billtype\": 601, \"handlerid\": 7, \"status\": \"1\","
                + " \"waitevaluatetime\": \"2026-11-01 10:00:00\", \"createtime\": \"2026-11-01 10:00:00\"}"));
        // The sql list gets matching rows for bill 9006 in t_tk_evaluating_data and
        // t_dhc_mybilllist, so its list status can be read back at the end.
        s.getJSONArray("sql").addAll(List.of("insert into t_tk_evaluating_data values (6, 9006)", "insert into t_dhc_mybilllist values (9006, '1')"));
        // The same lines as the first test: bill 9006 adds no save and no delete.
        assertEquals(List.of("deleted som_evaluating_data 5", "saved som_evaluatedetail 1000001", "saved som_evaluatedetail 1000003",
                "deleted som_evaluating_data 1", "deleted som_evaluating_data 2", "return execute: null"), Host.run(s));
        // Its waiting row keeps status 1, and its list row stays at 1.
        assertEquals("1", Store.byId("som_evaluating_data", 6L).getString("status"));
        assertEquals("1", DB.query(DBRoute.of("fi"), "select fevaluatestatus from t_dhc_mybilllist where fbillid = 9006",
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
