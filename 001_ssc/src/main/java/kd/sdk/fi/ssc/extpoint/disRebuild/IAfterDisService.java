package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * Extension point of distribution: what follows once tasks have been distributed.
 */
public interface IAfterDisService {

    /**
     * @param disType   the kind of distribution
     * @param disTask   the distributed task
     * @param isSuccess whether the distribution succeeded
     */
    void afterDisSingle(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess);

    /**
     * @param disType     the kind of distribution
     * @param disTaskList the tasks distributed in one batch
     */
    void afterDisBatch(DisTypeEnum disType, List<DynamicObject> disTaskList);
}
