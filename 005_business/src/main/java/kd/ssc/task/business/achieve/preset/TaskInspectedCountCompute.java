/*
 * Counts review work for each assessed object over a date range, as a custom achievement-factor
 * plugin. Both entry points map the assessment type to a task-history field, then call
 * getSingleAssessObjValue once per object. That method first collects the ids of task-history rows
 * completed in the window, filtered by shared-service center and assessed object. It then counts
 * the task-history rows whose sourcetaskid is one of those ids. An unknown assessment type gives
 * null, and an empty first pass gives 0.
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
 * description: 复核量
 */
public class TaskInspectedCountCompute implements ICustomAchieveFactorPlugin {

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
        // The capacity is sized so the 0.75 load factor is never passed. For example, 3 ids give
        // ceil(3 / 0.75) = 4.
        int size = (int) Math.ceil(assessObjectIds.size() / 0.75);
        Map<Long, Object> result = new HashMap<>(size);

        for (Long assessObj : assessObjectIds) {
            // Every object is preset to 0 before any query runs.
            result.put(assessObj, 0);
        }
        String assessObjField = this.getAssessObjField(assessType);
        // An unmapped type returns null instead of the zero-filled map.
        if (assessObjField == null) {
            return null;
        }
        // Each object costs two queries, so the work grows linearly with the size of the set.
        for (Long assessObjectId : assessObjectIds) {
            int value = this.getSingleAssessObjValue(mainOrgId, assessObjField, assessObjectId, startDate, endDate);
            result.put(assessObjectId, value);
        }
        return result;
    }

    private int getSingleAssessObjValue(Long sscId, String assessObjField, Long assessObjectId,
                                        Date startDate, Date endDate) {
        // Slot 0 is always set. Slots 1 and 2 are filled only when their conditions hold and
        // otherwise stay null.
        QFilter[] filters = new QFilter[3];
        //开始、结束时间
        filters[0] = new QFilter("completetime", ">=", startDate);
        filters[0].and(new QFilter("completetime", "<=", endDate));
        //所属共享中心
        if (sscId != null && sscId > 0)
            filters[1] = new QFilter("sscid", "=", sscId);
        //评价对象
        if (StringUtils.isNotEmpty(assessObjField) && !"sscid".equals(assessObjField)) {
            // For the sscid field the center filter in slot 1 already restricts the rows, so
            // assessObjectId is not used then.
            filters[2] = new QFilter(assessObjField, "=", assessObjectId);
        }
        // 任务历史只查询id
        List<Object> idList = new ArrayList<>();
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, TASK_ENTITY_NAME, "id", filters);) {
            ds.forEach(row -> {
                idList.add(row.get(0));
            });

        }
        // Returning here skips building an in filter from an empty list.
        if (idList.size() < 1) {
            return 0; //提前退出
        }
        // This counts history rows that reference the tasks found above. For example, 5 completed
        // tasks with 2 rows pointing at each give 10.
        QFilter sourceIdFilter = new QFilter("sourcetaskid", "in", idList);
        return ORM.create().count(ALGO_KEY, TASK_ENTITY_NAME, sourceIdFilter.toArray());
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
        // USER, WORK_GROUP and SSC_ORG map to personid, workgroup and sscid. Any other constant
        // gives null, and callers treat that as unsupported.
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
