/*
 * Looks up task_querylistpool records by their bound source bills, read from the multi-valued
 * bill_new field. One method narrows the pools step by step to those bound to every given bill.
 * The other lists the bills bound to one pool.
 */
package kd.ssc.task.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class TaskQueryListPoolHelper {

	private static final Log log = LogFactory.getLog(TaskQueryListPoolHelper.class);

	/**
	 * 获取所有包含所有指定源单的查询方案池的主键Id
	 * 
	 * @param sourceBillList 源单集合
	 */
	public static List<Long> getByIncludeAllBindBill(List<String> sourceBillList) {
		List<Long> pkIdList = new ArrayList<>(8);
		if (CollectionUtils.isEmpty(sourceBillList)) {
			return pkIdList;
		}
		QFilter lastFilter = null;
		int size = sourceBillList.size();
		for (int i = 0; i < size; i++) {
			String sourceBill = sourceBillList.get(i);
			QFilter qFilter = new QFilter("bill_new.FBasedataId", "=", sourceBill);
			if (lastFilter != null) {
				qFilter.and(lastFilter);
			}
			List<Long> lastIdList = new ArrayList<>(8);
			DynamicObjectCollection poolDos = QueryServiceHelper.query("task_querylistpool", "id,number,bill_new.FBasedataId",
					new QFilter[] { qFilter });
			if (CollectionUtils.isEmpty(poolDos)) {
				break;
			}
			poolDos.forEach(poolDo -> {
				Long pkId = poolDo.getLong("id");
				lastIdList.add(pkId);
			});
			lastFilter = new QFilter("id", "in", lastIdList);
			// Only the last pass's ids are returned, since only they matched every bill.
			if (i == size - 1) {
				pkIdList.addAll(lastIdList);
			}
		}
		log.info(" TaskQueryListPoolHelper.getByIncludeAllBindBill end: pkIdList = {}", JSON.toJSON(pkIdList));
		return pkIdList;
	}

	/**
	 * 根据查询方案池id获取对应的源单列表
	 * 
	 * @param taskPoolId 查询方案池id
	 */
	public static List<String> getSourceBillListById(Long taskPoolId) {
		List<String> sourceBillList = new ArrayList<>();
		QFilter idFilter = new QFilter("id", "=", taskPoolId);
		DynamicObjectCollection poolDos = QueryServiceHelper.query("task_querylistpool", "id,number,bill_new.FBasedataId",
				new QFilter[] { idFilter });
		if (!CollectionUtils.isEmpty(poolDos)) {
			for (DynamicObject poolDo : poolDos) {
				String sourceBill = poolDo.getString("bill_new.FBasedataId");
				if (StringUtils.isNotEmpty(sourceBill)) {
					sourceBillList.add(sourceBill);
				}
			}
		}
		return sourceBillList;
	}
}
