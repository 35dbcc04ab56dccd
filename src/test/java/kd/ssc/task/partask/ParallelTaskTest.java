/*
 * Drives the parallel-task plugins from scenario files through Host, then checks both the logged
 * lines and the rows Store holds afterwards. The first test publishes two start-node messages and
 * consumes each one, saving a task, an instance node and a current node before the ack. The second
 * test completes two parent tasks and creates the next node they share, exactly once.
 */
package kd.ssc.task.partask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The parallel tasks of a workflow node: the instance, the start messages, their consumer, the nodes and the join node. */
class ParallelTaskTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/partask/";

    /**
     * Flattens each stored row of the entity, in Store order, into its chosen fields joined by
     * "|", so a whole table compares as one list. Dotted names such as "tasktypeid.id" read a
     * referenced id.
     */
    private static List<String> rows(String entity, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(row.getString(field));
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    @Test
    void publishedStartNodesBecomeNodesWithTheirTasks() throws Exception {
        // Both %d slots take the same digit: String.format(msg, 1, 1) gives nextNodeDefId
        // "100_11_21" and nextNodeTypeId 21.
        String msg = "{\"billId\":\"3000000001\",\"billTypeId\":11,\"defId\":41,\"instanceId\":1000001,\"nextNodeDefId\":\"100_11_2%d\","
                + "\"nextNodeTypeId\":2%d,\"sscid\":100,\"workflowId\":9001}";
        // Ids rise by one across saves and publishes, so each message's ack (1000002, then
        // 1000006) comes only after its task and node rows are saved.
        assertEquals(List.of("saved task_partaskinst 1000001",
                "publish ssc/kd.ssc.task.ssc_partask_queue 1000002: " + String.format(msg, 1, 1),
                "saved task_task 1000003", "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务已创建。",
                "saved task_partaskinstnode 1000004", "saved task_partaskcurnode 1000005", "ack 1000002",
                "publish ssc/kd.ssc.task.ssc_partask_queue 1000006: " + String.format(msg, 2, 2),
                "saved task_task 1000007", "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务已创建。",
                "saved task_partaskinstnode 1000008", "saved task_partaskcurnode 1000009", "ack 1000006",
                "return publishInialMessage: true"), Host.runFile(DIR + "partask-create.json"));
        assertEquals(List.of("费用报销单-3000000001SSC41|0|9001"), rows("task_partaskinst", "subject", "ptstatus", "workflowid"));
        // Task types 21 and 22 repeat each message's nextNodeTypeId, and assignid repeats the
        // workflowId 9001.
        assertEquals(List.of("1000003|21|2|9001", "1000007|22|2|9001"), rows("task_task", "id", "tasktypeid.id", "source", "assignid"));
        // Start nodes have parenttaskid 0.
        assertEquals(List.of("1000001|1000003|100_11_21|0|0|0", "1000001|1000007|100_11_22|0|0|0"),
                rows("task_partaskinstnode", "instantid", "taskid", "nodedefid", "state", "parenttaskid", "taskstate"));
        // Both current nodes point at the same next node, 100_11_23.
        assertEquals(List.of("1000003|100_11_23|0", "1000007|100_11_23|0"),
                rows("task_partaskcurnode", "curtaskid", "nextnodedefid", "status"));
    }

    @Test
    void theJoinNodeWaitsForBothParentsAndIsCreatedOnce() throws Exception {
        // createNewNode first gives -2, before any parent has completed. Once parents 61 and 62
        // complete, it writes one instance node per parent, swaps current nodes 81 and 82 for new
        // ones and returns the new task id 1000001. Asked again, it gives -1.
        assertEquals(List.of("return createNewNode: -2",
                "saved task_partaskinstnode 71", "saved task_partaskcurnode 81", "return updateTableAfterNodeTaskComplete: null",
                "saved task_partaskinstnode 72", "saved task_partaskcurnode 82", "return updateTableAfterNodeTaskComplete: null",
                "saved task_task 1000001", "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务已创建。",
                "saved task_partaskinstnode 1000002", "saved task_partaskinstnode 1000003",
                "deleted task_partaskcurnode 81", "deleted task_partaskcurnode 82",
                "saved task_partaskcurnode 1000004", "saved task_partaskcurnode 1000005",
                "return createNewNode: 1000001", "return createNewNode: -1"), Host.runFile(DIR + "partask-join-node.json"));
        assertEquals(List.of("61|1", "62|1", "1000001|0", "1000001|0"), rows("task_partaskinstnode", "taskid", "state"));
        // Rows 2 and 3 are the new ones, each linking task 1000001 back to one parent and that
        // parent's type.
        assertEquals(List.of("61|21", "62|22"), rows("task_partaskinstnode", "parenttaskid", "parenttype").subList(2, 4));
    }
}
