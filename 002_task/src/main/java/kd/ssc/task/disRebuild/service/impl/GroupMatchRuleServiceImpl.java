/*
 * Checks whether the context's current user group may take a task under the current distribution
 * rule, and records the outcome in the shared MatchRuleResult. match finds the rule's organization
 * setting for the group, then requires the task's organization to be in that setting and the
 * setting to be enabled. Groups that are not robot groups then match. A robot group must also
 * reject quality tasks and pass isReturnByRobert, which reads the context's return history. On
 * success, the rule and group are stored and the group id is appended under the rule in
 * matchedRuleAndGroups.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;

/**
 * 用户组匹配
 *
 */
public class GroupMatchRuleServiceImpl implements MatchRuleService {
    /**
     * Request context set through setRequestCtx before match is called; match and isReturnByRobert
     * read it.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        // Defaults to failure, so only the matching branches below mark the result successful.
        result.setSuccess(false);
        long ruleId = this.getRequestCtx().getCurrentRuleId();
        assert ruleId != 0;
        CusDisrulePojo ruleInfo = this.getRequestCtx().getRuleInfos().get(ruleId);
        List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = ruleInfo.getOrgSetUserGroupPojoList();
        long groupId = this.getRequestCtx().getUsergroupId();
        assert groupId != 0;
        OrgSetUserGroupPojo curPojo = null;
        // Takes the first organization setting whose group equals the current group.
        for (OrgSetUserGroupPojo pojo : orgSetUserGroupPojoList) {
            if (groupId == pojo.getGroup()) {
                curPojo = pojo;
                break;
            }
        }
        assert curPojo != null;
        DynamicObject task = this.getRequestCtx().getDisTask();
        long taskOrg = task.getLong("orgid.id");

        // Fetches or creates this group's detail entry, so matched and message are written into
        // the shared result.
        JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), ruleId, groupId);
        if (!curPojo.getOrgSet().contains(taskOrg) || !curPojo.isEnable()) {
            g_detail.put("matched", false);
            g_detail.put("message", ResManager.loadKDString("组织匹配失败", "GroupMatchRuleServiceImpl_2",
                    "ssc-task-formplugin", new Object[0]));
            result.setSuccess(false);
        } else if (!RobertUserGroupUtil.isRobort(this.getRequestCtx().getSscid(), groupId)) {
            g_detail.put("matched", true);
            result.setSuccess(true);
        } else {
            // The id is boxed to Long so that the contains lookup matches Long elements.
            boolean isQuailtyTask = this.getRequestCtx().getQualityTaskIds().contains(Long.valueOf(taskId));
            if (isQuailtyTask) {
                g_detail.put("matched", false);
                g_detail.put("message", ResManager.loadKDString("质检任务不能分配到机器人组。",
                        "GroupMatchRuleServiceImpl_0", "ssc-task-formplugin", new Object[0]));
                result.setSuccess(false);
            } else {
                boolean isReturnByRobert = isReturnByRobert(task, groupId);
                if (!isReturnByRobert) {
                    g_detail.put("matched", false);
                    g_detail.put("message", ResManager.loadKDString("自动审批打回的任务不能分配到机器人组。",
                            "GroupMatchRuleServiceImpl_1", "ssc-task-formplugin", new Object[0]));
                    result.setSuccess(false);
                } else {
                    g_detail.put("matched", true);
                    result.setSuccess(true);
                }
            }
        }
        // Appending keeps groups matched earlier under the same rule, so one result can gather
        // several groups per rule.
        if (result.isSuccess()) {
            result.setMatchRuleId(ruleId);
            result.setMatchGroupId(groupId);
            Map<Long, List<Long>> matchedRuleAndGroups = result.getMatchedRuleAndGroups();
            if (matchedRuleAndGroups == null) {
                // Created lazily on the first successful match, because the result may not have a
                // map yet.
                matchedRuleAndGroups = new HashMap<>(1);
                result.setMatchedRuleAndGroups(matchedRuleAndGroups);
            }

            List<Long> groupIds = matchedRuleAndGroups.computeIfAbsent(ruleId, k -> new ArrayList<>());
            groupIds.add(Long.valueOf(groupId));
        }
        return result;
    }

    /**
     * Returns true when the task has no return history, so robot groups accept first-time tasks.
     */
    private boolean isReturnByRobert(DynamicObject task, long groupId) {
        List<BillNumPersonPOJO> returnPersonList = this.getRequestCtx().getReturnMatchRulePojos();
        boolean isReturn = true;
        long hisGroupId = -1;
        long hisPersonId = -1;
        String autoProcessResult = "";
        boolean hasHistory = false;
        // Only the first history entry with the same bill id and task type id is used.
        for (BillNumPersonPOJO pojo : returnPersonList) {
            if (!pojo.getBillId().equals(task.get("billid")) || pojo.getTaskTypeId() != task.getLong("tasktypeid.id")) {
                continue;
            }
            hasHistory = true;
            hisGroupId = pojo.getUsergroup();
            hisPersonId = pojo.getPerson();
            autoProcessResult = pojo.getAutoProcessResult();
            break;
        }
        if (hasHistory) {
            // The check depends on who handled the task before. A robot handler is checked by
            // person and group. Otherwise the check uses the stored automatic-processing result
            // and the current group's robot configuration, which is null when the context has no
            // robot group map.
            if (RobertUserGroupUtil.isRobort(this.getRequestCtx().getSscid(), hisGroupId, hisPersonId)) {
                isReturn = RobertUserGroupUtil.checkRedistribution(true, hisPersonId, hisGroupId);
            } else {
                Map<Long, DynamicObject> robertGroupMap = ctx.getRobertGroupMap();
                DynamicObject robertGroup = null;
                if (robertGroupMap != null) {
                    robertGroup = robertGroupMap.get(groupId);
                }
                isReturn = RobertUserGroupUtil.checkRedistributionByLocalNode(false, autoProcessResult, robertGroup);
            }
        }
        return isReturn;
    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return this.ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }
}
