/*
 * One replay in which user 7 asks twice and gets task 1 and then task 3. Each assignment informs
 * the workflow for 7 and saves the task and a state-change row, with ids 1000001 and 1000002 in
 * call order.
 */
package kd.ssc.task.disRebuild.engine;

import static kd.ssc.task.disRebuild.DisScenarios.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.task.disRebuild.DisScenarios;
import standin.Host;

/** A user asks for waiting tasks: those of his groups' rules, not his own bills, up to the number asked. */
class AskDistributionTest {

    @Test
    void givesTheAskingUserTasksOfHisRulesButNotHisOwnBill() throws Exception {
        assertEquals(List.of("workflow updateTaskMessage 5001 users=[7] 一级审批: 共享任务已分配。",
                "saved task_task 1", "saved task_statechange 1000001", "return askTaskDistribution: [1]",
                "workflow updateTaskMessage 5003 users=[7] 一级审批: 共享任务已分配。",
                "saved task_task 3", "saved task_statechange 1000002", "return askTaskDistribution: [3]"),
                Host.run(DisScenarios.read("ask-distribution")));
        // Task 2, passed over by both asks, stays unassigned in state 12.
        assertEquals("personid=null state=12", fields("task_task", 2, "personid", "state"));
        // The ask's state change for task 3 uses operation 14, with user 7 as its operator.
        assertEquals("jobid=3 operation=14 operatorid=7", fields("task_statechange", 1000002, "jobid", "operation", "operatorid"));
    }
}
