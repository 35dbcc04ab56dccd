package kd.ssc.task.disRebuild.core;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.DisExceptionUtil;

/**
 * Decorator that turns a failed distribution of one task into false, after recording the failure
 * (DisExceptionUtil), so that a batch goes on with its next task.
 */
public class CoreDistributionExceptionWrapper extends CoreDistribution {

    private static final Log log = LogFactory.getLog(CoreDistributionExceptionWrapper.class);

    /**
     * Only distribute4Single is passed to the wrapped engine; the other inherited methods run this
     * class's own base code.
     */
    private CoreDistribution distribution;

    public CoreDistributionExceptionWrapper(CoreDistribution distribution) {
        this.distribution = distribution;
    }

    @Override
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        try {
            return distribution.distribute4Single(requestCtx, taskId);
        } catch (Throwable e) {
            log.error("CoreDistributionExceptionWrapper: task " + taskId + " not distributed", e);
            DisExceptionUtil.saveMonitorException(taskId, requestCtx.getDisType(), e);
            return false;
        }
    }

    public CoreDistribution getDistribution() {
        return distribution;
    }
}
