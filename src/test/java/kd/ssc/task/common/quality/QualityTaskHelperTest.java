/*
 * Replays one scenario in which finished task 1000 becomes history row 1000001. The opinion,
 * attachment and pending records are re-pointed to that row, and then the task is deleted. The
 * open task 1001 and the record that points to it are not changed.
 */
package kd.ssc.task.common.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** A finished quality-check task moves to the history with its opinions, attachments and pending records. */
class QualityTaskHelperTest {

    @Test
    void finishedTaskMovesToTheHistoryAndAnOpenOneStays() throws Exception {
        // The history row is saved first so the three records can take its id 1000001; deleting
        // task 1000 comes last.
        assertEquals(List.of("saved task_taskhistory 1000001", "saved task_qualitymessagerecord 501", "saved task_qcattachment 601",
                "saved task_qcpendingrecord 701", "deleted task_task 1000", "return saveQualityHistoryTask: 1000001",
                "return deleteCompleteTask: false", "return updateMessageRecord: false"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/common/quality/quality-task-history.json"));
        DynamicObject history = Store.byId("task_taskhistory", 1000001L);
        assertEquals(List.of(71L, 301L, 40L), List.of(history.getLong("sourcetaskid"), history.getLong("qualitysamplelibrary"),
                history.getLong("workgroup")));
        assertEquals(1000001L, Store.byId("task_qualitymessagerecord", 501L).getLong("qualitycheck"));
        // Record 502 belongs to the open task and keeps its link.
        assertEquals(1001L, Store.byId("task_qualitymessagerecord", 502L).getLong("qualitycheck"));
        assertEquals(1000001L, Store.byId("task_qcpendingrecord", 701L).getLong("historytaskid"));
        // Task 1000 is gone, and 1001 is the only task left.
        assertEquals(List.of(1001L), Store.rows("task_task").stream().map(t -> t.getLong("id")).collect(java.util.stream.Collectors.toList()));
    }
}
