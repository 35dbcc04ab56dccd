package kd.ssc.task.satisfactionevaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The reason-to-dimension list: its pick lists follow the centre opened with, then the centre last searched. */
class UnsatisfiedReasonRelationListTest {
    /**
     * Scenario file with the centre the page opens with and a later search for centre 200.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/satisfactionevaluation/unsatisfied-reason-relation.json";

    @Test
    void pickListsFollowTheCentreChosen() throws Exception {
        // The first reason filter uses centre 100, the one opened with. After centre 200 is
        // searched, both the reason and the dimension lists filter on 200.
        assertEquals(List.of("filter f7 unsatisfiedreason.id {} filters [createorg = 100 or (useorg = 100)]",
                "filter f7 unsatisfiedreason.id {} filters [createorg = 200 or (useorg = 200)]",
                "filter f7 evaluativedimension.id {} filters [createorg = 200 or (useorg = 200)]"), Host.runFile(FILE));
        // opened without a centre: no filter until a centre is searched
        JSONObject s = Host.readFile(FILE);
        // An empty params object removes the opening centre.
        s.put("params", new JSONObject());
        assertEquals("filter f7 unsatisfiedreason.id {} filters []", Host.run(s).get(0));
    }
}
