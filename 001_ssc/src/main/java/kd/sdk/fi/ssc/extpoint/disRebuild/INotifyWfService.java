package kd.sdk.fi.ssc.extpoint.disRebuild;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * Extension point of distribution: tells the workflow who now handles a distributed task.
 */
public interface INotifyWfService {

    /**
     * Gets the distributed task and whether its distribution succeeded.
     */
    void notifyWf(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess);
}
