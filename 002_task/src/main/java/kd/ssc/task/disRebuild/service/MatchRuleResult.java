/*
 * Carries one task's match outcome, filled in by the match-rule plug-ins. It holds a success flag,
 * the matched rule, group and person IDs, a message, a JSON detail tree and an optional map from
 * each rule to its matched groups. Every field except the detail is read and written through plain
 * accessors.
 */
package kd.ssc.task.disRebuild.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * What the match-rule plug-ins decided for one task: the rule, group and person matched, and per
 * rule, group and user the detail of why (see ResultBuildUtil).
 */
public class MatchRuleResult {

    private boolean success;

    /**
     * The IDs are primitive longs, so they read as 0 until set, and no null marks them as unset.
     */
    private long matchRuleId;

    private long matchGroupId;

    private long matchPersonId;

    private String message;

    /**
     * Created empty along with each result and has no setter. Writers add nodes to this same
     * object, which getDetail returns.
     */
    private JSONObject detail = new JSONObject();

    // 全部匹配模式下：规则ID - 匹配成功的用户组ID列表
    private Map<Long, List<Long>> matchedRuleAndGroups;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public long getMatchGroupId() {
        return matchGroupId;
    }

    public void setMatchGroupId(long matchGroupId) {
        this.matchGroupId = matchGroupId;
    }

    public long getMatchPersonId() {
        return matchPersonId;
    }

    public void setMatchPersonId(long matchPersonId) {
        this.matchPersonId = matchPersonId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getDetail() {
        return detail;
    }

    /**
     * Returns null until setMatchedRuleAndGroups has been called.
     */
    public Map<Long, List<Long>> getMatchedRuleAndGroups() {
        return matchedRuleAndGroups;
    }

    public void setMatchedRuleAndGroups(Map<Long, List<Long>> matchedRuleAndGroups) {
        this.matchedRuleAndGroups = matchedRuleAndGroups;
    }
}
