package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * Extension point of distribution: records the state change of a distributed task.
 */
public interface IStateChangeService {

    /**
     * @param disTaskOldValue the task's values from before the distribution
     */
    void stateChange(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess, Map<String, Object> disTaskOldValue);
}
