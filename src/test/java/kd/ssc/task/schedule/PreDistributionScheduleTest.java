/*
 * Runs the pre-distribution schedule from two scenario files and compares its logged deletes and
 * service calls.
 */
package kd.ssc.task.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The pre-distribution schedule: stale results go, waiting tasks without a result are pre-distributed per centre. */
class PreDistributionScheduleTest {

    @Test
    void dropsStaleResultsAndPreDistributesNewWaitingTasksPerCentre() throws Exception {
        // Stale results go first. The waiting tasks are then grouped by centre, with one
        // taskPreDistribute call each: centre 100 gets tasks 1 and 5, centre 200 gets task 3.
        assertEquals(List.of("deleted task_predis_result 52", "deleted task_predis_result 53",
                "invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":100,\"taskIdList\":[1,5]}]",
                "invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":200,\"taskIdList\":[3]}]",
                "return execute: null"), Host.runFile("src/test/resources/scenarios/kd/ssc/task/schedule/pre-distribution-schedule.json"));
        // With nothing waiting, there is no delete and no call.
        assertEquals(List.of("return execute: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/schedule/pre-distribution-schedule-nothing-waiting.json"));
    }
}
