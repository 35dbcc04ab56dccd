/*
 * Runs CalRemainingTime in a fixed order. It parses the task data set into jobs and their
 * state-change lists, then computes each job's remaining time. Unless the call only asks for the
 * numbers, it then writes the results and, for quality tasks, passes them on to the sample
 * library.
 */
package kd.ssc.task.service.overdue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

/**
 * 默认的剩余时间计算：按工作日历算出各任务的剩余时间、耗时和超期状态，写回任务；
 * 调用来源"4"只计算不写库；质检任务超期时同时更新样本库的超期状态
 */
public class RemainingTimeServiceImpl implements IRemainingTimeService {

    private static final Log log = LogFactory.getLog(RemainingTimeServiceImpl.class);

    /**
     * 只计算、不写库的调用来源
     */
    private static final String CALLSOURCE_NODB = "4";

    @Override
    public Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData, boolean isQuality, String callSource,
            Map<String, Object> paramMap) {
        CalRemainingTime cal = new CalRemainingTime();
        // Both maps start empty and are filled by parseJobData; they are then the only input to
        // getReminderTimeMap.
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList = new HashMap<>(16);
        cal.parseJobData(jobId_simpleJob, jobId_simpleJobStateChangeList, taskData, isQuality);
        Map<Long, RemainingTimeInfo> remainingTime = cal.getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStateChangeList);
        log.info(String.format("RemainingTimeServiceImpl.calRemainingTime: callSource = %s, isQuality = %s, size = %s",
                callSource, isQuality, remainingTime.size()));
        if (CALLSOURCE_NODB.equals(callSource)) {
            return remainingTime;
        }
        // Task rows are written before the sample library update, and both steps get the same
        // result map.
        cal.updateToDB2(remainingTime);
        if (isQuality) {
            QualityCheckSchemeUtil.changeQualitySampleLib(remainingTime);
        }
        return remainingTime;
    }
}
