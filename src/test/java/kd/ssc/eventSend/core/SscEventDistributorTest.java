/*
 * Runs two scenario files through Host and compares the whole output with a list of lines in
 * order, so an extra, missing or reordered call fails the test.
 */
package kd.ssc.eventSend.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;

class SscEventDistributorTest {

    @Test
    void preDistributeAndPersonChangeReachTheirServicesAndACentreOfZeroSendsNothing() throws Exception {
        // Every "eventTime" followed by digits is rewritten to "eventTime":T, so the comparison
        // does not depend on that number. The second preDistribute return has no invoke before it,
        // which is the centre of zero sending nothing.
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/eventSend/core/ssc-event-distributor.json").stream()
            .map(l -> l.replaceAll("\"eventTime\":\\d+", "\"eventTime\":T")).collect(Collectors.toList());
        // of the three tasks of the HR centre only the one an HR activity made goes out; the quality-judge task and
        // the workflow task are dropped
        assertEquals(List.of("invoke ssc.task.ITaskService.taskPreDistribute [{\"sscId\":100,\"taskIdList\":[1,2]}]",
            "return preDistribute: null",
            "return preDistribute: null",
            "invoke hr.hrcs.IHrTaskEventService.personChange [[{\"billEntityType\":\"hr_leavebill\",\"billId\":5001,"
                + "\"eventTime\":T,\"eventType\":\"1\",\"personId\":7,\"poolType\":\"1\",\"state\":\"1\",\"taskId\":1}]]",
            "return personChangeNotify: null"), lines);
    }

    @Test
    void taskSyncOfAListOrOneTaskReachesTheCentresServiceAndACentreWithoutOneSendsNothing() throws Exception {
        // Task ids 1 and 2 go out as one update and task 3 alone as an insert; the last return has
        // no invoke before it, which is the centre without a service.
        assertEquals(List.of(
            "invoke hr.hrcs.IHrTaskSyncService.taskSync [{\"dataChangeType\":\"update\",\"entityNumber\":\"task_task\",\"isFullSync\":false,\"sscId\":100,\"taskIds\":[1,2]}]",
            "return taskSyncData: null",
            "invoke hr.hrcs.IHrTaskSyncService.taskSync [{\"dataChangeType\":\"insert\",\"entityNumber\":\"task_task\",\"isFullSync\":false,\"sscId\":100,\"taskIds\":[3]}]",
            "return taskSyncData: null",
            "return taskSyncData: null"), Host.runFile("src/test/resources/scenarios/kd/ssc/eventSend/core/task-sync-data.json"));
    }
}
