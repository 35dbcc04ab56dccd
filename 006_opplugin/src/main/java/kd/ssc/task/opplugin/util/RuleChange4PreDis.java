/*
 * Turns changed rules into a filter on task_predis_result, finds pre-distribution results that are
 * due by now, deletes every result row of those tasks, and, when few tasks are involved, fires a
 * pre-distribution event for each SSC. Rules are grouped by SSC and task type with their bill type
 * ids, each group becomes one filter clause, and the clauses are joined by OR and combined with
 * the due-time filter. Null or empty input, or no matching rows, returns early; every path returns
 * true.
 */
package kd.ssc.task.opplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.eventSend.core.SscEventDistributor;

public class RuleChange4PreDis {
	public static boolean change(DynamicObject[] rules) {
		if (rules == null || rules.length == 0) {
			return true;
		}
		Map<String, List<Long>> groupMap = groupBySscAndTasktype(rules);
		QFilter[] filters = getQFilters(groupMap);
		String selectFields = "sscid,taskid";
		Map<Long,List<Long>> taskIdMap = new HashMap<>();
		DynamicObjectCollection toDeals = QueryServiceHelper.query("task_predis_result", selectFields, filters);
		if(toDeals.isEmpty())
			return true;
		// count is the number of distinct SSC and task pairs, so a task seen in two SSCs counts
		// twice, while toDealTaskIds holds each task id once.
		int count = 0;
		List<Long> toDealTaskIds = new ArrayList<>();
		for (DynamicObject task : toDeals) {
			long sscId = task.getLong("sscid");
			long taskId = task.getLong("taskid");
			if (!toDealTaskIds.contains(taskId)) {
				toDealTaskIds.add(taskId);
			}
			List<Long> taskIds = taskIdMap.computeIfAbsent(sscId,l -> new ArrayList<>());
			if (!taskIds.contains(taskId)) {
				taskIds.add(taskId);
				count++;
			}
		}
		// 删除中间表
		deletePreDisResult(toDealTaskIds);
		// Rows are deleted before events go out. Events are sent only for fewer than 5 pairs: 3
		// tasks in SSC 1 and 1 in SSC 2 give count 4 and two events; 5 or more pairs send none,
		// though their rows are already gone.
		if (count < 5) {
			for (Map.Entry<Long, List<Long>> entry : taskIdMap.entrySet()) {
				sendPreDisEvent(entry.getKey(),entry.getValue());
			}
		}
		return true;
	}
	
	private static void deletePreDisResult(List<Long> toDealTaskIds) {
		// Deletes by task id alone, so rows of those tasks outside the queried groups or due time
		// go too.
		DeleteServiceHelper.delete("task_predis_result",new QFilter[] {new QFilter("taskid", "in", toDealTaskIds)});
	}
	private static Map<String, List<Long>> groupBySscAndTasktype(DynamicObject[] rules) {
		Map<String, List<Long>> groupMap = new HashMap<>();
		for (DynamicObject rule : rules) {
			long sscId = rule.getLong("ssccenter.id");
			long taskTypeId = rule.getLong("tasktype.id");
			// The key looks like "12_34"; its SSC id, its task type id and the collected bill type ids
			// are used later.
			String mapK = sscId + "_" + taskTypeId;
			DynamicObjectCollection taskBills = rule.getDynamicObjectCollection("entryentity");
			List<Long> taskBillList = taskBills.stream().map(k -> k.getLong("billtype.id"))
					.collect(Collectors.toList());
			List<Long> value = groupMap.computeIfAbsent(mapK,v-> new ArrayList<>());
			value.addAll(taskBillList);
		}
		return groupMap;
	}

	private static void sendPreDisEvent(Long sscId, List<Long> taskIds) {
		SscEventDistributor.preDistribute(sscId,taskIds);
	}

	private static QFilter[] getQFilters(Map<String, List<Long>> groupMap) {
		List<QFilter> filterList = new ArrayList<>();
		QFilter timeFilter = new QFilter("predistime","<=",new Date());
		QFilter groupFilter = null;
		for (Map.Entry<String, List<Long>> entry : groupMap.entrySet()) {
			String key = entry.getKey();
			int sep = key.indexOf('_');
			QFilter f = new QFilter("sscid", "=", Long.parseLong(key.substring(0, sep)))
					.and(new QFilter("tasktypeid", "=", Long.parseLong(key.substring(sep + 1))));
			// With no bill type ids for a group, every result of its SSC and task type due by now
			// matches.
			if (!entry.getValue().isEmpty()) {
				f.and(new QFilter("billtype","in",entry.getValue()));
			}
			groupFilter = groupFilter == null ? f : groupFilter.or(f);
		}
		if (groupFilter != null) {
			filterList.add(groupFilter);
		}
		filterList.add(timeFilter);
		return filterList.toArray(new QFilter[] {});
	}

}
