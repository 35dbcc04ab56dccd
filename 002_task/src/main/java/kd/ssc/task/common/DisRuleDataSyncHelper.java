/*
 * Rebuilds the flat task_disrule_query rows for a task distribution rule. Old rows for the rule,
 * or for one user group of it, are deleted first. Then one row is built for every combination of
 * bill entry, user in a user group and organization in that group's org range, and the rows are
 * saved in batches of up to 100000. Group members are read from the task_usergroup entries, so the
 * rows reflect membership at sync time. Callers pass either a loaded rule object or a filter that
 * loads the matching rules and syncs each in turn.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class DisRuleDataSyncHelper{
	/*
	 * 1、从任务分配规则主对象，刷新至查询表的main流程及助手 2、构造查询表数据的数据包，重点在用户范围的获取
	 */
	private static final int BATCH_COUNT = 100000;

	/**
	 * Replaces every query row of this rule with freshly built rows. A null rule does nothing and
	 * deletes nothing.
	 */
	public void keepDataSync(DynamicObject disRuleObj) {
		if (disRuleObj == null) {
			return;
		}
		Long disruleID = (Long) disRuleObj.getPkValue();
		// 首先清掉老数据
		QFilter delFilter = new QFilter("task_disrule", "=", disruleID);
		DeleteServiceHelper.delete("task_disrule_query", new QFilter[] { delFilter });

		// 取主表基本数据
		Long sscid = disRuleObj.getLong("ssccenter.id");
		int priority = disRuleObj.getInt("priority");
		Long tasktype = disRuleObj.getLong("tasktype.id");

		DynamicObjectCollection billOranges = disRuleObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection usergroup_orgs = disRuleObj.getDynamicObjectCollection("entryentity1");

		// 将所有用户组的用户先行缓存
		HashMap<Long, Set<Long>> groupUserMap = new HashMap<Long, Set<Long>>();
		// Each group's users are fetched once here, so the nested loops below don't query
		// task_usergroup again for each bill entry. A group listed in two entries is queried twice
		// but kept once in the map.
		if (!CollectionUtils.isEmpty(usergroup_orgs)) {
			for (DynamicObject ugroup_org : usergroup_orgs) {
				Long ugID = ugroup_org.getLong("usergroup.id");
				groupUserMap.put(ugID, getUserByUserGroupID(ugID));
			}
		}

		// The row count is bill entries × the sum over group entries of (users × non-null orgs).
		// For example, 2 bill entries and one group with 3 users and 4 orgs give 2 × 3 × 4 = 24
		// rows.
		List<DynamicObject> dynaObjList = new ArrayList<DynamicObject>();
		// 按业务单据循环，填各个字段
		for (DynamicObject billOrange : billOranges) {
			Long taskbillID = billOrange.getLong("billtype.id");
			String filterrule = billOrange.getString("filterrule");
			String rule_json_b = billOrange.getString("filterrulejson_tag");
			String rule_json_c = billOrange.getString("applycreditleveljoson_tag");

			for (DynamicObject ugroup_org : usergroup_orgs) {
				Long ugID = ugroup_org.getLong("usergroup.id");
				Set<Long> users = groupUserMap.get(ugID);
				DynamicObjectCollection orgranges = ugroup_org.getDynamicObjectCollection("orgrange");

				// The cache above was filled for every group entry, so this lookup finds a set for
				// each ugID; a group with no users adds no rows.
				for (Long userid : users) {
					for (DynamicObject orgrange : orgranges) {
						DynamicObject org = orgrange.getDynamicObject("fbasedataid");
						// 需要容忍 org 为null 的情况
						if (org == null) {
							continue;
						}
						Long orgid = (Long) org.getPkValue();
						DynamicObject dynaObj = BusinessDataServiceHelper
								.newDynamicObject("task_disrule_query");
						// Each row copies the rule header and the bill entry's filter fields
						// alongside the user, group and org keys it was built for.
						dynaObj.set("ssccenter", sscid);
						dynaObj.set("task_disrule", disruleID);
						dynaObj.set("priority", priority);
						dynaObj.set("taskbill", taskbillID);
						dynaObj.set("tasktype", tasktype);
						dynaObj.set("filterrule", filterrule);
						dynaObj.set("rule_json_b", rule_json_b);
						dynaObj.set("rule_json_c", rule_json_c);
						dynaObj.set("usergroup", ugID);
						dynaObj.set("orgfield", orgid);
						dynaObj.set("userfield", userid);
						// The timestamp is taken per row, so rows from one sync can differ
						// slightly in createtime.
						dynaObj.set("createtime", new Date());
						dynaObjList.add(dynaObj);
					}
				}
			}
		}
		// All rows are built in memory before any of them is saved.
		batchSaveDoList(dynaObjList);
	}

	/**
	 * A list of up to BATCH_COUNT rows is saved in one call; a larger list is saved in slices of
	 * BATCH_COUNT.
	 */
	private void batchSaveDoList(List<DynamicObject> dynaObjList) {
		int totalCount = dynaObjList.size();
		if (totalCount <= BATCH_COUNT) {
			SaveServiceHelper.save(dynaObjList.toArray(new DynamicObject[0]));
		} else {
			// One extra pass covers the remainder: 250000 rows give 3 passes of 100000, 100000 and
			// 50000. An exact multiple such as 200000 also gives 3 passes, and the empty last
			// slice is skipped below.
			int times = ((totalCount / BATCH_COUNT) + 1);
			for (int seq = 0; seq < times; seq++) {
				List<DynamicObject> currDoList = getCurrTaskDisRuleQueryDoList(dynaObjList, totalCount,
						BATCH_COUNT, seq);
				// 本批为空时不保存
				if (!CollectionUtils.isEmpty(currDoList)) {
					SaveServiceHelper.save(currDoList.toArray(new DynamicObject[0]));
				}
			}
		}
	}

	/**
	 * 获取当前批次要操作的数据
	 */
	private List<DynamicObject> getCurrTaskDisRuleQueryDoList(List<DynamicObject> dynaObjList,
			int totalCount, int batchCount, int seq) {
		List<DynamicObject> currDoList = new ArrayList<DynamicObject>();
		// The slice is the half-open range [seq × batchCount, seq × batchCount + batchCount) cut
		// off at totalCount. For seq 2 of 250000 rows with 100000 per batch, that is indices
		// 200000 to 249999.
		int begin = seq * batchCount;
		int end = begin + batchCount;
		for (int i = begin; i < end; i++) {
			if (i < totalCount) {
				currDoList.add(dynaObjList.get(i));
			} else {
				break;
			}
		}
		return currDoList;
	}


	/**
	 * Syncs each loaded rule on its own, in array order; each call deletes and rewrites only that
	 * rule's rows.
	 */
	private void keepDataSync(DynamicObject[] disRuleObjs) {
		for (DynamicObject disRuleObj : disRuleObjs) {
			keepDataSync(disRuleObj);
		}
	}

	@SdkDeprecated
	public void keepDataSync(QFilter disRuleFilter) {
		// A null filter loads every task_disrule record. The selected properties cover the fields
		// the row builder reads, so any new field read there must be added to this list too.
		String entityName = "task_disrule";
		String selectProperties = "id,number,name,ssccenter,priority,tasktype,entryentity.billtype,entryentity.filterrule,entryentity.filterrulejson_tag,entryentity.applycreditleveljoson_tag,entryentity1.usergroup,entryentity1.orgrange";
		DynamicObject[] disRuleObjs = null;
		if (disRuleFilter == null) {
			disRuleObjs = BusinessDataServiceHelper.load(entityName, selectProperties, null);
		} else {
			disRuleObjs = BusinessDataServiceHelper.load(entityName, selectProperties,
					new QFilter[] { disRuleFilter });
		}

		if (disRuleObjs == null) {
			return;
		}

		keepDataSync(disRuleObjs);
	}


	/**
	 * Returns the distinct user IDs from the group's entry rows; the set drops users listed more
	 * than once.
	 */
	private Set<Long> getUserByUserGroupID(Long ugID) {
		Set<Long> userSet = new HashSet<Long>();
		String entityName = "task_usergroup";
		String selectFields = "id,entryentity.userfield as userid";
		QFilter idFilter = new QFilter("id", "=", ugID);
		DynamicObjectCollection dynObjCol = QueryServiceHelper.query(entityName, selectFields,
				new QFilter[] { idFilter });
		for (DynamicObject obj : dynObjCol) {
			Long userid = obj.getLong("userid");
			userSet.add(userid);
		}
		return userSet;
	}

	// 按组同步时，组肯定只有一个，处理起来就要简单些
	public void keepDataSyncByGroup(DynamicObject disRuleObj, Long userGroupId) {
		if (disRuleObj == null) {
			return;
		}

		// 定位主表
		Long disRuleId = (Long) disRuleObj.getPkValue();
		// 首先清掉老数据
		QFilter delFilter = new QFilter("task_disrule", "=", disRuleId);
		QFilter userGroupFilter = new QFilter("usergroup", "=", userGroupId);
		DeleteServiceHelper.delete("task_disrule_query",
				new QFilter[] { delFilter, userGroupFilter });

		// 取主表基本数据
		Long sscid = disRuleObj.getLong("ssccenter.id");
		int priority = disRuleObj.getInt("priority");
		Long tasktype = disRuleObj.getLong("tasktype.id");

		DynamicObjectCollection billOrangeDos = disRuleObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection usergroupOrgDos = disRuleObj.getDynamicObjectCollection("entryentity1");

		// 取用户
		Set<Long> userSet = getUserByUserGroupID(userGroupId);
		List<DynamicObject> dynaObjList = new ArrayList<DynamicObject>();
		// 按业务单据循环，填各个字段
		for (DynamicObject billOrange : billOrangeDos) {
			Long taskBilliD = billOrange.getLong("billtype.id");
			String filterrule = billOrange.getString("filterrule");
			String ruleJsonB = billOrange.getString("filterrulejson_tag");
			String ruleJsonC = billOrange.getString("applycreditleveljoson_tag");

			for (DynamicObject ugroupOrg : usergroupOrgDos) {
				Long ugId = ugroupOrg.getLong("usergroup.id");
				// Entries for other groups are skipped because their rows were not deleted above
				// and would otherwise be written twice.
				if (!userGroupId.equals(ugId)) {
					continue;
				}
				DynamicObjectCollection orgranges = ugroupOrg.getDynamicObjectCollection("orgrange");
				for (Long userid : userSet) {
					for (DynamicObject orgrange : orgranges) {
						DynamicObject org = orgrange.getDynamicObject("fbasedataid");
						// 需要容忍 org 为null 的情况
						if (org == null) {
							continue;
						}
						Long orgid = (Long) org.getPkValue();
						DynamicObject dynaObj = BusinessDataServiceHelper
								.newDynamicObject("task_disrule_query");
						dynaObj.set("ssccenter", sscid);
						dynaObj.set("task_disrule", disRuleId);
						dynaObj.set("priority", priority);
						dynaObj.set("taskbill", taskBilliD);
						dynaObj.set("tasktype", tasktype);
						dynaObj.set("filterrule", filterrule);
						dynaObj.set("rule_json_b", ruleJsonB);
						dynaObj.set("rule_json_c", ruleJsonC);
						dynaObj.set("usergroup", ugId);
						dynaObj.set("orgfield", orgid);
						dynaObj.set("userfield", userid);
						dynaObj.set("createtime", new Date());
						dynaObjList.add(dynaObj);
					}
				}
			}
		}
		batchSaveDoList(dynaObjList);
	}
}
