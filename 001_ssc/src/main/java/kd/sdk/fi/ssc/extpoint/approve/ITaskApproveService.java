package kd.sdk.fi.ssc.extpoint.approve;

import java.util.Map;

/**
 * Extension point of approval: told before and after a task is approved, whatever the bill does.
 */
public interface ITaskApproveService {

    /**
     * @param taskId 任务id
     * @param key    审核操作Key（bar_pass、bd_nopass、bar_repulse）
     * @param map    审核参数
     */
    void beforeApproveOperation(Long taskId, String key, Map<String, String> map);

    /**
     * @param hisTaskId 审核生成的历史任务id，审核失败时为0
     */
    void afterApproveOperation(Long hisTaskId, String key, Map<String, String> map);
}
