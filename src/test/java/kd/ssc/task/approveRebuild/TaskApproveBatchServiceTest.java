/*
 * Checks the batch task service in two scenarios. A batch complete moves each accepted task to
 * history with a state-change record and returns the new history ids. A batch delete removes each
 * accepted task, sends a person-change notice and syncs each centre separately. In both, a task
 * that fails a check is reported inside a warn response with code SSC_2001 while the others go
 * ahead; for complete, an empty list is refused with SSC_1001.
 */
package kd.ssc.task.approveRebuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class TaskApproveBatchServiceTest {

    @Test
    void aBatchCompletesTheHrHandleTasksAndReportsTheOthersAndAnEmptyListIsRefused() throws Exception {
        // Task 3000000202 is saved once before it is moved to history, while 3000000201 moves
        // straight away. The returned list holds the history ids 1000001 and 1000003, and the
        // refused task 3000000203 appears only in the msg array.
        assertEquals(List.of("saved task_taskhistory 1000001", "deleted task_task 3000000201", "saved task_statechangehis 1000002",
            "saved task_task 3000000202", "saved task_taskhistory 1000003", "deleted task_task 3000000202",
            "saved task_statechangehis 1000004",
            "return doTaskApproveByComplete: {\"data\":{\"hisTaskIdList\":[1000001,1000003]},\"errCode\":\"SSC_2001\","
                + "\"msg\":\"[{\\\"msg\\\":\\\"非“人力共享中心”的“办理任务”不能进行任务完成。\\\",\\\"msgType\\\":\\\"warn\\\","
                + "\\\"errCode\\\":\\\"SSC_2001\\\",\\\"taskId\\\":3000000203}]\",\"msgType\":\"warn\",\"success\":\"false\"}",
            "return doTaskApproveByComplete: {\"errCode\":\"SSC_1001\",\"msg\":\"请求参数list为空\",\"msgType\":\"warn\",\"success\":\"false\"}"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/approveRebuild/approve-batch-complete.json"));
        // History row 1000003 is the one built from task 3000000202.
        DynamicObject unassigned = Store.byId("task_taskhistory", 1000003L);
        // It keeps its source task id and ends with state 25 and person 3000001001.
        assertEquals(List.of("3000000202", "25", "3000001001"), List.of(unassigned.getString("sourcetaskid"),
            unassigned.getString("state"), unassigned.getString("personid")));
        // The refused task is still stored, with state 13.
        assertEquals("13", Store.byId("task_task", 3000000203L).getString("state"));
    }

    @Test
    void aBatchDeleteSyncsEveryCentreAndSendsNoDeleteNoticeForATaskHeldByAnother() throws Exception {
        // Each format is filled with the bill id and the task id. eventTime is turned into T in
        // the actual lines as well, so the comparison does not depend on its value.
        String notice = "invoke fi.er.IPersonChangeService.personChange [[{\"billEntityType\":\"er_dailyreimbursebill\",\"billId\":%d,"
            + "\"eventTime\":T,\"eventType\":\"8\",\"personId\":3000001001,\"poolType\":\"1\",\"state\":\"13\",\"taskId\":%d}]]";
        // Filled with the centre id and the task id: one sync for centre 200 and one for centre
        // 300.
        String sync = "invoke fi.er.ITaskSyncService.sync [{\"dataChangeType\":\"delete\",\"entityNumber\":\"task_task\","
            + "\"isFullSync\":false,\"sscId\":%d,\"taskIds\":[%d]}]";
        // Each notice follows its own delete, and both syncs come only after all deletes. Task
        // 3000000203 is not deleted and is reported with SSC_2003 inside the SSC_2001 response.
        assertEquals(List.of("deleted task_task 3000000201", String.format(notice, 6201, 3000000201L),
            "deleted task_task 3000000202", String.format(notice, 6202, 3000000202L),
            String.format(sync, 200, 3000000201L), String.format(sync, 300, 3000000202L),
            "return doTaskDeleteByTaskId: {\"data\":{\"taskIdList\":[3000000201,3000000202]},\"errCode\":\"SSC_2001\","
                + "\"msg\":\"[{\\\"msg\\\":\\\"该任务已处理，处理人与当前共享任务处理人不同。\\\",\\\"msgType\\\":\\\"warn\\\","
                + "\\\"errCode\\\":\\\"SSC_2003\\\",\\\"taskId\\\":3000000203}]\",\"msgType\":\"warn\",\"success\":\"false\"}"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/approveRebuild/approve-batch-delete.json").stream()
                .map(l -> l.replaceAll("\"eventTime\":\\d+", "\"eventTime\":T")).collect(Collectors.toList()));
    }
}
