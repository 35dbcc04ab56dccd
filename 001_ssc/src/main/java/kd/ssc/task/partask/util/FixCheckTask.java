/*
 * Recreates a follow-up review task from a finished one. It reads the finished task's bill, bill
 * type, task type, sharing center and workflow assignment from task_taskhistory, then passes them
 * as one parameter map to the task service's createTask through the dispatch service.
 */
package kd.ssc.task.partask.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 复核任务补偿：审核完成后没有发起下一个复核任务时，按已完成任务重新创建
 */
public class FixCheckTask {

    private static final Log log = LogFactory.getLog(FixCheckTask.class);

    /**
     * 按历史任务（task_taskhistory）的单据和流程待办重新创建任务
     */
    public static void fixNextCheckTask(Long taskId) {
        // When no history row has this id, queryOne gives null; that case is logged and no task is
        // created.
        DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory",
                "id,billid,billtype,tasktypeid,sscid,assignid", new QFilter("id", "=", taskId).toArray());
        if (hisTask == null) {
            log.info("复核任务补偿：历史任务不存在，taskId = " + taskId);
            return;
        }
        // The map keys and value types must match what the remote createTask reads: billId and
        // assignId go as text, the other ids as longs.
        Map<String, Object> params = new HashMap<>(8);
        params.put("billId", hisTask.getString("billid"));
        params.put("billTypeId", hisTask.getLong("billtype"));
        params.put("taskTypeId", hisTask.getLong("tasktypeid"));
        params.put("sscId", hisTask.getLong("sscid"));
        params.put("assignId", hisTask.getString("assignid"));
        DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService", "createTask", new Object[]{params});
    }
}
