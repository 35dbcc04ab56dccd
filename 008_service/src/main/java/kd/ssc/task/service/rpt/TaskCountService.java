/*
 * Declares one operation, countTask, with no parameters and no result.
 */
package kd.ssc.task.service.rpt;

/**
 * 任务量统计：按各日期范围重算 task_counttask
 */
public interface TaskCountService {

    void countTask();
}
