/*
 * Runs two pre-distribution scenarios and checks two things for each: the ordered effect lines the
 * run reports, and the fields stored on the records it writes. One test follows tasks from their
 * saved pre-distribution results to a user who asks for a task quickly. The other test enters
 * through the task service call that the schedule makes.
 */
package kd.ssc.task.disRebuild.engine;

import static kd.ssc.task.disRebuild.DisScenarios.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.task.disRebuild.DisScenarios;
import standin.Host;

/** Pre-distribution writes each task's matching rule and group; a user then takes a task from those results. */
class PreDistributionTest {

    @Test
    void savesTheMatchedRuleAndGroupOfEachTaskThenHandsOneToTheAskingUser() throws Exception {
        // Order matters here. Both results are saved before the ask. The result row of task 1 is
        // deleted only after task 1 is saved to user 8 with its state change, so a task that has
        // been taken leaves the result table.
        assertEquals(List.of("saved task_predis_result 1000001", "saved task_predis_result 1000002",
                "return preDisTask: [1,2]",
                "workflow updateTaskMessage 5001 users=[8] 一级审批: 共享任务已分配。",
                "saved task_task 1", "saved task_statechange 1000003", "deleted task_predis_result 1000001",
                "return askTaskDistributionFast: [1]"), Host.run(DisScenarios.read("pre-distribution")));
        // Result 1000002 belongs to task 2, which nobody took, so the row is still in the store
        // and can be read back.
        assertEquals("taskid=2 matchrule=501 usergroup=700 rulepriority=1 creator=7",
                fields("task_predis_result", 1000002, "taskid", "matchrule", "usergroup", "rulepriority", "creator"));
        // The taken task now carries the asking user 8 as its person.
        assertEquals("personid=8 state=13", fields("task_task", 1, "personid", "state"));
    }

    @Test
    void theScheduleReachesPreDistributionThroughTheTaskService() throws Exception {
        // The service gets the centre id and three task ids, yet only two results are saved, so
        // one of the three tasks gets no pre-distribution result.
        assertEquals(List.of("invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":100,\"taskIdList\":[1,2,3]}]",
                "saved task_predis_result 1000001", "saved task_predis_result 1000002", "return execute: null"),
                Host.run(DisScenarios.read("pre-distribution-schedule")));
        // Task 1 lands in group 700 here, the same group task 2 gets in the first test.
        assertEquals("taskid=1 usergroup=700", fields("task_predis_result", 1000001, "taskid", "usergroup"));
    }
}
