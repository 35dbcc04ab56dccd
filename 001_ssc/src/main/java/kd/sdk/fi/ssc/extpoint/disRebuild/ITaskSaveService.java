package kd.sdk.fi.ssc.extpoint.disRebuild;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * Extension point of distribution: saves a distributed task.
 */
public interface ITaskSaveService {

    /**
     * Gets the distributed task, its distribution kind and whether it succeeded.
     */
    void saveTask(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess);
}
