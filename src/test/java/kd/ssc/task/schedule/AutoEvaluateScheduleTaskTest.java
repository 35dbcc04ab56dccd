package kd.ssc.task.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;
import standin.Store;

/** The schedule that gives bills left unevaluated past the set days four stars on every enabled dimension. */
class AutoEvaluateScheduleTaskTest {
    private static final String FILE = "src/test/resources/scenarios/i13/auto-evaluate.json";

    @Test
    void overdueBillsAreEvaluatedWithFourStarsForEachDimensionAndHandler() throws Exception {
        // bill 9005 already has an evaluation: its waiting row goes first; 9002 is not due, 9003 not waiting
        assertEquals(List.of("deleted som_evaluating_data 5", "saved som_evaluatedetail 1000001", "saved som_evaluatedetail 1000003",
                "deleted som_evaluating_data 1", "deleted som_evaluating_data 2", "return execute: null"), Host.runFile(FILE));
        assertEquals(List.of("51 [null:4]", "59 [7:4, 8:4]"), Store.rows("som_evaluatedetail").stream()
                .map(d -> d.getLong("evaluativedimension") + " " + d.getDynamicObjectCollection("entryentity").stream()
                        .map(e -> e.get("sscuser") + ":" + e.getString("stars")).collect(Collectors.toList()))
                .collect(Collectors.toList()));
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
}
