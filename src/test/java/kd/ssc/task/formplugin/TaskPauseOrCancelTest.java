/*
 * Loads three tasks inline and fires changeTaskState on all of them. Only one saved task and one
 * state change are expected before the event returns null.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** Lifting a pause: only a paused task with a state before its pause in the history is resumed. */
class TaskPauseOrCancelTest {

    @Test
    void onlyAPausedTaskWithHistoryIsResumed() throws Exception {
        // Task 3001 is in state 13 with no state change, and 3002 is in state 0 with none. Task
        // 3003 is in state 0 with one change from 13 to 0. Only 3003 is expected to end in state
        // 13; the other two keep their states.
        String scenario = "{\"user\": 1001, \"plugin\": \"kd.ssc.task.formplugin.TaskPauseOrCancel\", \"data\": {\"task_task\": ["
            + "{\"id\": 3001, \"state\": \"13\", \"billtype\": 801, \"tasktypeid\": 901},"
            + "{\"id\": 3002, \"state\": \"0\", \"billtype\": 801, \"tasktypeid\": 901},"
            + "{\"id\": 3003, \"state\": \"0\", \"billtype\": 801, \"tasktypeid\": 901}],"
            + "\"task_statechange\": [{\"id\": 9001, \"jobid\": 3003, \"operation\": \"3\", \"oldjobstate\": \"13\","
            + " \"newjobstate\": \"0\", \"operationnum\": 1}]},"
            + "\"events\": [[\"changeTaskState\", [3001, 3002, 3003], {}, false]]}";
        assertEquals(List.of("saved task_task 3003", "saved task_statechange 1000001", "return changeTaskState: null"), Host.run(scenario));
        assertEquals(List.of("13", "0", "13"), List.of(Store.byId("task_task", 3001L).getString("state"),
            Store.byId("task_task", 3002L).getString("state"), Store.byId("task_task", 3003L).getString("state")));
    }
}
