/*
 * Saves a quality-check pause record with reasons and a cancel record, then moves the pending
 * records to history twice. The pause keeps its reasons and text, and both records end up linked
 * to history task 600 with no task id.
 */
package kd.ssc.task.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Quality-check pending records: a pause with reasons, its cancel, both moved to the reassigned task. */
class QcPendingRecordTest {

    @Test
    void pauseAndCancelRecordsMoveToTheNewTask() throws Exception {
        // The first move saves record 1 along with the new records 1000001 and 1000004. The second
        // move saves nothing.
        assertEquals(List.of("saved task_qcpendingrecord 1000001", "return savePendingRecord: null",
                "saved task_qcpendingrecord 1000004", "return savePendingCancelRecord: null",
                "saved task_qcpendingrecord 1", "saved task_qcpendingrecord 1000001", "saved task_qcpendingrecord 1000004",
                "return updatePendingRecordToHistory: null", "return updatePendingRecordToHistory: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/business/task/qc-pending-record.json"));
        DynamicObject pause = Store.byId("task_qcpendingrecord", 1000001L);
        // Operation 1 marks the pause, and its two reasons stay in the order 31, 32.
        assertEquals("1 waiting for the invoice 31 32 null 600", String.join(" ", pause.getString("operation"),
                pause.getString("pendingreasontext"), pause.getDynamicObjectCollection("pendingreason").get(0).getString("fbasedataid_id"),
                pause.getDynamicObjectCollection("pendingreason").get(1).getString("fbasedataid_id"),
                pause.getString("taskid"), pause.getString("historytaskid")));
        // Operation 3 marks the cancel, which is moved to the same history task 600.
        assertEquals("3 600", Store.byId("task_qcpendingrecord", 1000004L).getString("operation") + " "
                + Store.byId("task_qcpendingrecord", 1000004L).getString("historytaskid"));
    }
}
