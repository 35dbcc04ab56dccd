package kd.ssc.task.formplugin.nsynprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** Background allocation: tasks go to the user batch by batch, one already his is refused; progress and results wait in the cache until cleared. */
class NsynTaskAllocationTest {

    @Test
    void nsynAllocationHandsOverTasksInBatchesAndReportsProgress() throws Exception {
        // Batches hold one task each. T-001 already belongs to the user and is reported as an
        // error. After clearCache, isFinished reads false again.
        assertEquals(List.of("saved task_task 2", "saved task_statechange 1000001", "return run: null", "return isFinished: true",
                "return isCompleted: true", "return getSuccessCount: 1", "return getErrorMsg: T-001：分配失败，重分配人员与现处理人相同。\n",
                "return getProgress: 100", "return getProgressTip: 正在进行批量操作，每批处理1张，已完成2/2张。", "return clearCache: null",
                "return isFinished: false"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/nsynprocess/nsyn-task-allocation.json"));
        // Task 2 now belongs to user 7.
        assertEquals(7L, Store.byId("task_task", 2L).getLong("personid.id"));
    }
}
