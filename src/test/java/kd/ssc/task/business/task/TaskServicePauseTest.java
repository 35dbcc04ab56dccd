/*
 * Replays one scenario that pauses and resumes tasks through the service, then reads the rows it
 * stored. Each answer carries a code: 0 done, 4 already in the target state (still a success), 3
 * empty pause reason, 2 task missing or not pausable, 6 unknown operation. Each accepted change
 * saves the task first and then a task_statechange row. Those rows get ids 1000003 to 1000006 in
 * call order.
 */
package kd.ssc.task.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Tasks paused and resumed by id and by bill, with the refusals the service answers. */
class TaskServicePauseTest {

    /**
     * The success answer, code 0, shared by the four accepted changes.
     */
    private static final String OK = "{\"code\":\"0\",\"message\":\"操作成功。\",\"success\":true}";

    @Test
    void pauseAndResumeByTaskAndByBill() throws Exception {
        assertEquals(List.of("saved task_task 701", "saved task_statechange 1000003", "return updateTaskSuspendedStateByTaskId: " + OK,
                "return updateTaskSuspendedStateByTaskId: {\"code\":\"4\",\"message\":\"任务已是目标状态。\",\"success\":true}",
                "return updateTaskSuspendedStateByTaskId: {\"code\":\"3\",\"message\":\"暂挂原因不能为空。\",\"success\":false}",
                "return updateTaskSuspendedStateByTaskId: {\"code\":\"2\",\"message\":\"任务不存在或不是可暂挂的任务。\",\"success\":false}",
                "saved task_task 701", "saved task_statechange 1000004", "return updateTaskSuspendedStateByTaskId: " + OK,
                // bill 8003: the re-upload task 703 pauses, the passed task 704 is left alone
                "saved task_task 703", "saved task_statechange 1000005", "return updateTaskSuspendedStateByBill: " + OK,
                "saved task_task 703", "saved task_statechange 1000006", "return updateTaskSuspendedStateByBill: " + OK,
                "return updateTaskSuspendedStateByBill: {\"code\":\"6\",\"message\":\"未知的操作，只支持暂挂（pause）与取消暂挂（cancelPause）。\",\"success\":false}"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/business/task/task-service-pause.json"));
        // The pause row: operation 3 moves state 13 to 0. Its message joins the reason and the
        // note, and it is change number 1.
        DynamicObject pause = Store.byId("task_statechange", 1000003L);
        assertEquals("3 13 0 Invoice missing,Ask the applicant:see the note 1", String.join(" ", pause.getString("operation"),
                pause.getString("oldjobstate"), pause.getString("newjobstate"), pause.getString("message"), pause.getString("operationnum")));
        // The resume row: operation 4 returns the task to 13 as change number 2. Task 701 is back
        // at 13 with its approval message cleared, and operator 9 is recorded.
        DynamicObject resume = Store.byId("task_statechange", 1000004L);
        assertEquals("4 13 2 13 null 9", String.join(" ", resume.getString("operation"), resume.getString("newjobstate"),
                resume.getString("operationnum"), Store.byId("task_task", 701L).getString("state"),
                Store.byId("task_task", 701L).getString("apprevalmessage"), Store.byId("task_task", 701L).getString("operatorId")));
        // After pausing and resuming by bill 8003, task 703 ends at state 7 and task 704 keeps its
        // state 3.
        assertEquals("7 3", Store.byId("task_task", 703L).getString("state") + " " + Store.byId("task_task", 704L).getString("state"));
    }
}
