/*
 * Assigns a task to a user group and, where possible, to a person, by walking the enabled custom
 * allocation rules in priority order. prepareData loads the rules into pojos. match then tests
 * each rule by shared center, task type, bill type entries (credit level plus custom filter
 * through BillCusFilter), and organization-to-group entries. It then applies robot and quality-job
 * exclusions and asks WorkLoadService for a person. The outcome is returned as a code, while the
 * chosen group and person are left in fields that getMatchGroup and getMatchPerson read and reset.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 自定义任务分配规则匹配
 */

public class CusDisRule {
	private static final Log log = LogFactory.getLog(CusDisRule.class);
	/**
	 * 自定义分配规则集合
	 */
	private List<CusDisrulePojo> cusDisRuleList = new ArrayList<CusDisrulePojo>();
	private static final String TASK_DISRULEMETA = "task_disrule";
	/**
	 * 申请人信用等级
	 */
	private ApplyCreditLevel applyCreditLevel = null;
	/**
	 * 单据自定义过滤
	 */
	private BillCusFilter billCusFilter = null;
	/**
	 * 工作量
	 */
	private WorkLoadService workLoad = null;
	/**
	 * 机器人驳回规则
	 */
	private RobortRepulseRule robortRepulseRule = null;

	/**
	 * 抽检任务
	 */
	private QulityJob qulityJob = null;

	/**
	 * 匹配结果
	 */
	private long matchPerson = -1;
	private long matchGroup = -1;

	/**
	 * 是否打印日志
	 */
	private boolean printLog;

	public void prepareData() {
		buildCusDisruleList();
	}

	/**
	 * 构造器
	 */
	public CusDisRule(ApplyCreditLevel applyCreditLevel, BillCusFilter billCusFilter, WorkLoadService workLoad,
			RobortRepulseRule RobortRepulseRule, QulityJob qulityJob) {
		this.applyCreditLevel = applyCreditLevel;
		this.billCusFilter = billCusFilter;
		this.workLoad = workLoad;
		this.robortRepulseRule = RobortRepulseRule;
		this.qulityJob = qulityJob;
	}

	/**
	 * 构建自定义分配规则集合
	 */
	private void buildCusDisruleList() {
		// Each rule becomes one pojo: entryentity rows give the bill type conditions, and
		// entryentity1 rows give the organization ranges mapped to user groups.
		DynamicObject[] disrules = getDisRules();
		for (DynamicObject disrule : disrules) {
			CusDisrulePojo cusDisrulePojo = new CusDisrulePojo();
			Long id = disrule.getLong("id");
			String number = disrule.getString("number");
			long sscid = disrule.getLong("ssccenter.id");
			long taskType = disrule.getLong("tasktype.id");
			int priority = disrule.getInt("priority");
			List<BillTypeCusFilterPojo> billTypeCusFilterList = new ArrayList<BillTypeCusFilterPojo>();
			List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = new ArrayList<OrgSetUserGroupPojo>();
			DynamicObjectCollection entryBillTypeColls = disrule.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection entryGroupOrgcolls = disrule.getDynamicObjectCollection("entryentity1");
			for (DynamicObject entryBillType : entryBillTypeColls) {
				// 业务类型定制规则实体
				Long billType = entryBillType.getLong("billtype.id");
				String filterrulejson = entryBillType.getString("filterrulejson_tag");
				String applycreditleveljoson = entryBillType.getString("applycreditleveljoson_tag");
				String billSys = entryBillType.getString("billtype.externalerp.number");
				BillTypeCusFilterPojo billTypeCusFilterPojo = new BillTypeCusFilterPojo();
				billTypeCusFilterPojo.setBillType(billType);
				billTypeCusFilterPojo.setFilterrulejson(filterrulejson);
				billTypeCusFilterPojo.setApplycreditleveljoson(applycreditleveljoson);
				billTypeCusFilterPojo.setBillSys(billSys);
				billTypeCusFilterList.add(billTypeCusFilterPojo);
			}
			for (DynamicObject entryGroupOrg : entryGroupOrgcolls) {
				// 组织信息集合
				Set<Long> orgSet = buildOrgIDSet(entryGroupOrg);
				// 分配用户组
				long group = entryGroupOrg.getLong("usergroup.id");
				// The enable flag is kept so that match can skip disabled groups even when the
				// organization fits.
				boolean groupEnable = entryGroupOrg.getBoolean("usergroup.enable");
				OrgSetUserGroupPojo orgSetUserGroupPojo = new OrgSetUserGroupPojo();
				orgSetUserGroupPojo.setGroup(group);
				orgSetUserGroupPojo.setOrgSet(orgSet);
				orgSetUserGroupPojo.setEnable(groupEnable);
				orgSetUserGroupPojoList.add(orgSetUserGroupPojo);
			}
			cusDisrulePojo.setId(id);
			cusDisrulePojo.setNumber(number);
			cusDisrulePojo.setPriority(priority);
			cusDisrulePojo.setSscId(sscid);
			cusDisrulePojo.setTaskTypeId(taskType);
			cusDisrulePojo.setBillTypeCusFilterList(billTypeCusFilterList);
			cusDisrulePojo.setOrgSetUserGroupPojoList(orgSetUserGroupPojoList);
			cusDisRuleList.add(cusDisrulePojo);
		}
	}

	/**
	 * 重置matchPerson
	 */
	private void removeMatchPerson() {
		this.matchPerson = -1L;
	}

	/**
	 * 重置group
	 */
	private void removeMatchGroup() {
		this.matchGroup = -1L;
	}

	public Long getMatchPerson() {
		// The value is returned and the field reset to -1, so a second call without a new match
		// returns -1.
		long toGegMatchPerson = matchPerson;
		removeMatchPerson();
		return toGegMatchPerson;
	}

	public Long getMatchGroup() {
		long toGegMatchGroup = matchGroup;
		removeMatchGroup();
		return toGegMatchGroup;
	}

	/**
	 * 匹配规则
	 *
	 * @param task
	 * @return int 3:成功 1:组没找到 2:用户不在工作或者任务最大负载
	 */
	public int match(DynamicObject task) {
		// Results from a previous match are cleared so a failed match never leaves stale values.
		matchPerson = -1L;
		matchGroup = -1L;
		// 0 means no rule has yet produced a usable group; the first such group is what a code 2
		// result reports.
		Long firstGroup = 0L;
		String billnumber = task.getString("billnumber");
		String pooltype = task.getString("pooltype");
		for (CusDisrulePojo cusDisrulePojo : cusDisRuleList) {
			long group = -1L;
			logInfo("customDisRule.number:" + cusDisrulePojo.getNumber() + ";");
			logInfo("waitAllotTaskSscId: " + task.getLong("sscid.id") + ";allotRuleSscId: " + cusDisrulePojo.getSscId()
					+ ";");
			// 匹配共享中心
			if (Long.compare(task.getLong("sscid.id"), cusDisrulePojo.getSscId()) == 0) {
				logInfo("same sscId");
				long taskType = task.getLong("tasktypeid.id");
				// 待分配任务为抽检任务,且抽检自动审批任务 需判断是否有原任务,若有,则取原任务的类型来匹配
				if (qulityJob.isAutoAdtQJb(task)) {
					logInfo("qualityTask, originTask is autoApproveTask");
					long hisTaskType = qulityJob.getQjobSourceType(task);
					if (hisTaskType > -1) {
						logInfo("qualityScheme is originTask, originTaskType: " + taskType + ";originBillTaskType:"
								+ hisTaskType + ";");
						taskType = hisTaskType;
					}
				}
				logInfo("waitAllotTaskType:" + taskType + ";allotRuleTaskType:" + cusDisrulePojo.getTaskTypeId()
						+ ";");
				// 匹配任务类型
				if (Long.compare(taskType, cusDisrulePojo.getTaskTypeId()) == 0) {
					logInfo("sameTaskType");
					boolean match = billTypeCusFilterMatch(task, cusDisrulePojo);
					if (match) {
						List<OrgSetUserGroupPojo> orgSetUserGroupPojoList = cusDisrulePojo.getOrgSetUserGroupPojoList();
						// Every entry is checked and group is overwritten on each hit, so the last
						// matching enabled entry wins: with entries org 10→group 5 and org
						// 10→group 7, a task in org 10 gets group 7.
						for (OrgSetUserGroupPojo orgSetUserGroupPojo : orgSetUserGroupPojoList) {
							long taskOrg = task.getLong("orgid.id");
							logInfo("currentTaskOrg: " + taskOrg);
							if (orgSetUserGroupPojo.getOrgSet().contains(taskOrg) && orgSetUserGroupPojo.isEnable()) {
								logInfo("orgMatchSuccess: " + taskOrg);
								group = orgSetUserGroupPojo.getGroup();
								logInfo("matchUserGroup is: " + group + ";");
							} else {
								logInfo("org match failed or matched userGroup disable");
							}
						}
						if (group == -1) {
							logInfo("group is -1,group match failed");
							continue;
						}
						// 判断规则：用户组为机器人组;且当前任务为机器人驳回任务;所匹配到的组为机器人小组时，退出继续规则
						if (group != -1 && robortRepulseRule.isRobortGroup(group) && robortRepulseRule.match(task)) {
							logInfo(
									"currentTask is robot autoApprove and reject, currentMatch robotGroup, change to nextGroup");
							continue;
						}

						// 判断规则：用户组为机器人组;且当前任务为抽检的自动审批任务;不分配机器人小组
						if (group != -1 && robortRepulseRule.isRobortGroup(group) && qulityJob.isAutoAdtQJb(task)) {
							logInfo(
									"currentTask is autoApproveQualityTask, can not allot to robotGroup, change to nextGroup");
							continue;
						}
						// 判断规则：是否有分配过用户组，没有则记录
						if (firstGroup == 0) {
							firstGroup = group;
							// 判断规则：pooltype为3时直接分配到该用户组；所匹配的机器人小组不值班时，直接分配机器人
							if ("3".equals(pooltype)) {
								matchGroup = firstGroup;
								return 3;
							} else if (robortRepulseRule.isRobortGroup(firstGroup)
									&& !robortRepulseRule.isRobotsDistriOnDuty(firstGroup)) {
								matchPerson = robortRepulseRule.getOneRobort(firstGroup);
								matchGroup = firstGroup;
								return 3;
							}

						}
						// 判断规则：工作负载
						workLoad.deletePerson(group, task);
						// 判断规则：非抽检任务且业务类型不允许任意申请人时，排除申请人
						if (task.getLong("qualitysamplelibrary.id") == 0) {
							boolean allowAnyApplier = billCusFilter.isAllowAnyApplier(task.getLong("billtype.id"));
							if (!allowAnyApplier) {
								workLoad.deleteApplier(group, task.getLong("creator.id"));
							}
						}

						// 抽检任务排除原任务人员
						WorkerStatusPojo qTaskSourcePerson = null;
						if (task.getLong("qualitysamplelibrary.id") > 0) {
							// The source task's person is removed for this selection only, and
							// restored after getMatchPerson when one was removed.
							qTaskSourcePerson = workLoad.deleteQTaskSPerson(group, qulityJob.getQjobSourcePerson(task));
						}

						long person = workLoad.getMatchPerson(group, billnumber);

						// 抽检任务匹配后，将排除的原任务人员放回
						if (task.getLong("qualitysamplelibrary.id") > 0) {
							if (qTaskSourcePerson != null) {
								workLoad.addQTaskSPerson(group, qTaskSourcePerson);
							}
						}
						workLoad.addPerson(group);

						// No available person in this group lets later rules try; firstGroup keeps
						// the first group for the code 2 result.
						if (person == -1L) {
							continue;
						}
						matchPerson = person;
						matchGroup = group;
						logInfo(billnumber + "matchSuccess, userGroup: " + matchGroup + ",userId: " + matchPerson);
						return 3;
					} else {
						continue;
					}
				} else {
					logInfo("taskType different, match failed");
					continue;
				}
			} else {
				logInfo("ssc different, match failed");
				continue;
			}
		}
		// Code 1 means no rule gave a usable group; code 2 reports the first group found when no
		// person could be chosen.
		if (firstGroup == 0) {
			logInfo(billnumber + "matched group is empty");
			return 1;
		} else {
			matchGroup = firstGroup;
			logInfo(billnumber + "match userGroup success: " + matchGroup + ",but user not on work or task maxed");
			return 2;
		}
	}

	/**
	 * 匹配是否满足业务类型分配规则类
	 * 
	 * @param task
	 * @param customDisRule
	 */
	private boolean billTypeCusFilterMatch(DynamicObject task, CusDisrulePojo customDisRule) {
		// Bill type entries are tried in order, and the first entry with the task's bill type that
		// passes both checks gives true. Because of &&, the custom filter runs only after the
		// credit level passes. A null rule or task gives false.
		boolean result = false;
		if (customDisRule == null) {
			logInfo("customDisRule is null, match failed");
			return result;
		}
		if (task == null) {
			logInfo("task is null, match failed");
			return result;
		}
		List<BillTypeCusFilterPojo> billTypeCusFilterPojoList = customDisRule.getBillTypeCusFilterList();
		for (BillTypeCusFilterPojo billTypeCusFilterPojo : billTypeCusFilterPojoList) {
			logInfo("waitDis taskBill: " + task.getLong("billtype.id") + ";disRule taskBill: "
					+ billTypeCusFilterPojo.getBillType() + ";");
			if (Long.compare(task.getLong("billtype.id"), billTypeCusFilterPojo.getBillType()) == 0) {
				logInfo("taskBill match Success");
				// 信用等级与自定义过滤条件均匹配时成功
				if (applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson())
						&& billCusFilter.match(task, billTypeCusFilterPojo.getFilterrulejson(), customDisRule.getId())) {
					result = true;
					logInfo("taskBill, customConditionEntry match success");
					break;
				} else {
					continue;
				}
			} else {
				logInfo("taskBill Entry match Failed");
				continue;
			}
		}
		return result;
	}

	/**
	 * 组织ID集合
	 * 
	 * @param entryGroupOrg
	 */
	private Set<Long> buildOrgIDSet(DynamicObject entryGroupOrg) {
		DynamicObjectCollection orgColls = entryGroupOrg.getDynamicObjectCollection("orgrange");
		Set<Long> orgIDSet = new HashSet<Long>();
		for (DynamicObject dyobj : orgColls) {
			// Each orgrange row contributes its base data id, which match compares with the task's
			// orgid.id.
			orgIDSet.add(dyobj.getLong("FBasedataId_id"));
		}
		return orgIDSet;
	}

	private DynamicObject[] getDisRules() {
		// 过滤出启用的自定义规则
		QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();
		// Only rules passing the enable filter are loaded, sorted by priority; that sort is the
		// order in which match evaluates them.
		DynamicObject[] taskDisRules = BusinessDataServiceHelper.load(TASK_DISRULEMETA,
				"id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,entryentity.billtype,entryentity.billtype.externalerp.number,entryentity.filterrulejson_tag,entryentity.filterrulejson,entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson,entryentity1.orgrange,entryentity1.usergroup",
				new QFilter[] {disruleEnbaleQFilter}, "priority");
		return taskDisRules;
	}

	/**
	 * 打印日志信息
	 * 
	 * @param msg
	 */
	private void logInfo(String msg) {
		if (printLog) {
			log.error(msg);
		}
	}

	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	public List<CusDisrulePojo> getCusDisRuleList() {
		return cusDisRuleList;
	}

	public void setCusDisRuleList(List<CusDisrulePojo> cusDisRuleList) {
		this.cusDisRuleList = cusDisRuleList;
	}
}
