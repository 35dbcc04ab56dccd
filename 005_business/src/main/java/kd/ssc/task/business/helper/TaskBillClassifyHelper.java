/*
 * Works out which source bills a business-bill classification admits, and lists the business bills
 * under a classification. validateBindBill and getAllUpBindBillByClassify both rely on
 * getAllUpBindBillMapByClassify. That method walks parent links upward and reads each
 * classification's custom task pool. The nearest classification with a non-empty pool sets the
 * range, and with none the range is unrestricted. clearBindBillByClassify turns the pool off on
 * stored classifications. getAllDownTaskBillByClassify matches business bills by long-number
 * prefix.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务单据分类：分类启用的自定义任务池限定了分类下业务单据的来源单据范围。
 */
public class TaskBillClassifyHelper {

    private static final Log log = LogFactory.getLog(TaskBillClassifyHelper.class);

    private static final String BILL_CLASSIFY = "task_billclassify";

    /**
     * 来源单据是否在分类（及其上级分类）的自定义任务池来源单据范围内；没有范围限定时为 true
     */
    public static boolean validateBindBill(String bindBill, Long classifyId) {
        DynamicObject classify = QueryServiceHelper.queryOne(BILL_CLASSIFY, "id,ssccenter,longnumber",
                new QFilter[]{new QFilter("id", "=", classifyId)});
        // An unknown classification places no limit, so any source bill passes.
        if (classify == null) {
            return true;
        }
        List<String> bindBillList = getAllUpBindBillByClassify(classify.getLong("ssccenter"), classify.getString("longnumber"));
        // Example: the range is [X, Y], so "X" passes and "Z" fails. An empty range lets every
        // bill through.
        return bindBillList.isEmpty() || bindBillList.contains(bindBill);
    }

    /**
     * 分类的来源单据范围：从本分类向上，取第一个启用了自定义任务池的分类的任务池来源单据；都没有时为空
     *
     * @param sscId      共享中心
     * @param longNumber 分类长编码
     */
    public static List<String> getAllUpBindBillByClassify(Long sscId, String longNumber) {
        // Only the id is needed here; the upward walk starts from this classification itself.
        DynamicObject classify = QueryServiceHelper.queryOne(BILL_CLASSIFY, "id",
                new QFilter[]{new QFilter("ssccenter", "=", sscId), new QFilter("longnumber", "=", longNumber)});
        if (classify == null) {
            return new ArrayList<>(0);
        }
        // The map keeps insertion order from the classification upward. The first non-empty list
        // therefore belongs to the nearest classification whose pool has source bills. A pool that
        // is enabled but has no bills is passed over like a disabled one.
        for (List<String> bindBillList : getAllUpBindBillMapByClassify(classify.getLong("id")).values()) {
            if (!bindBillList.isEmpty()) {
                return bindBillList;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 从分类起逐级向上：分类ID -> 该分类自定义任务池的来源单据（未启用任务池的为空）
     */
    public static Map<Long, List<String>> getAllUpBindBillMapByClassify(Long classifyId) {
        // LinkedHashMap keeps the walk order that getAllUpBindBillByClassify depends on.
        Map<Long, List<String>> bindBillListMap = new LinkedHashMap<>(8);
        Long id = classifyId;
        // The walk stops at a null or 0 parent, at a missing record, or at an id already visited,
        // so a parent cycle cannot loop forever. Example: A (no pool) under B (pool with X, Y)
        // under root 0 gives {A=[], B=[X, Y]}.
        while (id != null && id != 0L && !bindBillListMap.containsKey(id)) {
            DynamicObject classify = QueryServiceHelper.queryOne(BILL_CLASSIFY, "id,parent,enabletaskpool,taskpool",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (classify == null) {
                break;
            }
            List<String> bindBillList = new ArrayList<>(8);
            // The pool counts only when the flag is the text "1" and a pool is set; an unset
            // taskpool reads as 0.
            if ("1".equals(classify.getString("enabletaskpool")) && classify.getLong("taskpool") != 0L) {
                bindBillList = TaskQueryListPoolHelper.getSourceBillListById(classify.getLong("taskpool"));
            }
            // Classifications without a pool are stored with an empty list so that the ordering
            // still shows every level.
            bindBillListMap.put(id, bindBillList);
            id = classify.getLong("parent");
        }
        return bindBillListMap;
    }

    /**
     * 清除分类的自定义任务池（来源单据范围）
     */
    public static void clearBindBillByClassify(Set<Long> classifyIds) {
        // Null or empty input skips the load and the save.
        if (classifyIds == null || classifyIds.isEmpty()) {
            return;
        }
        // Ids with no record are simply absent from the loaded array.
        DynamicObject[] classifies = BusinessDataServiceHelper.load(BILL_CLASSIFY, "id,enabletaskpool,taskpool",
                new QFilter[]{new QFilter("id", "in", classifyIds)});
        for (DynamicObject classify : classifies) {
            classify.set("enabletaskpool", "0");
            classify.set("taskpool", null);
        }
        // Every loaded classification is saved in one call.
        SaveServiceHelper.save(classifies);
        log.info(String.format("clearBindBillByClassify: %s", classifyIds));
    }

    /**
     * 分类及其下级分类下的所有业务单据（id，来源单据 bindbill_new）
     *
     * @param sscId      共享中心
     * @param number     分类编码
     * @param firstLevel 是否一级分类（一级分类的长编码即编码）
     */
    public static DynamicObjectCollection getAllDownTaskBillByClassify(Long sscId, String number, boolean firstLevel) {
        String longNumber = number;
        if (!firstLevel) {
            DynamicObject classify = QueryServiceHelper.queryOne(BILL_CLASSIFY, "longnumber",
                    new QFilter[]{new QFilter("ssccenter", "=", sscId), new QFilter("number", "=", number)});
            // If the classification is not found, its number is used as the long number.
            longNumber = classify == null ? number : classify.getString("longnumber");
        }
        QFilter groupFilter = new QFilter("group.longnumber", "=", longNumber)
                .or(new QFilter("group.longnumber", "like", longNumber + ".%"));
        return QueryServiceHelper.query("task_taskbill", "id,bindbill_new",
                new QFilter[]{new QFilter("ssccenter", "=", sscId), groupFilter});
    }
}
