/*
 * Counts a center's current tasks in three states, with one query per state. The counts are packed
 * into TaskTaskData in the order waiting for assignment, waiting for processing, paused.
 */
package kd.ssc.task.business.boardv2.query;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.pojo.TaskTaskData;

/**
 * 共享中心当前任务（task_task）的实时统计。
 */
public class TaskDataProcessor {

    public TaskTaskData realTimeQuery(long sscId) {
        return new TaskTaskData(count(sscId, TaskStateEnum.TO_BE_DIS.getValue()),
                count(sscId, TaskStateEnum.TO_BE_AUDIT.getValue()), count(sscId, TaskStateEnum.PAUSE.getValue()));
    }

    private int count(long sscId, String state) {
        QFilter filter = new QFilter("sscid", "=", sscId).and("state", "=", state)
                .and("qualitysamplelibrary", "=", 0L);
        // The count is the number of id rows loaded.
        return QueryServiceHelper.query("task_task", "id", filter.toArray()).size();
    }
}
