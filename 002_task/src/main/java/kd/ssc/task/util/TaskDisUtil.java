/*
 * Matches a rule's org to a task's org by equality; a null rule org never matches.
 */
package kd.ssc.task.util;

/**
 * 任务分配的匹配工具
 */
public class TaskDisUtil {

    /**
     * 分配规则的组织范围是否匹配任务的组织
     */
    public static boolean orgMatch(Long ruleOrgId, Long taskOrgId) {
        return ruleOrgId != null && ruleOrgId.equals(taskOrgId);
    }
}
