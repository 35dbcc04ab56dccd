package kd.ssc.task.disRebuild.service;

import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

/**
 * A match-rule plug-in: decides for the context's current task, rule and user group whether they
 * match, and writes its decision into the result.
 */
public interface MatchRuleService {

    /**
     * Called with the result built so far. The context the plug-in reads is the one given to
     * setRequestCtx.
     */
    MatchRuleResult match(long taskId, MatchRuleResult result);

    DisRequestCtx getRequestCtx();

    void setRequestCtx(DisRequestCtx ctx);
}
