package kd.sdk.fi.ssc.extpoint.approve;

import java.util.Map;

/**
 * Extension point of cancelling a pend: checks a task before its pend is cancelled.
 */
public interface ITaskCancelPendService {

    /**
     * @return null or empty to let the cancel go on; a "success" of "false" stops it with the map's
     *         errCode, msg and msgType
     */
    Map<String, Object> beforeCancelPend(Long taskId, Map<String, Object> paramMap);

    /**
     * Told after the pend is cancelled, with the cancel's result (its "success" is "true" or "false").
     */
    void afterCancelPend(Long taskId, Map<String, Object> paramMap, Map<String, Object> resultMap);
}
