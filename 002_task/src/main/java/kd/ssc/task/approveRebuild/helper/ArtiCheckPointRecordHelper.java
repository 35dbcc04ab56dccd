/*
 * Writes manual check-point results into task_articheckpointrecord in three ways: stamping and
 * saving records already built, replacing a task's records with results from a request, or
 * building one record per check point configured for the bill type. Each record is keyed by a task
 * id stored as a string, using the history task id when it is non-zero and the live task id
 * otherwise.
 */
package kd.ssc.task.approveRebuild.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 人工检查项记录助手：任务的人工检查项结果记入task_articheckpointrecord（任务已完成时记到历史任务上）
 */
public class ArtiCheckPointRecordHelper {

    private static final Log log = LogFactory.getLog(ArtiCheckPointRecordHelper.class);

    private static final String ENTITY = "task_articheckpointrecord";

    /**
     * 已保存的检查项记录直接记到任务（历史任务）上
     *
     * @param hisTaskId 历史任务id，任务未完成时为0
     */
    public void saveRecord(Long hisTaskId, DynamicObject[] records) {
        // One timestamp is shared by the whole batch, so all records saved together carry the same
        // createtime.
        Date now = new Date();
        for (DynamicObject record : records) {
            // With hisTaskId 0 the records keep whatever taskid they already hold; hisTaskId must
            // not be null, since it is unboxed for this comparison.
            if (hisTaskId != 0L) {
                record.set("taskid", String.valueOf(hisTaskId));
            }
            record.set("createtime", now);
        }
        SaveServiceHelper.save(records);
    }

    /**
     * 按请求的检查项结果重建记录
     *
     * @param filter     任务已有记录的过滤条件
     * @param recordList 检查项结果（artiCheckPointId、isContented）
     */
    public void saveRecordByUpdate(Long taskId, Long hisTaskId, QFilter filter, List<Map<String, Object>> recordList) {
        // Existing records matched by the filter are deleted first, so the saved set replaces them
        // rather than adding to them; an empty recordList leaves the task with no records.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter});
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(recordList.size());
        for (Map<String, Object> recordMap : recordList) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("taskid", String.valueOf(getRecordTaskId(taskId, hisTaskId)));
            record.set("articheckpoint", recordMap.get("artiCheckPointId"));
            record.set("iscontented", recordMap.get("isContented"));
            record.set("createtime", now);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        log.info("saveRecordByUpdate taskId = {}, size = {}", taskId, records.size());
    }

    /**
     * 按单据类型配置的人工检查项生成记录
     *
     * @param allPass 全部通过时每项都满足，否则取检查项的默认选中
     */
    public void saveRecordByConfig(Long taskId, Long hisTaskId, DynamicObjectCollection artiCheckPoints, Boolean allPass) {
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(artiCheckPoints.size());
        for (DynamicObject artiCheckPoint : artiCheckPoints) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("taskid", String.valueOf(getRecordTaskId(taskId, hisTaskId)));
            record.set("articheckpoint", artiCheckPoint.getLong("articheckpointid"));
            // A null allPass counts as not all passed, so each item falls back to its default
            // selection.
            if (Boolean.TRUE.equals(allPass)) {
                record.set("iscontented", Boolean.TRUE);
            } else {
                record.set("iscontented", artiCheckPoint.getBoolean("articheckpointselected"));
            }
            record.set("createtime", now);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    private static Long getRecordTaskId(Long taskId, Long hisTaskId) {
        // For example, hisTaskId 0 with taskId 55 gives 55, while hisTaskId 88 gives 88.
        return hisTaskId != 0L ? hisTaskId : taskId;
    }
}
