/*
 * Decides whether a task type id names a quality-check task type, by reading that type's
 * qualityjudge field from task_tasktype and comparing it with the QUACHECKTASK task property
 * value.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务类型工具
 */
public class TaskTypeUtil {

    /**
     * 任务类型是否为质检任务（任务属性 qualityjudge 为质检任务）
     *
     * @param taskTypeId 任务类型id
     * @return 是质检任务类型时为 true
     */
    public static boolean isQualityCheckTaskType(String taskTypeId) {
        if (StringUtils.isEmpty(taskTypeId)) {
            return false;
        }
        // Long.valueOf throws NumberFormatException for a non-numeric id. An id with no matching
        // row gives null, and so false.
        DynamicObject taskType = QueryServiceHelper.queryOne("task_tasktype", "id,qualityjudge",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(taskTypeId))});
        return taskType != null && TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskType.getString("qualityjudge"));
    }
}
