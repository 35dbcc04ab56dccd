package kd.ssc.task.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.task.disRebuild.DisScenarios;
import standin.Host;

/** The workload of a group's users on duty: who is present, who is full, and who is chosen. */
class WorkLoadTest {

    /**
     * −1 means nobody is chosen. After deleteApplier no one qualifies, and addPerson lets 7 be
     * chosen again.
     */
    @Test
    void choosesTheLeastLoadedUserOnDutyBelowHisLimit() throws Exception {
        // 8 has reached his limit of one open task, 9 is on leave today
        assertEquals(List.of("return prepareData: null", "return isPresent: true", "return isPresent: false",
                "return getMatchPerson: 7", "return deleteApplier: null", "return getMatchPerson: -1",
                "return addPerson: null", "return getMatchPerson: 7"), Host.run(DisScenarios.read("workload")));
    }
}
