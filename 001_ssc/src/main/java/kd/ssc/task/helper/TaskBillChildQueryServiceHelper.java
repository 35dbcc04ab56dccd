/*
 * Collects the data-insight schema ids that the task creation rules configure for one bill type
 * and task type.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.bill.TaskBillChildUtil;

/**
 * 任务创建规则（task_taskbill_child）查询
 */
public class TaskBillChildQueryServiceHelper {

    /**
     * 该单据任务、任务类型的创建规则配置的数据洞察方案id
     */
    public static List<String> listTaskBillChildIdiSchema(long billTypeId, long taskTypeId) {
        List<String> schemaIds = new ArrayList<>();
        // The query asks only for the schema base-data id, aliased as schemaid so that
        // row.getString can read it.
        for (DynamicObject row : new TaskBillChildUtil().query(billTypeId, taskTypeId,
                "datainsightschema.fbasedataid_id schemaid")) {
            String schemaId = row.getString("schemaid");
            // Null ids are skipped and repeats are dropped, so ids come back once each in
            // first-seen order; for rows a, null, a, b the result is [a, b].
            if (schemaId != null && !schemaIds.contains(schemaId)) {
                schemaIds.add(schemaId);
            }
        }
        return schemaIds;
    }
}
