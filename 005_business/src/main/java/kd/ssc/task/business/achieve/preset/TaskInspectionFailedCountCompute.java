/*
 * Counts the review results marked with qualityresult "0" for each assessed object over a date
 * range, as a custom achievement-factor plugin. It follows the same two-step query as the
 * inspected-count factor. It collects the ids of task-history rows completed within the window for
 * the center and assessed object. It then counts the history rows whose sourcetaskid is among
 * those ids and whose qualityresult equals "0". An unknown assessment type gives null, and an
 * empty first pass gives 0.
 */
package kd.ssc.task.business.achieve.preset;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.achieve.ICustomAchieveFactorPlugin;
import kd.ssc.enums.achieve.AssessTypeEnum;

/**
 * description: 复核不合格量
 */
public class TaskInspectionFailedCountCompute implements ICustomAchieveFactorPlugin {

    private static final String ALGO_KEY = "fi.ssc.achieve.presetFactor";

    private static final String TASK_ENTITY_NAME = "task_taskhistory";

    @Override
    public Object getCustomAchieveFactor(Long mainOrgId, String assessType, Long assessObjectId,
                                         Date startDate, Date endDate) {
        String assessObjField = this.getAssessObjField(assessType);
        if (assessObjField == null) {
            return null;
        }
        return this.getSingleAssessObjValue(mainOrgId, assessObjField, assessObjectId, startDate, endDate);
    }

    @Override
    public Map<Long, Object> getCustomAchieveFactorBatch(Long mainOrgId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
        // The capacity keeps the map below its 0.75 load factor. For example, 10 ids give
        // ceil(13.33) = 14.
        int size = (int) Math.ceil(assessObjectIds.size() / 0.75);
        Map<Long, Object> result = new HashMap<>(size);
        for (Long assessObj : assessObjectIds) {
            // The zero defaults are written before the type check.
            result.put(assessObj, 0);
        }
        String assessObjField = this.getAssessObjField(assessType);
        // An unmapped assessment type discards the defaults and returns null.
        if (assessObjField == null) {
            return null;
        }
        // Each object is queried separately: one id query, then one count.
        for (Long assessObjectId : assessObjectIds) {
            int value = this.getSingleAssessObjValue(mainOrgId, assessObjField, assessObjectId, startDate, endDate);
            result.put(assessObjectId, value);
        }
        return result;
    }

    private int getSingleAssessObjValue(Long sscId, String assessObjField, Long assessObjectId,
                                        Date startDate, Date endDate) {
        // Slot 0 always holds the time range. The center and object slots stay null when their
        // conditions fail.
        QFilter[] filters = new QFilter[3];
        //开始、结束时间
        filters[0] = new QFilter("completetime", ">=", startDate);
        // Both bounds use inclusive comparisons on completetime.
        filters[0].and(new QFilter("completetime", "<=", endDate));
        //所属共享中心
        if (sscId != null && sscId > 0) {
            filters[1] = new QFilter("sscid", "=", sscId);
        }
        //评价对象
        if (StringUtils.isNotEmpty(assessObjField) && !"sscid".equals(assessObjField)) {
            // SSC_ORG maps to sscid and is skipped here, so for that type only the center id from
            // slot 1 narrows the rows.
            filters[2] = new QFilter(assessObjField, "=", assessObjectId);
        }

        // 任务历史只查询id
        List<Object> idList = new ArrayList<>();
        // Try-with-resources releases the DataSet once all ids have been copied into the list.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, TASK_ENTITY_NAME, "id", filters);) {
            ds.forEach(row -> {
                idList.add(row.get(0));
            });
        }
        if (idList.size() < 1) {
            // With no source tasks there is nothing to count, and an empty in list is never built.
            return 0; //提前退出
        }
        QFilter[] countFilters = new QFilter[2];
        countFilters[0] = new QFilter("sourcetaskid", "in", idList);
        // The two count filters are combined, so a row must reference a collected task and carry
        // qualityresult "0". The value is compared as a string.
        countFilters[1] = new QFilter("qualityresult", "=", "0");
        return ORM.create().count(ALGO_KEY, TASK_ENTITY_NAME, countFilters);
    }


    /**
     * 根据评价对象类型获取任务历史评价对象字段名
     *
     * @param assessObjType 评价对象类型
     * @return 任务历史评价对象字段名
     */
    private String getAssessObjField(String assessObjType) {
        AssessTypeEnum assessTypeEnum = AssessTypeEnum.getAssessTypeByValue(assessObjType);
        if (assessTypeEnum == null) {
            return null;
        }
        String assessObjField;
        // The same type-to-field mapping as the inspected-count factor. Unmapped constants yield
        // null.
        switch (assessTypeEnum) {
            case USER:
                assessObjField = "personid";
                break;
            case WORK_GROUP:
                assessObjField = "workgroup";
                break;
            case SSC_ORG:
                assessObjField = "sscid";
                break;
            default:
                assessObjField = null;
        }
        return assessObjField;

    }

}
