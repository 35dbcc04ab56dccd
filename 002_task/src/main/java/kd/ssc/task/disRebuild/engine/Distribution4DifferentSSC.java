/*
 * Runs one center's list of task ids on a single thread. Each id goes through the exception,
 * metric and sync wrappers, and the tasks that were distributed are collected and handed to one
 * afterDisBatch call, followed by a log of the counts. The one ctx is reused for every task in
 * turn.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * Automatic distribution of the waiting tasks of one sharing center, task by task under the
 * distribution lock; the batch steps run once for the tasks distributed.
 */
public class Distribution4DifferentSSC implements Runnable {

    private static final Log log = LogFactory.getLog(Distribution4DifferentSSC.class);

    private Long sscId;

    private DisRequestCtx ctx;

    private List<Long> taskIds;

    public Distribution4DifferentSSC(Long sscId, DisRequestCtx ctx, List<Long> taskIds) {
        this.sscId = sscId;
        this.ctx = ctx;
        this.taskIds = taskIds;
    }

    @Override
    public void run() {
        // The exception wrapper is outermost, so a failure inside timing or the sync step becomes
        // false and the loop moves on to the next task.
        CoreDistribution distribution = new CoreDistributionExceptionWrapper(
                new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        List<DynamicObject> disTaskList = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            if (distribution.distribute4Single(ctx, taskId)) {
                // Read right after distribute4Single while ctx still holds this task; the next
                // iteration replaces it.
                disTaskList.add(ctx.getDisTask());
            }
        }
        // Called even when nothing was distributed, with an empty list.
        OtherUtil.afterDisBatch(ctx.getDisType(), disTaskList);
        log.info("自动分配，共享中心：" + sscId + "，任务数：" + taskIds.size() + "，分配成功：" + disTaskList.size());
    }
}
