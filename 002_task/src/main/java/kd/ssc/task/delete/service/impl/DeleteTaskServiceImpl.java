/*
 * Deletes one task from task_task together with its task_statechange rows (matched by jobid) and
 * its task_partaskinstnode rows (matched by taskid), then logs the count. Only the task_task count
 * decides the result.
 */
package kd.ssc.task.delete.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除任务服务：删除任务及其实例数据（状态变更、并行任务实例节点）
 */
public class DeleteTaskServiceImpl {

    private static final Log log = LogFactory.getLog(DeleteTaskServiceImpl.class);

    /**
     * 删除任务（含实例）
     *
     * @param taskDo 任务
     * @return 是否删除了任务
     */
    public boolean deleteTaskAndInst(DynamicObject taskDo) {
        // A null task deletes nothing and reports false.
        if (taskDo == null) {
            return false;
        }
        long taskId = taskDo.getLong("id");
        int count = DeleteServiceHelper.delete("task_task", new QFilter[]{new QFilter("id", "=", taskId)});
        // The dependent deletes run even when no task row was removed, so leftover rows for that
        // id are still cleared. They are separate calls whose counts are not checked.
        DeleteServiceHelper.delete("task_statechange", new QFilter[]{new QFilter("jobid", "=", taskId)});
        DeleteServiceHelper.delete("task_partaskinstnode", new QFilter[]{new QFilter("taskid", "=", taskId)});
        log.info("DeleteTaskServiceImpl.deleteTaskAndInst taskId = {}, count = {}", taskId, count);
        return count > 0;
    }
}
