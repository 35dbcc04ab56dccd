package kd.ssc.task.disRebuild.service.impl.after;

import static kd.ssc.task.disRebuild.DisScenarios.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.task.disRebuild.DisScenarios;
import standin.Host;

/** After a task the robot could not pass goes to a person: workflow notice, task saved, state change written; an unknown task is skipped. */
class AfterDistributionTest {

    /**
     * The second trans2Redist call names a task that is not stored, so it writes nothing and
     * returns an empty list.
     */
    @Test
    void notifiesTheWorkflowAndWritesTheStateChangeOfARedistributedTask() throws Exception {
        assertEquals(List.of("workflow updateTaskMessage 5001 users=[7] 一级审批: 共享任务已分配。",
                "saved task_task 1", "saved task_statechange 1000001", "return trans2Redist: [1]",
                "return trans2Redist: []"),
                Host.run(DisScenarios.read("after-distribution")));
        assertEquals("personid=7 usergroup=700 state=13 autoprocess=false innermsg=发票金额与报销金额不符",
                fields("task_task", 1, "personid", "usergroup", "state", "autoprocess", "innermsg"));
        // The state change keeps operation 25 with old and new state both 13, and carries the same
        // inner message as the task.
        assertEquals("operation=25 operatorid=90 oldjobstate=13 newjobstate=13 innermsg=发票金额与报销金额不符",
                fields("task_statechange", 1000001, "operation", "operatorid", "oldjobstate", "newjobstate", "innermsg"));
    }
}
