/*
 * Retries one task through the same wrapper chain the batch run uses. The batch follow-up runs for
 * that single task only when it was distributed, and any failure comes back as false instead of an
 * exception.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.Collections;

import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * Retry of a task whose distribution failed, from the distribution monitor.
 */
public class Distribution4MonitorRetry {

    public static boolean distribute4Single(DisRequestCtx ctx, long taskId) {
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(
                new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        boolean result = distribution.distribute4Single(ctx, taskId);
        if (result) {
            // The batch step receives a one-element list and is skipped on failure.
            OtherUtil.afterDisBatch(ctx.getDisType(), Collections.singletonList(ctx.getDisTask()));
        }
        return result;
    }
}
