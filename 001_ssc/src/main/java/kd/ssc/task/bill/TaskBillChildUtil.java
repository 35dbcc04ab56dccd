/*
 * Finds the child records of a task bill type that belong to one task type. The task-based
 * queryOne picks where the bill type and task type come from: the task itself, or, for a
 * quality-sample task, the history record of its source task. It then hands off to the id-based
 * queryOne. Both id-based methods read the child primary keys from the bill type's entry rows.
 * They then filter task_taskbill_child by those keys and the task type: query returns every match
 * and queryOne a single row.
 */
package kd.ssc.task.bill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskBillChildUtil {

    private static final Log log = LogFactory.getLog("TaskBillChildUtil");
    public DynamicObject queryOne(DynamicObject task, String selectProperties){

        // A task is treated as a quality sample only when it has the qualitysamplelibrary property
        // and that reference id is non-zero. Otherwise its own billtype and tasktypeid are used.
        boolean isQuality = task.containsProperty("qualitysamplelibrary") && task.getLong("qualitysamplelibrary.id") != 0;
        DynamicObject t = isQuality ? queryTask(task.getLong("sourcetaskid")) : task;
        // Only the quality-sample path can reach this: no history record matched sourcetaskid, so
        // the caller gets null instead of a child row.
        if(t == null){
            log.error(String.format("找不到历史任务%s，无法查询相关业务单据子页面信息。", task.getLong("sourcetaskid")));
            return null;
        }

        long taskTypeId = t.getLong("tasktypeid.id");
        long billTypeId = t.getLong("billtype.id");

        return queryOne(billTypeId, taskTypeId, selectProperties);
    }

    private DynamicObject queryTask(long sourceTaskId){

        // Selects just the two reference ids that the task-based queryOne reads, billtype.id and
        // tasktypeid.id.
        QFilter[] filterTB = new QFilter("id","=",sourceTaskId).toArray();
        return  QueryServiceHelper.queryOne("task_taskhistory",
                "billtype.id, tasktypeid.id", filterTB);

    }

    /**
     * Despite its name, taskBillId is the bill type's id; the task-based queryOne passes
     * billtype.id here.
     */
    public DynamicObject queryOne(long taskBillId, long taskTypeId, String selectProperties){
        QFilter[] filterTB = new QFilter("id","=",taskBillId).toArray();
        DynamicObjectCollection childPKCol = QueryServiceHelper.query("task_taskbill",
                "entryentity.childpkid childpkid", filterTB);

        // Each entry row of the bill type yields one childpkid, so the list holds one key per
        // entry row.
        List<Long> childPKs  = childPKCol.stream().map(c -> c.getLong("childpkid"))
                .collect(Collectors.toList());

        // Both filters must hold: the child id is among the bill type's entry keys and its
        // tasktype equals taskTypeId.
        QFilter[] filterTT =
                {
                        new QFilter("id","in",childPKs),
                        new QFilter("tasktype","=",taskTypeId)
                };

        // Returns a single matching row, or null when no child of this bill type has the requested
        // task type.
        return  QueryServiceHelper.queryOne("task_taskbill_child", selectProperties, filterTT);
    }

    public DynamicObjectCollection query (long taskBillId, long taskTypeId, String selectProperties){
        QFilter[] filterTB = new QFilter("id","=",taskBillId).toArray();
        DynamicObjectCollection childPKCol = QueryServiceHelper.query("task_taskbill",
                "entryentity.childpkid childpkid", filterTB);

        List<Long> childPKs  = childPKCol.stream().map(c -> c.getLong("childpkid"))
                .collect(Collectors.toList());

        QFilter[] filterTT =
                {
                        new QFilter("id","in",childPKs),
                        new QFilter("tasktype","=",taskTypeId)
                };

        // Same lookup as queryOne, but every child row matching both filters is returned.
        return  QueryServiceHelper.query("task_taskbill_child", selectProperties, filterTT);

    }
}
