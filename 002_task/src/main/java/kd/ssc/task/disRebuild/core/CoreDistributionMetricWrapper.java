/*
 * Wraps another CoreDistribution and times its distribute4Single for one task. It logs the
 * distribution type, task id, outcome and milliseconds in finally, so the line is written even
 * when the wrapped call throws.
 */
package kd.ssc.task.disRebuild.core;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * Decorator that logs how long the distribution of one task took and how it ended.
 */
public class CoreDistributionMetricWrapper extends CoreDistribution {

    private static final Log log = LogFactory.getLog(CoreDistributionMetricWrapper.class);

    private CoreDistribution distribution;

    public CoreDistributionMetricWrapper(CoreDistribution distribution) {
        this.distribution = distribution;
    }

    @Override
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        long begin = System.currentTimeMillis();
        // Stays false when the wrapped call throws, so an exception is logged as result false
        // before it propagates.
        boolean success = false;
        try {
            success = distribution.distribute4Single(requestCtx, taskId);
            return success;
        } finally {
            log.info(String.format("任务分配，分配类型：%s，任务ID：%s，结果：%s，耗时：%s毫秒", requestCtx.getDisType(), taskId,
                    success, System.currentTimeMillis() - begin));
        }
    }

    public CoreDistribution getDistribution() {
        return distribution;
    }
}
