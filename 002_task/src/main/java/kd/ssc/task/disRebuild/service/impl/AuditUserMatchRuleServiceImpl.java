/*
 * Decides which member of the context's current user group gets a distribution task, for either
 * automatic distribution or a user grabbing the task by hand. match first builds the set of
 * excluded people, adding the bill creator when the bill type forbids self-approval, then hands
 * off to matchByManualGet or matchByAutoDis. Each branch writes per-user, per-group and per-rule
 * detail into the shared MatchRuleResult through the buildFailedResult overloads and
 * buildSuccessResult. All state comes from the DisRequestCtx, which must be set through
 * setRequestCtx before match is called.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 审核人员匹配
 *
 */
public class AuditUserMatchRuleServiceImpl implements MatchRuleService {
    /**
     * Request context that supplies every input; all methods read it through getRequestCtx.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        // Starts as a failure so that every early return below reports no match unless a branch
        // sets success.
        result.setSuccess(false);
        long userGroupId = this.getRequestCtx().getUsergroupId();
        WorkLoadService workload = this.getRequestCtx().getWorkload();
        DynamicObject task = this.getRequestCtx().getDisTask();

        assert task.getLong("qualitysamplelibrary.id") == 0;
        // 该人员是否已经在排除人员中，若在，则应该被删除
        Set<Long> allRemovePersons = workload.deletePerson4Return(userGroupId, task);
        // Stays false for tasks whose id is in the quality task ids, because the bill type is only
        // checked for other tasks.
        boolean allowAnyApplier = false;// 如果业务单据任务不是第二步抽样过来的任务，淘汰申请人
        if (!this.getRequestCtx().getQualityTaskIds().contains(taskId)) {
            allowAnyApplier = this.isAllowAnyApplier(task.getLong("billtype.id"));
            if (!allowAnyApplier) {
                workload.deleteApplier(userGroupId, task.getLong("creator.id"));
                allRemovePersons.add(task.getLong("creator.id"));
            }
        }

        // 手工抢单任务的匹配
        if (this.getRequestCtx().getDisType() == DisTypeEnum.MANUAL_GET) {
            return matchByManualGet(result, userGroupId, task, allRemovePersons, allowAnyApplier);
        }
        /*
         * 判断是否是机器人 isRobort==true true:机器人 false：不是机器人
         */
        boolean isRobot = RobertUserGroupUtil.isRobort(ctx.getSscid(), userGroupId);
        // An empty or missing set means nobody can take the task, so the failure message depends
        // on the robot flag and the robotsdistrionduty parameter.
        Set<Long> allPersons = getUsersFromGroup(userGroupId, isRobot);
        if (CollectionUtils.isNotEmpty(allPersons)) {
            return matchByAutoDis(result, userGroupId, workload, task, allRemovePersons, allowAnyApplier, allPersons);
        } else {
            if (isRobot) {
                Map<String, Object> appParameterMap = this.getRequestCtx().getAppParameterMap();
                java.lang.Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty",
                        Boolean.FALSE);
                if (isRobotsDistriOnDuty) {
                    this.buildFailedResult(result, ResManager.loadKDString("所有组员不在岗",
                            "AuditUserMatchRuleServiceImpl_0", "ssc-task-formplugin", new Object[0]));
                } else {
                    this.buildFailedResult(result, ResManager.loadKDString("机器人组没有使用状态的用户。",
                            "AuditUserMatchRuleServiceImpl_1", "ssc-task-formplugin", new Object[0]));
                }
            } else {
                this.buildFailedResult(result, ResManager.loadKDString("所有组员不在岗",
                        "AuditUserMatchRuleServiceImpl_0", "ssc-task-formplugin", new Object[0]));
            }
            return result;
        }
    }

    /**
     * Chooses the person for automatic distribution and records why each excluded member was
     * dropped.
     */
    private MatchRuleResult matchByAutoDis(MatchRuleResult result, long userGroupId, WorkLoadService workload,
            DynamicObject task, Set<Long> allRemovePersons, boolean allowAnyApplier, Set<Long> allPersons) {
        // 1.审核任务已完成的人或者排除人员
        allRemovePersons.retainAll(allPersons);// 取交集
        // Reasons are recorded even when a person is later matched, so the detail shows who was
        // skipped.
        if (!allRemovePersons.isEmpty() || !allowAnyApplier) {
            this.buildFailedResult(result, allRemovePersons, allowAnyApplier, task.getLong("creator.id"));
        }
        // 2.被排除的人员进行过滤
        long person = 0;
        if (RobertUserGroupUtil.isRobort(ctx.getSscid(), userGroupId)) {
            Map<String, Object> appParameterMap = this.getRequestCtx().getAppParameterMap();
            Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty",
                    Boolean.FALSE);
            // With robots not distributed by duty, the first remaining member in the set's
            // iteration order is taken, with no workload check.
            if (!isRobotsDistriOnDuty) {// 非在岗分单：取第一个未被排除的机器人
                allPersons.removeAll(allRemovePersons);
                if (CollectionUtils.isNotEmpty(allPersons)) {
                    person = allPersons.iterator().next();
                }
            } else {
                person = workload.getMatchPerson(userGroupId, task.getString("billnumber"));
            }
        } else {
            // 人工接单
            person = workload.getMatchPerson(userGroupId, task.getString("billnumber"));
        }
        // -1 或 0 表示未匹配到人员
        if (person != -1 && person != 0) {
            result.setSuccess(true);
            result.setMatchRuleId(this.getRequestCtx().getCurrentRuleId());
            result.setMatchGroupId(userGroupId);
            result.setMatchPersonId(person);
            this.buildSuccessResult(result);
        } else {
            //添加返回结果
            this.buildFailedResult(result,
                    ResManager.loadKDString("该用户组无人在岗或者在岗人员都已满负荷，任务无法分配给该用户组。",
                            "AuditUserMatchRuleServiceImpl_2", "ssc-task-formplugin", new Object[0]));
        }
        // Runs after both success and failure.
        workload.addPerson(userGroupId);
        return result;
    }

    /**
     * 手工抢单的匹配
     */
    private MatchRuleResult matchByManualGet(MatchRuleResult result, long userGroupId, DynamicObject task,
                                             Set<Long> allRemovePersons, boolean allowAnyApplier) {
        // The grabbing user must pass three checks in order: a workload record for this group,
        // spare capacity, and not being excluded.
        long userId = this.getRequestCtx().getUserId();
        WorkerStatusPojo curGroupWorkStatus = this.getRequestCtx().getGroup2WorkerStatusPojo().get(userGroupId);
        if (curGroupWorkStatus == null) {
            this.buildFailedResult(result, userId,
                    ResManager.loadKDString("在当前用户组下，未找到该用户的负荷统计信息。",
                            "AuditUserMatchRuleServiceImpl_3", "ssc-task-formplugin", new Object[0]));
        } else if (curGroupWorkStatus.getTaskTotal() >= curGroupWorkStatus.getTaskUpper()) {
            String message = String.format(ResManager.loadKDString("当前用户工作超负荷，处理中任务数：%1$s，负荷上限：%2$s。",
                            "AuditUserMatchRuleServiceImpl_4", "ssc-task-formplugin", new Object[0]),
                    curGroupWorkStatus.getTaskTotal(), curGroupWorkStatus.getTaskUpper());
            this.buildFailedResult(result, userId, message);
        } else if (allRemovePersons.contains(userId)) {
            result.setSuccess(false);
            // Trims the shared set down to this user alone, so the reasons recorded name only the
            // grabbing user.
            allRemovePersons.removeIf(p -> p != userId);
            this.buildFailedResult(result, allRemovePersons, allowAnyApplier, task.getLong("creator.id"));
        } else {
            result.setSuccess(true);
            result.setMatchRuleId(this.getRequestCtx().getCurrentRuleId());
            result.setMatchGroupId(this.getRequestCtx().getUsergroupId());
            result.setMatchPersonId(this.getRequestCtx().getUserId());
            this.buildSuccessResult(result);
            // Raises the count on the status object held in the context's map, so later checks in
            // the same context see the extra task.
            curGroupWorkStatus.setTaskTotal(curGroupWorkStatus.getTaskTotal() + 1);
        }
        return result;
    }

    /**
     * 构建失败结果
     */
    private void buildFailedResult(MatchRuleResult result, long userId, String message) {
        result.setSuccess(false);
        DisRequestCtx requestCtx = this.getRequestCtx();
        JSONObject uDetail = ResultBuildUtil.getOrDefault_u_detail(result.getDetail(), requestCtx.getCurrentRuleId(),
                requestCtx.getUsergroupId(), userId);
        uDetail.put("userId", userId);
        uDetail.put("message", message);
    }

    /**
     * 构建失败结果
     */
    private void buildFailedResult(MatchRuleResult result, String message) {
        result.setSuccess(false);
        DisRequestCtx requestCtx = this.getRequestCtx();
        JSONObject gDetail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), requestCtx.getCurrentRuleId(),
                requestCtx.getUsergroupId());
        gDetail.put("matched", false);
        gDetail.put("message", message);
    }

    /**
     * 构建失败结果
     */
    private void buildFailedResult(MatchRuleResult result, Set<Long> removePersons, boolean allowAnyApplier,
                                   long creatorId) {
        boolean record = false;
        if (!allowAnyApplier && removePersons.contains(creatorId)) {
            this.buildFailedResult(result, creatorId,
                    ResManager.loadKDString("不允许自提自审", "AuditUserMatchRuleServiceImpl_5",
                            "ssc-task-formplugin", new Object[0]));
            record = true;
        }
        for (Long aLong : removePersons) {
            long rmPersonId = aLong;
            if (record && rmPersonId == creatorId) {
                continue;
            }
            this.buildFailedResult(result, rmPersonId,
                    ResManager.loadKDString("与前置处理人不同", "AuditUserMatchRuleServiceImpl_6",
                            "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 构建成功结果
     */
    private void buildSuccessResult(MatchRuleResult result) {
        JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), this.getRequestCtx().getCurrentRuleId());
        r_detail.put("matched", true);
        JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(), this.getRequestCtx().getCurrentRuleId(),
                this.getRequestCtx().getUsergroupId());
        g_detail.put("matched", true);
    }

    /**
     * 允许申请人自审
     */
    private boolean isAllowAnyApplier(long billTypeId) {
        // The context's source bill settings decide per bill type whether the applier may also
        // audit.
        return this.getRequestCtx().getSourceBillMatch().isAllowAnyApplier(billTypeId);
    }

    /**
     * 用户组中人员
     */
    private Set<Long> getUsersFromGroup(long userGroupId, boolean isRobot) {
        Set<Long> groupInfos = this.getRequestCtx().getGroupInfos().get(userGroupId);
        if (isRobot) {
            // 1.判断机器人分单逻辑
            Map<String, Object> appParameterMap = this.getRequestCtx().getAppParameterMap();
            java.lang.Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty",
                    Boolean.FALSE);
            // 分单逻辑不为在岗时，取机器人组中使用状态的用户
            if (!isRobotsDistriOnDuty) {
                Map<Long, DynamicObject> robertGroupMap = this.getRequestCtx().getRobertGroupMap();
                if (robertGroupMap != null) {
                    DynamicObject userGroup = robertGroupMap.get(userGroupId);
                    if (userGroup != null) {
                        Set<Long> robotSet = new HashSet<>();
                        DynamicObjectCollection userColl = userGroup.getDynamicObjectCollection("entryentity");
                        for (DynamicObject user : userColl) {
                            Long userID = user.getLong("userfield.id");
                            if (user.getBoolean("usestatus")) {
                                robotSet.add(userID);
                            }
                        }
                        return robotSet;
                    }
                }
            }
        }
        return groupInfos;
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
