/*
 * Decides whether the business bill behind a task meets a rule's custom filter condition, using a
 * cache of task bill types loaded beforehand. One of the two prepareData methods must run first,
 * because match and isAllowAnyApplier read each bill type's bound bill number, external system
 * number and allow-any-applier flag from that cache. match treats an empty condition as a pass.
 * Otherwise it evaluates the condition either through the formula engine or by querying the bill
 * with the condition converted to a QFilter.
 */
package kd.ssc.task.dis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.formula.TaskFormulaEngine;
import kd.ssc.task.util.TaskOwningSysUtil;

public class BillCusFilter {

	/**
	 * Keyed by task bill type id and replaced by prepareData or prepareData4GivenSSC; a bill type
	 * id not in the map gives null here, so the chained getString or getBoolean in match and
	 * isAllowAnyApplier would fail.
	 */
	private Map<Long, DynamicObject> billTypeMap = new HashMap<>();
	private static final Log log = LogFactory.getLog(BillCusFilter.class);
	private boolean printLog;

	public void prepareData() {
		billTypeMap = buildTypeMap();
	}

	/**
	 * 仅加载指定共享中心的任务业务类型
	 * @param sscId
	 */
	public void prepareData4GivenSSC(Long sscId){
		// A null or non-positive sscId falls back to loading the bill types of every shared
		// center.
		billTypeMap = buildTypeMap(sscId);
	}


	/**
	 * 按自定义过滤条件匹配任务对应的单据，过滤条件为空时视为匹配成功
	 */
	public boolean match(DynamicObject task, String filterrulejson, Long ruleId) {
		long taskId = task.getLong("id");
		String billId = task.getString("billid");
		String logKeyInfo = taskId + ":" + billId + ":" + ruleId;
		// A condition whose JSON starts with an empty filterRow array counts as no condition, so a
		// value such as {"filterRow":[],...} returns true without touching the bill.
		if (StringUtils.isEmpty(filterrulejson) || filterrulejson.startsWith("{\"filterRow\":[]")) {
			logInfo("filterRuleJson is null; taskbill filter match success" + logKeyInfo);
			return true;
		}

		// The parameter is read on every call; only the exact string "true" selects the formula
		// engine, and any other value, including null, uses the query path in matchBill.
		String fastMatch = TaskParamHelper.getTaskParamByName("fastMatch");
		boolean matched = false;

		long billType = task.getLong("billtype.id");
		// metaNum is the entity number of the bound bill and erpNumber the external system number;
		// both paths need them to locate the bill.
		String metaNum = billTypeMap.get(billType).getString("bindbill.number");
		String erpNumber = billTypeMap.get(billType).getString("externalerp.number");

		// 选择是否启用高级公式
		if ("true".equals(fastMatch)) {
			logInfo("fastMatch" + logKeyInfo);
			matched = TaskFormulaEngine.fastMatchByEngine(billId, filterrulejson, metaNum, erpNumber);
		} else {
			matched = this.matchBill(task, filterrulejson, metaNum, erpNumber);
		}

		if (matched) {
			logInfo("match success" + logKeyInfo);
		} else {
			logInfo("match failed" + logKeyInfo);
		}
		return matched;
	}

	private boolean matchBill(DynamicObject task, String filterrulejson, String metaNum, String erpNumber) {
		String billId = task.getString("billid");
		// The id filter narrows the query to this task's bill, built according to the bill's
		// external system, so the rule condition is tested against that one bill only.
		QFilter idFilters = TaskOwningSysUtil.getBillIdQFilter(erpNumber, billId);

		QFilter billFilter = getBillFilter(metaNum, filterrulejson);
		if (billFilter != null) {
			idFilters.and(billFilter);
		}
		DynamicObject[] billIDAfterFilDyObj = BusinessDataServiceHelper.load(metaNum, "id", idFilters.toArray());
		// A match means the bill still loads after the rule condition is added: if the condition
		// excludes it, the array is empty and the result is false.
		return billIDAfterFilDyObj != null && billIDAfterFilDyObj.length > 0;
	}

	private void logInfo(String msg) {
		if (printLog) {
			// Messages are written only when printLog is set, and then at error level.
			log.error(msg);
		}
	}

	/**
	 * 将过滤条件json转换为单据元数据上的QFilter
	 *
	 * @param metaNum
	 * @param filterrulejson
	 *
	 * @return QFilter，过滤条件为空时返回null
	 */
	public static QFilter getBillFilter(String metaNum, String filterrulejson) {
		QFilter billruleFilter = null;
		if (StringUtils.isBlank(filterrulejson)) {
			return billruleFilter;
		}
		FilterCondition fc = SerializationUtils.fromJsonString(filterrulejson,
				FilterCondition.class);
		// The condition's field references are resolved against the metadata of the bill entity
		// metaNum, so the JSON must come from a filter designed on that entity.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(metaNum);
		FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
		filterBuilder.buildFilter(false);
		FilterObject filterObject = filterBuilder.getFilterObject();
		billruleFilter = filterObject.getQFilter();

		return billruleFilter;
	}

	private Map<Long, DynamicObject> buildTypeMap() {
		// Only the three fields read later are loaded; the map is keyed by each bill type's id.
		DynamicObject[] billTypeDyObjs = BusinessDataServiceHelper.load("task_taskbill",
				"bindbill.number,allowanyapplier,externalerp.number", null);
		return Arrays.stream(billTypeDyObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
	}

	private Map<Long, DynamicObject> buildTypeMap(Long sscId) {
		if (sscId != null && sscId > 0) {
			QFilter qFilter = new QFilter("ssccenter", "=", sscId);
			DynamicObject[] billTypeDyObjs = BusinessDataServiceHelper.load("task_taskbill",
					"bindbill.number,allowanyapplier,externalerp.number", qFilter.toArray());
			return Arrays.stream(billTypeDyObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		}else{
			return this.buildTypeMap();
		}

	}

	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	public boolean isAllowAnyApplier(Long billTypeId) {

		// Reads the allowanyapplier flag cached by buildTypeMap; CusDisRule uses it to decide
		// whether the task creator may receive the task.
		return billTypeMap.get(billTypeId).getBoolean("allowanyapplier");
	}
}
