/*
 * Runs single-task distribution through a delegate CoreDistribution only while a per-task
 * distribution lock is held. The no-argument constructor wraps a plain CoreDistribution, and the
 * setter can replace the delegate.
 */
package kd.ssc.task.disRebuild.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.util.DistributionLockUtil;

public class CoreDistributionSyncWrapper extends CoreDistribution{

    private CoreDistribution distribution;

    public CoreDistributionSyncWrapper(){
        distribution = new CoreDistribution();
    }

    public CoreDistributionSyncWrapper(CoreDistribution distribution){
        this.distribution = distribution;
    }
    
    @Override
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        requestCtx.setDisTaskId(taskId);
        DynamicObject task = requestCtx.getDisTask();

        // 加锁，仅获取到锁时才执行分配
        DistributionLockUtil lock = new DistributionLockUtil();
        String poolType = task.getString("pooltype");
        String taskState = task.getString("state");
        // The lock is keyed by task id, pool type, state and distribution type. If the lock is not
        // obtained, the delegate is skipped.
        if (lock.getLock(taskId, poolType, taskState, requestCtx.getDisType())) {
            try {
                //执行分配逻辑
                distribution.distribute4Single(requestCtx,taskId);
            } finally {
                lock.releaseLock(taskId);
            }
        }
        // Returns true in every case, including when the lock was not obtained; the delegate's
        // result is not used.
        return true;
    }

    public CoreDistribution getDistribution() {
        return distribution;
    }

    public void setDistribution(CoreDistribution distribution) {
        this.distribution = distribution;
    }
}
