/*
 * Deletes tasks by id one at a time. Each id is looked up in task_task, and the row found, or
 * null, goes to DeleteTaskServiceImpl, which removes the task with its state changes and instance
 * nodes. userId is only written to the log.
 */
package kd.ssc.task.delete.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.delete.service.impl.DeleteTaskServiceImpl;

/**
 * 删除任务（含实例数据）
 */
public class DeleteTaskUtil {

    private static final Log log = LogFactory.getLog(DeleteTaskUtil.class);

    /**
     * 批量删除任务
     *
     * @param taskIds 任务id
     * @param userId 操作人
     * @return 删除成功的任务id
     */
    public static Long[] deleteTasks(Long[] taskIds, long userId) {
        // A null array throws NullPointerException. Ids come back in input order, and ids that
        // were not deleted are omitted. A duplicate id finds no row the second time and is left
        // out.
        List<Long> deletedIds = new ArrayList<>(taskIds.length);
        // A null element fails when unboxed to long for deleteSingleTask.
        for (Long taskId : taskIds) {
            if (deleteSingleTask(taskId, userId)) {
                deletedIds.add(taskId);
            }
        }
        return deletedIds.toArray(new Long[0]);
    }

    /**
     * 删除单个任务
     *
     * @param taskId 任务id
     * @param userId 操作人
     * @return 是否删除了任务
     */
    public static boolean deleteSingleTask(long taskId, long userId) {
        // An id with no task row gives null, which deleteTaskAndInst turns into false without
        // deleting anything.
        DynamicObject taskDo = QueryServiceHelper.queryOne("task_task", "id",
                new QFilter[] {new QFilter("id", "=", taskId)});
        boolean success = new DeleteTaskServiceImpl().deleteTaskAndInst(taskDo);
        log.info("DeleteTaskUtil.deleteSingleTask taskId = {}, userId = {}, success = {}", taskId, userId, success);
        return success;
    }
}
