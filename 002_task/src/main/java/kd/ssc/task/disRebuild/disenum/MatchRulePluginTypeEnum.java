package kd.ssc.task.disRebuild.disenum;

/**
 * Type of a match-rule plug-in (task_matchruleplugin.plugintype); plug-ins run in this order.
 */
public enum MatchRulePluginTypeEnum {
    /** 系统级：不依赖规则，如退回任务分配给原审核人 */
    SYSTEM("1"),
    /** 规则级：判断规则是否适用于任务 */
    RULE("2"),
    /** 用户组级：判断规则中的用户组是否适用于任务 */
    GROUP("3"),
    /** 用户级：在用户组中选出处理人 */
    USER("4");

    /**
     * CoreDistribution keys its plug-in map by this string, which must equal the stored
     * plugintype.
     */
    private String value;

    MatchRulePluginTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
