/*
 * Contract for storing one TaskLogRecordDTO; TaskLogFacadeImpl writes it to task_logrecord.
 */
package kd.ssc.task.face;

import kd.ssc.task.dto.TaskLogRecordDTO;

/**
 * 任务日志记录
 */
public interface TaskLogFacade {

    void saveTaskLogRecord(TaskLogRecordDTO record);
}
