/*
 * Hands task pre-distribution to a background pool: it checks the center id and task ids from the
 * context, queues a PreDistributionPoolExecutor, and returns at once.
 */
package kd.ssc.eventSend.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ssc.eventSend.core.SscEventContext;
import kd.ssc.eventSend.poolexecutor.PreDistributionPoolExecutor;

/**
 * 预分配事件，异步执行任务预分配
 */
public class PreDistributeEvent implements SscSendEvent {
    @Override
    public Map<String, Object> event(SscEventContext ctx) {
        Long sscId = ctx.getSscId();
        List<Long> taskIdList = ctx.getTaskIdList();
        // A null or non-positive center id, or no tasks, yields an empty map with no success key.
        if (sscId == null || sscId <= 0 || taskIdList == null || taskIdList.isEmpty()) {
            return new HashMap<>();
        }

        PreDistributionPoolExecutor executor = new PreDistributionPoolExecutor(sscId, taskIdList);
        executor.execute();

        // Success here only means the job was queued.
        Map<String, Object> rtnMap = new HashMap<>();
        rtnMap.put("success", "true");
        return rtnMap;
    }
}
