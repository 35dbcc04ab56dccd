/*
 * Decides whether a quality-inspection task can go to a person in the current user group, reading
 * workload, group id, inspection plan and task from the DisRequestCtx that setRequestCtx must
 * supply before match is called. For a manual get, the acting user is checked against their cached
 * load in that group and against the inspection's source approver. For other dispatch types, the
 * source approver's status is taken through deleteQTaskSPerson, getMatchPerson picks someone by
 * bill number, and the status is then handed back to addQTaskSPerson. Each outcome is written both
 * as the success flag and as rule, group or user entries in the result detail through
 * ResultBuildUtil.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;
import kd.ssc.task.service.distask.WorkLoadService;

public class QuailtyUserMatchRuleServiceImpl implements MatchRuleService{

	private DisRequestCtx ctx;

	/**
	 * 质检用户匹配流程如下：<br>
	 * 1、手动获取时，校验当前用户的负荷以及是否为原审单任务审批人；<br>
	 * 2、否则先从负载中取出“质检的上一任务的审批人”；<br>
	 * 3、再按“单据编号”获取“最新的审批人”；<br>
	 * 4、把上一任务的审批人重新放回负载，并记录失败信息；<br>
	 * 5、获取不到最新审批人时匹配失败，否则匹配该审批人。
	 */
	@SuppressWarnings("deprecation")
	@Override
	public MatchRuleResult match(long taskId, MatchRuleResult result) {

		// Every path that does not reach a success branch leaves this false.
		result.setSuccess(false);/// default fail

		final WorkLoadService workload = getRequestCtx().getWorkload();/// 运行时工作负载
		long groupId = getRequestCtx().getUsergroupId();/// 本服务根据此用户组ID来获取人员，所以要有值
		final QulityJob qulityJob = getRequestCtx().getQualityJob();/// 质检计划
		final DynamicObject task = getRequestCtx().getDisTask();/// 此任务

		// 校验是否关联了质检方案，如果没有关联，则是配置错误，不支持执行此规则。
		assert task.getLong("qualitysamplelibrary.id") > 0L;

		if (getRequestCtx().getDisType() == DisTypeEnum.MANUAL_GET) {
			// 手动获取
			return matchByManualGet(result, groupId, qulityJob.getQjobSourcePerson(task));
		} else {
			// 1、先获取“质检的上一任务的审批人”，一次只要一个人，并记录此人；
			final WorkerStatusPojo qTaskSourcePerson = workload.deleteQTaskSPerson(groupId, qulityJob.getQjobSourcePerson(task));

			// 2步，按“单据编号”获取“最新的审批人”，一次，要一个人，并记录此人；
			long person = workload.getMatchPerson(groupId, task.getString("billnumber"));

			// The status goes back through addQTaskSPerson only after getMatchPerson has run, so
			// the delete, match, re-add order must be kept. The user-level failure is recorded
			// even when another person is matched below, because the later setSuccess(true)
			// overrides the false that buildFailedResult sets.
			if (qTaskSourcePerson != null) {
				// 把“质检的上一任务”的审批人，重新加入缓存
				workload.addQTaskSPerson(groupId, qTaskSourcePerson);

				buildFailedResult(result, qTaskSourcePerson.getUserId(),
						ResManager.loadKDString("质检任务不分配给原审单任务审核人。", "QuailtyUserMatchRuleServiceImpl_0", "ssc-task-formplugin"));
			}

			// A value of -1 from getMatchPerson means no person was found. It is recorded as a
			// group-level failure with matched false rather than as a user entry.
			if (person == -1L) {
				// 2.1、如果是人员不够，则需要提示：
				buildFailedResult(result, ResManager.loadKDString("该用户组无人在岗或者在岗人员都已满负荷，任务无法分配给该用户组。",
						"QuailtyUserMatchRuleServiceImpl_1", "ssc-task-formplugin"));
			} else {
				// 2.2、匹配成功
				result.setMatchRuleId(getRequestCtx().getCurrentRuleId());
				result.setMatchGroupId(groupId);
				result.setMatchPersonId(person);

				result.setSuccess(true);

				buildSuccessResult(result);
			}
		}

		return result;
	}

	/**
	 * Runs its checks in a fixed order: a load entry exists, the load is below the upper limit,
	 * the source approver is known, and the source approver differs from the acting user. The
	 * first failing check decides the message. On success the acting user is matched and their
	 * cached task total is raised by one, so a later manual get in the same context sees the new
	 * load.
	 */
	private MatchRuleResult matchByManualGet(MatchRuleResult result, long groupId, Long qTaskSourcePerson) {
		// 手动获取负载校验
		long userId = getRequestCtx().getUserId();// 当前操作获取人
		// 在缓存中获取作业负载信息
		WorkerStatusPojo curGroupWorkStatus = getRequestCtx().getGroup2WorkerStatusPojo().get(groupId);
		if (curGroupWorkStatus == null) {
			// 记录失败结果
			buildFailedResult(result, userId, ResManager.loadKDString("在当前用户组下，未找到该用户的负荷信息。",
					"QuailtyUserMatchRuleServiceImpl_2", "ssc-task-formplugin"));
		} else if (curGroupWorkStatus.getTaskTotal() >= curGroupWorkStatus.getTaskUpper()) {
			// 记录失败结果：失败原因显示例如：当前用户超负荷，处理中任务数：25，负荷上限：25。
			String message = String.format(
					ResManager.loadKDString("当前用户超负荷，处理中任务数：%1$s，负荷上限：%2$s。",
							"QuailtyUserMatchRuleServiceImpl_3", "ssc-task-formplugin"),
					curGroupWorkStatus.getTaskTotal(), curGroupWorkStatus.getTaskUpper());
			buildFailedResult(result, userId, message);
		} else if (qTaskSourcePerson == null) {
			// 记录失败结果
			buildFailedResult(result, ResManager.loadKDString("原审单任务审批人为空", "QuailtyUserMatchRuleServiceImpl_4", "ssc-task-formplugin"));
		} else {
			if (qTaskSourcePerson.longValue() == userId) {
				// 记录失败结果
				buildFailedResult(result, qTaskSourcePerson,
						ResManager.loadKDString("质检任务不分配给原审单任务审核人。", "QuailtyUserMatchRuleServiceImpl_5", "ssc-task-formplugin"));
			} else {
				// Group and person are read from the context; the groupId argument match passes is
				// the same usergroupId, so both name one group.
				result.setSuccess(true);
				result.setMatchRuleId(getRequestCtx().getCurrentRuleId());
				result.setMatchGroupId(getRequestCtx().getUsergroupId());
				result.setMatchPersonId(getRequestCtx().getUserId());
				buildSuccessResult(result);

				// 作业数+1
				curGroupWorkStatus.setTaskTotal(curGroupWorkStatus.getTaskTotal() + 1);
			}
		}
		return result;
	}

	/**
	 * User-level failure. The detail is fetched or created under the current rule, the user group
	 * and the acting user, then its userId is set to the person the message concerns, which can
	 * differ from the acting user, as with the source approver.
	 */
	private void buildFailedResult(MatchRuleResult result, long userId, String message) {
		result.setSuccess(false);

		DisRequestCtx requestCtx = getRequestCtx();
		JSONObject u_detail = ResultBuildUtil.getOrDefault_u_detail(result.getDetail(),
				requestCtx.getCurrentRuleId(),requestCtx.getUsergroupId(), requestCtx.getUserId());

		u_detail.put("userId", userId);
		u_detail.put("message", message);
	}

	/**
	 * Group-level failure for cases with no single user to name; it marks the group entry of the
	 * current rule as not matched.
	 */
	private void buildFailedResult(MatchRuleResult result, String message) {
		result.setSuccess(false);

		DisRequestCtx requestCtx = getRequestCtx();

		JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(),
				requestCtx.getCurrentRuleId(), requestCtx.getUsergroupId());

		g_detail.put("matched", false);

		g_detail.put("message", message);
	}

	/**
	 * Marks both the rule entry and its group entry as matched. It leaves the success flag alone,
	 * so callers set it themselves.
	 */
	private void buildSuccessResult(MatchRuleResult result) {
		JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), getRequestCtx().getCurrentRuleId());
		r_detail.put("matched", true);

		JSONObject g_detail = ResultBuildUtil.getOrDefault_g_detail(result.getDetail(),
				getRequestCtx().getCurrentRuleId(), getRequestCtx().getUsergroupId());
		g_detail.put("matched", true);
	}

	@Override
	public DisRequestCtx getRequestCtx() {

		return ctx;
	}

	@Override
	public void setRequestCtx(DisRequestCtx ctx) {

		this.ctx = ctx;
	}

}
