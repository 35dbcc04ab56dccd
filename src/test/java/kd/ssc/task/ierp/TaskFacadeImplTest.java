/*
 * Drives TaskFacadeImpl through one scenario: a workflow approval, a rejection that also rejects
 * and deletes a parallel task, a parallel-node approval saved to the node tables, calls that
 * return fixed answers, and a bill-operation approval, ending in the error for a bill with no
 * operation set. After the run, the parallel node rows are read back from Store to check their
 * saved state.
 */
package kd.ssc.task.ierp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** TaskFacadeImpl on workflow, parallel and bill-operation tasks, and the calls it does not support. */
class TaskFacadeImplTest {

    @Test
    void approvesRejectsAndAnswersTheOtherCalls() throws Exception {
        assertEquals(List.of("workflow completeTask 9001 user=7 Consent: 同意",
                "workflow addApprovalRecord 9001 user=7 一级审批 审批通过: 同意", "return approve: true",
                "workflow completeTask 9002 user=7 Reject: 金额有误 rejectBackToNode=false",
                "workflow addApprovalRecord 9002 user=7 一级审批 审批不通过: 金额有误",
                "workflow addApprovalRecord 9003 user=0 二级审批 系统驳回: 并行任务（一级审批）驳回",
                "deleted task_task 103", "return approve: true",
                "workflow addApprovalRecord 9004 user=7 费用审核 审批通过: 费用无误",
                "saved task_partaskinstnode 71", "saved task_partaskcurnode 81", "saved task_partaskinstnode 71",
                "return approve: true",
                "return workDone: false", "return flowBack: false", "return discard: false", "return pause: false",
                "return getApprovalOpinion: null", "return embedApprove: true",
                "invokeOperation audit", "return approve: true",
                "error: kd.bos.exception.KDException: 业务单据未配置执行操作。"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/ierp/task-facade.json"));
        // the parallel node is completed with the opinion; not the last node, so the instance still runs
        DynamicObject node = Store.byId("task_partaskinstnode", 71L);
        // The fields are joined with | so one comparison checks state, task state and audit
        // message together.
        assertEquals("1|2|费用无误", node.getString("state") + "|" + node.getString("taskstate") + "|" + node.getString("auditmsg"));
        // The current node's status is read with the instance's ptstatus, which the comment above
        // ties to the instance still running.
        assertEquals("1|0", Store.byId("task_partaskcurnode", 81L).getString("status") + "|"
                + Store.byId("task_partaskinst", 51L).getString("ptstatus"));
    }
}
