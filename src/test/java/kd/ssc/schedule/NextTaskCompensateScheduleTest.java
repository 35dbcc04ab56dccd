package kd.ssc.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * A compensated bill gets exactly one createTask built from its to-do row, and the job returns
 * null.
 */
class NextTaskCompensateScheduleTest {

    @Test
    void onlyABillCompletedOnceForItsToDoAndWithoutALiveTaskGetsItsTaskAgain() throws Exception {
        // B2 was completed twice for its to-do and B3 still has a live task: only B1 is compensated
        assertEquals(List.of("invoke ssc.task.ITaskService.createTask [{\"assignId\":\"9001\",\"billId\":\"B1\","
                + "\"billTypeId\":31,\"sscId\":100,\"taskTypeId\":41}]", "return execute: null"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/schedule/next-task-compensate.json"));
    }
}
