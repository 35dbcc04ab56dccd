/*
 * Runs the withdraw scenario and checks the helper calls' log in order. It then reads back
 * exception record 95 and the history row 1000001 written for it from Store.
 */
package kd.ssc.task.withdraw.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** A workflow withdraw: the bill's pending tasks and its task-creation exception records stopped with a history row. */
class TaskWithdrawHelperTest {

    @Test
    void withdrawStopsTheRecordsNotStoppedYet() throws Exception {
        // The pending-task check answers true, then false. Of the two records returned, only 95 is
        // saved, followed by one history row.
        assertEquals(List.of("return getTaskBillTypeNumbers: [11,12]", "return isExistsPendingTask: true",
                "return isExistsPendingTask: false",
                "return getTaskExceptionRecords: [task_exceptionrecord 95, task_exceptionrecord 96]",
                "saved task_exceptionrecord 95", "saved task_exceptionhistory 1000001",
                "return updateTaskExcRecAndAddHisRec: true"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/withdraw/helper/task-withdraw.json"));
        DynamicObject record = Store.byId("task_exceptionrecord", 95L);
        // Record 95's iscompensate, compensatestatus and dealtype, joined by "|".
        assertEquals("0|0|3", record.getString("iscompensate") + "|" + record.getString("compensatestatus") + "|"
                + record.getString("dealtype"));
        DynamicObject history = Store.byId("task_exceptionhistory", 1000001L);
        // The last value is requestparam's length (199), checked instead of its content.
        assertEquals("3000000001|FYBX-001|task_wf|0|3|199", String.join("|", history.getString("billid"),
                history.getString("billno"), history.getString("exceptiontype"), history.getString("compensatestatus"),
                history.getString("dealtype"), String.valueOf(history.getString("requestparam").length())));
    }
}
