/*
 * Sends a non-inspection task back to a person who handled the same bill before, taken from the
 * context's return list. Entries are filtered by bill id and task type. Each candidate must then
 * pass a redistribution check and a workload check, both depending on whether the person is a
 * robot and on the dispatch type. The first passing entry gives the group and person, reported
 * with rule id -1 and a fixed message; otherwise success stays false.
 */
package kd.ssc.task.disRebuild.service.impl;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

public class TaskReturnMatchRuleServiceImpl implements MatchRuleService{
	private DisRequestCtx ctx;

	@Override
	public MatchRuleResult match(long taskId, MatchRuleResult result) {
		
		result.setSuccess(false);//default fail
		
		final long sscid = getRequestCtx().getSscid();
		assert sscid != 0L;
		
		// 原审核人列表，这规则默认要有值
		final List<BillNumPersonPOJO> returnPersonList = getRequestCtx().getReturnMatchRulePojos();
		assert returnPersonList != null;
		
		final WorkLoadService workLoad = getRequestCtx().getWorkload();
		assert workLoad != null;


		final DynamicObject task = getRequestCtx().getDisTask();

		// 不是质检的任务
		assert task != null && task.getLong("qualitysamplelibrary.id") == 0L;

		long taskTypeId = task.getLong("tasktypeid.id");
		String billId = task.getString("billid");
		String billNumber = task.getString("billnumber");
		assert taskTypeId != 0L && !StringUtils.isEmpty(billId);

		// Both values come back as -1 when no entry qualifies. Only the group is tested below,
		// since the two are always set together.
		Map.Entry<Long, Long> personAndGroup = getSamebillIdPerson(returnPersonList, workLoad, sscid, billId, billNumber, taskTypeId);
		long group = personAndGroup.getKey();
		long person = personAndGroup.getValue();

		if (group == -1L) {
			result.setSuccess(false);
		} else {
			result.setSuccess(true);
			// Rule id -1 is set instead of the current rule id.
			result.setMatchRuleId(-1L);
			result.setMatchGroupId(group);
			result.setMatchPersonId(person);
			result.setMessage(ResManager.loadKDString("匹配成功：分配给原审核人审单。", "TaskReturnMatchRuleServiceImpl_0", "ssc-task-formplugin"));
		}
		return result;
	}

	@Override
	public DisRequestCtx getRequestCtx() {

		return ctx;
	}

	@Override
	public void setRequestCtx(DisRequestCtx ctx) {

		this.ctx = ctx;
	}
	
	/**
	 * @return Map.Entry<Long, Long>  user group id, person Id.
	 */
	private Map.Entry<Long, Long> getSamebillIdPerson(List<BillNumPersonPOJO> returnPersonList
			, WorkLoadService workLoad, long sscId
			, String billId, String billNumber, long taskTypeId) {
		// Stays -1/-1 when the list is empty, when no entry shares both bill id and task type, or
		// when the dispatch type is neither AUTO_DIS nor NOPASS_DIS, since only those two branches
		// can set a match.
		long matchGroup = -1L, matchPerson = -1L;
		
		for (BillNumPersonPOJO billNumPersonPOJO : returnPersonList) {
			
			// Objects.equals lets an entry with a null bill id be compared without an exception.
			if (!Objects.equals(billNumPersonPOJO.getBillId(), billId) || taskTypeId != billNumPersonPOJO.getTaskTypeId()) {
				continue;
			}
			
			final long group = billNumPersonPOJO.getUsergroup();
			final long person = billNumPersonPOJO.getPerson();
			
			final boolean isRobot = RobertUserGroupUtil.isRobort(sscId, group, person);

			final DisTypeEnum disType = getRequestCtx().getDisType();
			// For automatic dispatch, a robot needs RobertUserGroupUtil to allow redistribution. A
			// human passes unless their auto-processing result is set and some robot group has
			// local redistribution on.
			if (disType == DisTypeEnum.AUTO_DIS) {
				
				boolean checkRedistribution = false;				
				if (isRobot) {
					checkRedistribution = RobertUserGroupUtil.checkRedistribution(true, person,group);
				} else {
					String autoProcessResult = billNumPersonPOJO.getAutoProcessResult();
					checkRedistribution = checkRedistribution2Human(autoProcessResult);		
				}
				
				boolean checkWorkLoad = checkWorkLoad(isRobot, group, person, workLoad, billNumber);

				if (checkRedistribution && checkWorkLoad) {
					
					matchGroup = group;
					matchPerson = person;
					break;
				}
			} else if (disType == DisTypeEnum.NOPASS_DIS) {
				// 只匹配真人
				boolean checkRedistribution = !isRobot;

				// Rejected-task dispatch keeps only humans, yet workload is still checked, so a
				// human who is not present for this bill is skipped.
				boolean checkWorkLoad = checkWorkLoad(isRobot, group, person, workLoad, billNumber);
				if (checkRedistribution && checkWorkLoad) {
					matchGroup = group;
					matchPerson = person;
					break;
				}
			}
		}
		
		return new AbstractMap.SimpleEntry<>(matchGroup, matchPerson);
	}
	
	/**
	 * A robot passes without a workload check unless the app parameter robotsdistrionduty is true.
	 * Everyone else, and robots when it is true, must be present in the workload under the key
	 * person_group for this bill number; for example, person 1001 in group 20 gives 1001_20.
	 */
	private boolean checkWorkLoad(boolean isRobot, long group, long person, WorkLoadService workLoad, String billnumber) {

		if (isRobot) {
			// 需要根据本地机器人是否启用负载，来判定通过与否
			Map<String, Object> appParameterMap = getRequestCtx().getAppParameterMap();
			Boolean isRobotsDistriOnDuty = (Boolean) appParameterMap.getOrDefault("robotsdistrionduty", Boolean.FALSE);
 
			if(!isRobotsDistriOnDuty) {// 本地机器人无需负载判断
				return true;
			}
		}

		return workLoad.isPresent(person + "_" + group, billnumber);
	}
	
	/**
	 * Returns true when there is no auto-processing result. Otherwise any robot group in the
	 * context whose redistributionnew contains 0 makes it false, whichever group the entry belongs
	 * to, so a single such group stops the task from going back to a human.
	 */
	private boolean checkRedistribution2Human(String autoProcessResult) {

		if (!StringUtils.isEmpty(autoProcessResult)) {
			// 有机器人处理结果时，需要进一步验证是否启动重分配
			
			Map<Long, DynamicObject> robertGroupMap = ctx.getRobertGroupMap();
			for (Map.Entry<Long, DynamicObject> entry : robertGroupMap.entrySet()) {

				DynamicObject robotGroup = entry.getValue();
				String redistributionNew = robotGroup.getString("redistributionnew");// 0：本地机器人参与再分配
				boolean openLocalNodeRedistribute = StringUtils.isNotEmpty(redistributionNew)
						&&redistributionNew.contains("0");
				if (openLocalNodeRedistribute) {// 启用再分配
					return false;
				}
			}
		}

		return true;
	}
}
