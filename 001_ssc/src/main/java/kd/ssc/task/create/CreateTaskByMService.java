/*
 * Finds the task configuration of the bill type, picks the entry for the requested task type, and
 * delegates to the workflow creator with that entry's child settings. It then marks the task's
 * source as MService and records the source type on the task. sourceType is held in a field
 * between createTask and packTask, which the inherited flow calls later.
 */
package kd.ssc.task.create;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.Source;

/**
 * 微服务场景（工作流共享节点）创建任务：按业务单据中该任务类型的单据任务配置创建，
 * 工作流任务ID（wfTaskId）和来源类型（sourceType）取自扩展参数。
 */
public class CreateTaskByMService extends CreateTaskByWorkflow {

    private static final Log log = LogFactory.getLog(CreateTaskByMService.class);

    private String sourceType;

    /**
     * @return 任务ID，业务单据未配置该任务类型或任务已存在时为0
     */
    public long createTask(Long taskTypeId, Long billTypeId, String billId, Map<String, Object> extParams) {
        // Loads the task_taskbill configuration whose primary key is the bill type id. A missing
        // configuration fails at the loop below.
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(billTypeId, "task_taskbill");
        Object wfTaskId = extParams.get("wfTaskId");
        // Kept as text for packTask; a missing key leaves it null.
        this.sourceType = extParams.get("sourceType") == null ? null : String.valueOf(extParams.get("sourceType"));
        for (DynamicObject entry : taskBill.getDynamicObjectCollection("entryentity")) {
            // Only the first entry for the task type is used. For example, with entries for types
            // 5 and 7 and taskTypeId 7, the second entry is used.
            if (entry.getLong("tasktype.id") == taskTypeId) {
                DynamicObject child = BusinessDataServiceHelper.loadSingle(entry.getLong("childpkid"), "task_taskbill_child");
                // The wfTaskId, if present, becomes the assignment id that the duplicate check
                // compares.
                return createTask(taskTypeId, billTypeId, billId, taskBill.getLong("ssccenter.id"),
                        child.getString("executeoprtnumber"), child.getString("reverseoprtnumber"),
                        child.getLong("tasksubjectid"), wfTaskId == null ? null : String.valueOf(wfTaskId));
            }
        }
        log.info("CreateTaskByMService.createTask: 业务单据未配置任务类型, billTypeId = {}, taskTypeId = {}", billTypeId, taskTypeId);
        return 0L;
    }

    @Override
    protected void afterPrepareTaskData() {
        // Sets source after the parent's setup, so MService replaces whatever source the parent
        // chose.
        super.afterPrepareTaskData();
        source = Source.MService.getValue();
    }

    @Override
    protected void packTask() {
        super.packTask();
        // Added after the parent has built the task, so no other field changes.
        task.set("sourcetype", sourceType);
    }
}
