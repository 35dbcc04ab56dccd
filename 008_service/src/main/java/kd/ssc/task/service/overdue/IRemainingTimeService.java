package kd.ssc.task.service.overdue;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * 任务剩余时间计算服务（可被扩展插件替换）
 */
public interface IRemainingTimeService {

    /**
     * @param taskData   任务数据（id,receivetime,sscid,timeliness,warntime...）
     * @param isQuality  是否质检任务
     * @param callSource 调用来源
     * @param paramMap   扩展参数
     * @return 任务id与剩余时间信息
     */
    Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData, boolean isQuality, String callSource,
            Map<String, Object> paramMap);
}
