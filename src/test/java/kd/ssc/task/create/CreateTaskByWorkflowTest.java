/*
 * The first test replays one scenario. It creates a task for a workflow node, tells the workflow,
 * and then fails for a bill whose business bill has no bill task. The second test edits the
 * scenario: the first task-bill child gets taskoriginal "1", the plugin becomes CreateTask4Rule,
 * and a single createTask call is made. That call fails and is stored as a log record and an
 * exception record.
 */
package kd.ssc.task.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** A task created for a bill from a workflow node: CreateTaskWrapper, CreateTaskByMService, CreateTaskByWorkflow. */
class CreateTaskByWorkflowTest {
    /**
     * Both tests start from this one scenario; the second test edits its own parsed copy.
     */
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/create/create-task-by-workflow.json";

    @Test
    void createsTheTaskOfTheNodeAndRefusesABillWithoutBillTasks() throws Exception {
        // Bill 3000000002 matches business bill 12, which has no bill task. The exception names
        // the bill, its entity and the matched business bill.
        assertEquals(List.of("saved task_task 1000001",
                "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务已创建。",
                "return createTask4HRActivity: {\"taskId\":1000001}",
                "error: kd.bos.exception.KDException: 该单据匹配到的业务单据未配置单据任务，请检查。进入共享失败的单据ID为：3000000002，"
                        + " 单据实体为：er_dailyreimbursebill，匹配到的业务单据ID为：12。"), Host.runFile(FILE));
        DynamicObject task = Store.byId("task_task", 1000001L);
        // The task's bill, bill number, bill type 11, task type 21, assign id 9001, source, source
        // type, centre 100 and applier 7, joined with "|".
        assertEquals("3000000001|FYBX-001|11|21|9001|3|1|100|7", String.join("|", task.getString("billid"),
                task.getString("billnumber"), task.getString("billtype.id"), task.getString("tasktypeid.id"),
                task.getString("assignid"), task.getString("source"), task.getString("sourcetype"),
                task.getString("sscid.id"), task.getString("applier")));
    }

    @Test
    void aWrongTaskCreateMethodIsLoggedAsNotCompensable() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.getJSONObject("data").getJSONArray("task_taskbill_child").getJSONObject(0).put("taskoriginal", "1");
        s.put("plugin", "kd.ssc.task.create.CreateTask4Rule");
        // The ids 21, 11, 3000000001 and 9001 reappear as taskTypeId, billTypeId, billId and
        // assignId in the stored request below.
        s.put("events", JSONArray.parseArray("[[\"createTask\", 21, 11, \"3000000001\", 100, \"audit\", \"unaudit\", 0, \"9001\"]]"));
        // The log record is saved before the exception record, so their ids are 1000001 and
        // 1000002.
        assertEquals(List.of("saved task_logrecord 1000001", "saved task_exceptionrecord 1000002",
                "error: kd.bos.exception.KDException: 业务单据任务创建方式配置有误。"), Host.run(s));
        DynamicObject record = Store.byId("task_exceptionrecord", 1000002L);
        // iscompensate 0 marks the failure as not compensable.
        assertEquals("3000000001|er_dailyreimbursebill|task_createmethod|0|SSCTask|NextGeneration", String.join("|",
                record.getString("billid"), record.getString("billtype"), record.getString("exceptiontype"),
                record.getString("iscompensate"), record.getString("interfacetype"), record.getString("sourcesystem")));
        assertEquals("{\"billId\":\"3000000001\",\"billTypeId\":\"11\",\"taskTypeId\":\"21\",\"assignId\":\"9001\"}",
                record.getString("requestparam_tag"));
        // errormsg holds the message key, not the shown text.
        assertEquals("fi.ssc.taskCreateMethod", Store.byId("task_logrecord", 1000001L).getString("errormsg"));
    }
}
