/*
 * Replays the quality cancel-pending scenario. Two paused tasks get cancel records and are saved
 * back, the third is refused, and the summary appears in a confirmation. Later calls cover a
 * single failed cancel, a pause, and the pause and cancel-pause state checks. The final task
 * states are then read from Store.
 */
package kd.ssc.task.formplugin.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** Quality pending: paused tasks go back to their state with a cancel record, others are refused; results shown one or many at a time. */
class QualityApprovalPendingTest {

    @Test
    void qualityCancelPendingResumesPausedTasksAndReportsTheRest() throws Exception {
        // Refusal text for the one task that was not in a pending state.
        String refused = "QC-002：请选择质检暂挂、整改暂挂或复核暂挂的质检任务。";
        assertEquals(List.of("saved task_qcpendingrecord 1000001", "saved task_qcpendingrecord 1000002", "saved task_task 1", "saved task_task 3",
                "return qualityCancelPending: {\"digest\":\"共3条任务，取消暂挂成功2条，失败1条。\",\"errorMsg\":\"" + refused
                        + "\\n\",\"totalSuccessCount\":2,\"totalTaskCount\":3}",
                "confirm : 共3条任务，取消暂挂成功2条，失败1条。 " + refused, "return qualityCancelPauseAction: null",
                "notification: 取消暂挂失败。", "return qualityCancelPauseAction: null", "success notification: 暂挂成功。",
                "return qualityPauseAction: null", "return isPause: true", "return isCancelPause: false"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/quality/quality-cancel-pending.json"));
        // States of all stored tasks after every call, in store order.
        assertEquals(List.of("14", "14", "16"), Store.rows("task_task").stream().map(t -> t.getString("state")).toList());
    }
}
