/*
 * Replays the background approval scenarios and checks what the batch task reports through its
 * return lines. In the first, one task's bill has no configured operation and is reported, yet the
 * run finishes at 100 percent. In the second, tasks 21 and 22 are deleted after approval while
 * three tasks pass in batches of two.
 */
package kd.ssc.task.formplugin.nsynprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Background approval: tasks are approved batch by batch through the task list; a bill type without operations is reported. */
class NsynTaskAuditTest {

    @Test
    void nsynAuditRunsEveryBatchAndReportsProgress() throws Exception {
        // The missing-operation notice comes first, before run returns, and completion is still
        // reported.
        assertEquals(List.of("notification: 业务单据不存在或配置的操作不存在。", "return run: null", "return isFinished: true",
                "return isCompleted: true", "return getProgress: 100", "return getProgressTip: 操作分批处理中，每批1张，已完成 2张（共2张）。"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/nsynprocess/nsyn-task-audit.json"));
    }

    @Test
    void tasksWithABillAreApprovedWithTheirCentre() throws Exception {
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/nsynprocess/nsyn-task-audit-with-bills.json");
        // Other log lines are filtered out, so only deletions, completion and the progress tip are
        // compared.
        assertEquals(List.of("deleted task_task 21", "deleted task_task 22", "return isCompleted: true",
                "return getProgressTip: 操作分批处理中，每批2张，已完成 3张（共3张）。"),
            lines.stream().filter(l -> l.startsWith("deleted") || l.startsWith("return isCompleted") || l.startsWith("return getProgressTip"))
                .collect(java.util.stream.Collectors.toList()));
    }
}
