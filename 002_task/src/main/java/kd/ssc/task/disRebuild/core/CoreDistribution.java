/*
 * distribute4Single runs match4Single and, when a person comes back, passes the result to
 * distribute. matchAllRule4Single uses the same rule list and plug-ins but stops at user groups.
 * State flows through DisRequestCtx: each method sets the task id first, then moves the current
 * rule and user-group ids on it as the loops advance. Plug-ins judge whatever rule and group the
 * context holds and write their verdict into the MatchRuleResult. The wrapper subclasses override
 * only distribute4Single and delegate to another instance.
 */
package kd.ssc.task.disRebuild.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.disenum.MatchRulePluginTypeEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;

/**
 * The distribution engine: matches one task against the context's match-rule plug-ins and rules
 * and, when a rule, user group and person are found, hands the task to that person.
 * <p>
 * Plug-ins run by type: system plug-ins first (no rule needed, e.g. back to the former auditor);
 * then, rule by rule in priority order among the rules of the task's center, task type and bill
 * type with the applicant's credit level, the rule plug-ins, and for each user group of the rule
 * the group plug-ins and the user plug-ins. Every plug-in of a type must succeed; the first
 * group whose user plug-ins give a person wins.
 * <p>
 * A task that cannot be distributed ends in a KDException (not matched, with the reasons the
 * plug-ins wrote); CoreDistributionExceptionWrapper records it.
 */
public class CoreDistribution {

    private static final Log log = LogFactory.getLog(CoreDistribution.class);

    /**
     * 单个任务分配
     *
     * @return 分配成功时为true；不能分配时抛出异常
     */
    public boolean distribute4Single(DisRequestCtx requestCtx, long taskId) {
        // The task is fetched here for the error message and for distribute; match4Single sets the
        // same id again.
        requestCtx.setDisTaskId(taskId);
        DynamicObject task = requestCtx.getDisTask();
        MatchRuleResult result = match4Single(requestCtx, taskId);
        // Success alone is not enough: a result whose person id is 0 is also rejected, because
        // there would be no one to assign.
        if (!result.isSuccess() || result.getMatchPersonId() == 0L) {
            throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(), getNotMatchedError(task, result)));
        }
        distribute(requestCtx, task, result);
        return true;
    }

    /**
     * 匹配单个任务：规则、用户组、处理人
     */
    public MatchRuleResult match4Single(DisRequestCtx requestCtx, long taskId) {
        requestCtx.setDisTaskId(taskId);
        DynamicObject task = requestCtx.getDisTask();
        Map<String, List<MatchRuleService>> plugins = getPlugins(requestCtx, taskId);
        // One result object is shared by every plug-in of every rule and group, so whatever an
        // earlier rule wrote into it is still there when later rules are tried.
        MatchRuleResult result = new MatchRuleResult();
        // 1.系统级插件，不依赖规则
        requestCtx.setCurrentRuleId(0L);
        requestCtx.setUsergroupId(0L);
        for (MatchRuleService service : plugins.getOrDefault(MatchRulePluginTypeEnum.SYSTEM.getValue(), Collections.emptyList())) {
            service.match(taskId, result);
            // The first system plug-in that succeeds ends matching. distribute4Single still
            // rejects that result if it carries no person.
            if (result.isSuccess()) {
                return result;
            }
        }
        List<MatchRuleService> userPlugins = plugins.getOrDefault(MatchRulePluginTypeEnum.USER.getValue(), Collections.emptyList());
        // 2.按优先级逐个规则匹配
        for (CusDisrulePojo rule : getRulesOfTask(requestCtx, task)) {
            requestCtx.setCurrentRuleId(rule.getId());
            // Reset so rule plug-ins judge the rule without the group left from the previous rule.
            requestCtx.setUsergroupId(0L);
            // Any failing rule plug-in skips the whole rule. With no rule plug-ins, matchAll
            // returns true and every candidate rule is tried.
            if (!matchAll(plugins, MatchRulePluginTypeEnum.RULE, taskId, result)) {
                continue;
            }
            for (OrgSetUserGroupPojo groupPojo : rule.getOrgSetUserGroupPojoList()) {
                requestCtx.setUsergroupId(groupPojo.getGroup());
                // With no user plug-ins no person could be chosen, so every group is skipped and
                // matching fails unless a system plug-in already succeeded.
                if (!matchAll(plugins, MatchRulePluginTypeEnum.GROUP, taskId, result) || userPlugins.isEmpty()) {
                    continue;
                }
                // If all user plug-ins succeed but the person id is still 0, matching moves on to
                // the next group and then the next rule.
                if (matchAll(plugins, MatchRulePluginTypeEnum.USER, taskId, result) && result.getMatchPersonId() != 0L) {
                    return result;
                }
            }
        }
        // Forced to false because the last plug-in may have left success true without a person.
        result.setSuccess(false);
        return result;
    }

    /**
     * 匹配任务的全部规则与用户组（不选处理人），用于手工分配与预分配
     *
     * @param errRuleDyns 匹配出错的规则ID
     * @return 规则ID - 匹配成功的用户组ID
     */
    public Map<Long, Set<Long>> matchAllRule4Single(DisRequestCtx requestCtx, long taskId, List<Long> errRuleDyns) {
        requestCtx.setDisTaskId(taskId);
        DynamicObject task = requestCtx.getDisTask();
        Map<String, List<MatchRuleService>> plugins = getPlugins(requestCtx, taskId);
        Map<Long, Set<Long>> matched = new HashMap<>(8);
        for (CusDisrulePojo rule : getRulesOfTask(requestCtx, task)) {
            // A fresh result per rule, unlike match4Single, so one rule's outcome does not carry
            // into the next.
            MatchRuleResult result = new MatchRuleResult();
            requestCtx.setCurrentRuleId(rule.getId());
            requestCtx.setUsergroupId(0L);
            // Errors are caught per rule: the failing rule is logged and added to errRuleDyns, and
            // the remaining rules are still matched. Groups already recorded for that rule stay in
            // the map.
            try {
                if (!matchAll(plugins, MatchRulePluginTypeEnum.RULE, taskId, result)) {
                    continue;
                }
                for (OrgSetUserGroupPojo groupPojo : rule.getOrgSetUserGroupPojoList()) {
                    requestCtx.setUsergroupId(groupPojo.getGroup());
                    // A group counts as matched on its group plug-ins alone; user plug-ins are not
                    // run here.
                    if (matchAll(plugins, MatchRulePluginTypeEnum.GROUP, taskId, result)) {
                        // A rule becomes a key only when at least one of its groups matched, so
                        // rules without a matching group are absent rather than mapped to an empty
                        // set. Groups keep their entry order.
                        matched.computeIfAbsent(rule.getId(), k -> new LinkedHashSet<>()).add(groupPojo.getGroup());
                    }
                }
            } catch (Exception e) {
                log.error("CoreDistribution.matchAllRule4Single: rule " + rule.getId() + " failed on task " + taskId, e);
                if (errRuleDyns != null) {
                    errRuleDyns.add(rule.getId());
                }
            }
        }
        return matched;
    }

    /**
     * 分配：写入规则、用户组、处理人，通知工作流，保存任务与状态变化，然后执行分配后处理
     */
    protected void distribute(DisRequestCtx requestCtx, DynamicObject task, MatchRuleResult result) {
        DisTypeEnum disType = requestCtx.getDisType();
        // A missing proxy is replaced by an empty one, so every later step receives a proxy.
        ProxyPOJO proxy = requestCtx.getProxy() == null ? new ProxyPOJO() : requestCtx.getProxy();
        long groupId = result.getMatchGroupId();
        boolean isRobotGroup = RobertUserGroupUtil.isRobort(task.getLong("sscid.id"), groupId);
        // Computed before the workflow call and the save, stored on the context and also passed to
        // stateChange.
        Map<String, Object> oldState = OtherUtil.transDyn(result.getMatchRuleId(), groupId, result.getMatchPersonId(), task, isRobotGroup);
        requestCtx.setDisTaskOldValueMap(oldState);
        // 通知工作流
        OtherUtil.notifyWf(disType, task, proxy);
        // requiresNew gives the save and the state change a transaction of their own, apart from
        // any caller transaction, so they commit or roll back together.
        try (TXHandle h = TX.requiresNew("CoreDistribution.distribute4Single")) {
            try {
                OtherUtil.saveTask(disType, task, proxy);
                OtherUtil.stateChange(disType, task, oldState, proxy);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // Reached only when the transaction closed without error. The batch follow-up
        // (afterDisBatch) is left to the callers.
        OtherUtil.afterDisSingle(disType, task, proxy);
        log.info("CoreDistribution: task " + task.getLong("id") + " -> rule " + result.getMatchRuleId() + ", group " + groupId
                + ", person " + result.getMatchPersonId());
    }

    private Map<String, List<MatchRuleService>> getPlugins(DisRequestCtx requestCtx, long taskId) {
        Set<Long> qualityTaskIds = requestCtx.getQualityTaskIds();
        // Only tasks whose id is in the context's set use the quality plug-ins; a null set sends
        // every task to the audit plug-ins.
        boolean isQualityTask = qualityTaskIds != null && qualityTaskIds.contains(taskId);
        Map<String, List<MatchRuleService>> plugins = isQualityTask ? requestCtx.getAllQualityPlugins() : requestCtx.getAllAuditPlugins();
        // A null map becomes empty, so every rule and group passes but no person can ever be
        // chosen.
        return plugins == null ? Collections.emptyMap() : plugins;
    }

    private boolean matchAll(Map<String, List<MatchRuleService>> plugins, MatchRulePluginTypeEnum type, long taskId,
                             MatchRuleResult result) {
        // Plug-ins run in list order and stop at the first failure; an empty list counts as
        // success.
        for (MatchRuleService service : plugins.getOrDefault(type.getValue(), Collections.emptyList())) {
            service.match(taskId, result);
            if (!result.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 适用于任务的规则，按优先级：同共享中心、同任务类型（自动审核的质检任务取原任务类型），
     * 且有与任务同业务类型、申请人信用等级相符的分录
     */
    private List<CusDisrulePojo> getRulesOfTask(DisRequestCtx requestCtx, DynamicObject task) {
        List<CusDisrulePojo> rules = new ArrayList<>();
        Map<Long, CusDisrulePojo> ruleInfos = requestCtx.getRuleInfos();
        if (ruleInfos == null) {
            return rules;
        }
        long sscId = task.getLong("sscid.id");
        long taskType = task.getLong("tasktypeid.id");
        QulityJob qulityJob = requestCtx.getQualityJob();
        // For an auto-audit quality job, rules are chosen by the source task's type. A negative
        // source type keeps the task's own type.
        if (qulityJob != null && qulityJob.isAutoAdtQJb(task)) {
            long hisTaskType = qulityJob.getQjobSourceType(task);
            if (hisTaskType > -1) {
                taskType = hisTaskType;
            }
        }
        long billType = task.getLong("billtype.id");
        ApplyCreditLevel applyCreditLevel = requestCtx.getApplyCreditLevel();
        for (CusDisrulePojo rule : ruleInfos.values()) {
            if (rule.getSscId() != sscId || rule.getTaskTypeId() != taskType) {
                continue;
            }
            // A rule qualifies when any one of its bill-type entries fits. break stops at the
            // first fit, so each rule is added at most once.
            for (BillTypeCusFilterPojo billTypeCusFilterPojo : rule.getBillTypeCusFilterList()) {
                // Without an ApplyCreditLevel on the context, the credit condition is not checked
                // at all.
                if (billTypeCusFilterPojo.getBillType() == billType
                        && (applyCreditLevel == null || applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson()))) {
                    rules.add(rule);
                    break;
                }
            }
        }
        // The map's iteration order is not relied on; sorting fixes it. For example, (priority 2,
        // id 9), (1, 7) and (1, 3) run as ids 3, 7, 9.
        rules.sort(Comparator.comparingInt(CusDisrulePojo::getPriority).thenComparing(CusDisrulePojo::getId));
        return rules;
    }

    /**
     * 未匹配的原因：没有适用的规则，或各规则、用户组、人员未匹配的原因
     */
    private String getNotMatchedError(DynamicObject task, MatchRuleResult result) {
        // Repeated messages are kept once, in first-seen order.
        Set<String> reasons = new LinkedHashSet<>();
        JSONObject detail = result.getDetail();
        // Walks detail as rule, then groups, then users, collecting only group and user messages.
        // Rule-level entries contribute nothing but their groups.
        for (String ruleKey : detail.keySet()) {
            JSONObject groups = detail.getJSONObject(ruleKey).getJSONObject("groups");
            for (String groupKey : groups.keySet()) {
                JSONObject group = groups.getJSONObject(groupKey);
                if (group.getString("message") != null) {
                    reasons.add(group.getString("message"));
                }
                JSONObject users = group.getJSONObject("users");
                for (String userKey : users.keySet()) {
                    if (users.getJSONObject(userKey).getString("message") != null) {
                        reasons.add(users.getJSONObject(userKey).getString("message"));
                    }
                }
            }
        }
        // With no collected message, the text reports that no rule or distributable group applied.
        if (reasons.isEmpty()) {
            return String.format(ResManager.loadKDString("任务%s没有适用的分配规则或可分配的用户组。", "CoreDistribution_0",
                    "ssc-task-formplugin"), task.getString("billnumber"));
        }
        // Reasons are joined with a full-width semicolon after the bill number.
        return String.format(ResManager.loadKDString("任务%1$s未匹配到处理人：%2$s", "CoreDistribution_1",
                "ssc-task-formplugin"), task.getString("billnumber"), String.join("；", reasons));
    }
}
