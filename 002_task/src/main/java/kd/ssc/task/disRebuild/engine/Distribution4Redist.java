/*
 * Two entry points with different guarantees. matchAllRule4Single uses a plain CoreDistribution,
 * so only per-rule errors are caught and the rest reach the caller. distribute4Single uses the
 * wrapper chain and runs afterDisBatch for the one task only on success.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * Redistribution: the matching of all rules of a task (manual distribution, pre-distribution)
 * and the distribution of a released task.
 */
public class Distribution4Redist {

    /**
     * @return 规则ID - 匹配的用户组ID
     */
    public static Map<Long, Set<Long>> matchAllRule4Single(DisRequestCtx ctx, long taskId, boolean isRectification,
                                                           List<Long> errRuleDyns) {
        // Stored on the context before matching, so anything that reads the context during
        // matching sees the flag.
        ctx.setRectification(isRectification);
        // None of the wrappers used by distribute4Single apply here, so there is no timing log and
        // no conversion of errors to false.
        return new CoreDistribution().matchAllRule4Single(ctx, taskId, errRuleDyns);
    }

    public static boolean distribute4Single(DisRequestCtx ctx, long taskId) {
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(
                new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        boolean result = distribution.distribute4Single(ctx, taskId);
        if (result) {
            OtherUtil.afterDisBatch(ctx.getDisType(), Collections.singletonList(ctx.getDisTask()));
        }
        return result;
    }
}
