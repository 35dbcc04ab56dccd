package kd.ssc.task.dis;

import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.task.disRebuild.engine.Distribution;

/**
 * 按条件自动分配待分配的任务
 */
public class TaskAutoDisTaskPro {

    /**
     * @param unDisFilter   待分配任务的条件
     * @param disTaskSource 分配来源
     * @param sync          是否同步分配
     */
    public void autdoDis(QFilter unDisFilter, DisTaskSourceEnum disTaskSource, boolean sync) {
        // Only delegates: the filter, source and sync flag go to Distribution.autoDistribution
        // unchanged.
        Distribution.autoDistribution(unDisFilter, disTaskSource, sync);
    }
}
