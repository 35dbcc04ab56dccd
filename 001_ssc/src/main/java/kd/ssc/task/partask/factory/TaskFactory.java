/*
 * Creates the detail task of a multi-level task node by looking up the task type in the bill
 * type's configuration and passing that rule's execute and reverse operations and task subject to
 * CreateParTaskByWorkFlow.
 */
package kd.ssc.task.partask.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.create.CreateParTaskByWorkFlow;

/**
 * 按业务单据中该任务类型的单据任务配置，创建多级任务节点的明细任务。
 */
public class TaskFactory {

    private static final Log log = LogFactory.getLog(TaskFactory.class);

    /**
     * @return 明细任务ID，业务单据未配置该任务类型时为0
     */
    public static long createTaskByParTask(long taskTypeId, long billTypeId, String billId, String workFlowId) {
        // The task bill is loaded by id; its sharing center becomes the sscId of the new task.
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "task_taskbill");
        long sscId = billType.getLong("ssccenter.id");
        for (DynamicObject entry : billType.getDynamicObjectCollection("entryentity")) {
            // Entries are scanned in order and the first one with the matching task type is used.
            if (entry.getLong("tasktype.id") == taskTypeId) {
                // Operation numbers and the task subject come from the child rule row that the
                // entry references through childpkid.
                DynamicObject child = BusinessDataServiceHelper.loadSingle(entry.getLong("childpkid"), "task_taskbill_child");
                return new CreateParTaskByWorkFlow().createTask(taskTypeId, billTypeId, billId, sscId,
                        child.getString("executeoprtnumber"), child.getString("reverseoprtnumber"),
                        child.getLong("tasksubjectid"), workFlowId);
            }
        }
        log.info("TaskFactory.createTaskByParTask: 业务单据未配置任务类型, billTypeId = {}, taskTypeId = {}", billTypeId, taskTypeId);
        // 0 means the task type is not configured on this bill type and no task was created.
        return 0L;
    }
}
