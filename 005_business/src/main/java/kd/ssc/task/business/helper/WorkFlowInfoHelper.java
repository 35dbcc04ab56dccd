/*
 * Answers two questions for task distribution. getIsSame starts from the business type's entry
 * rows for the task type and checks their child records for the issame flag.
 * getAheadHandlerOfSSCNode starts from a workflow task id, finds the bills of the tasks carrying
 * it, and collects the handlers recorded in those bills' history tasks.
 */
package kd.ssc.task.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What distribution needs to know of a task's workflow: whether its handler must differ from the
 * earlier handlers, and who handled the shared-centre node of the bill before.
 */
public class WorkFlowInfoHelper {

    /**
     * 业务类型+任务类型是否要求处理人与前置处理人不同（task_taskbill_child.issame）
     */
    public static boolean getIsSame(long billTypeId, long taskTypeId) {
        // The entry filter limits the rows to entries of this task type, so only their child ids
        // are collected.
        QFilter filter = new QFilter("id", QCP.equals, billTypeId).and("entryentity.tasktype", QCP.equals, taskTypeId);
        DynamicObjectCollection entries = QueryServiceHelper.query("task_taskbill", "id,entryentity.childpkid", new QFilter[]{filter});
        Set<Long> childIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            childIds.add(entry.getLong("entryentity.childpkid"));
        }
        // No matching entry means no requirement, so the second query is skipped.
        if (childIds.isEmpty()) {
            return false;
        }
        // One child record with issame set is enough to return true.
        QFilter childFilter = new QFilter("id", QCP.in, childIds).and("issame", QCP.equals, Boolean.TRUE);
        return QueryServiceHelper.exists("task_taskbill_child", new QFilter[]{childFilter});
    }

    /**
     * 审批流中共享中心节点此前的处理人：该工作流任务所属单据的历史任务处理人
     *
     * @param wfTaskId 工作流任务ID（任务的assignid）
     * @return 处理人ID；没有工作流任务时为null
     */
    public static Set<Long> getAheadHandlerOfSSCNode(long wfTaskId) {
        // 0 means no workflow task and gives null. A workflow task with no matching bills gives an
        // empty set instead.
        if (wfTaskId == 0L) {
            return null;
        }
        // assignid is stored as text, so the id is compared as a string.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "billid",
                new QFilter[]{new QFilter("assignid", QCP.equals, String.valueOf(wfTaskId))});
        Set<String> billIds = new HashSet<>();
        for (DynamicObject task : tasks) {
            billIds.add(task.getString("billid"));
        }
        Set<Long> handlers = new HashSet<>();
        if (billIds.isEmpty()) {
            return handlers;
        }
        DynamicObjectCollection hisTasks = QueryServiceHelper.query("task_taskhistory", "personid",
                new QFilter[]{new QFilter("billid", QCP.in, billIds)});
        for (DynamicObject hisTask : hisTasks) {
            long personId = hisTask.getLong("personid");
            // Records without a handler (personid 0) are skipped.
            if (personId != 0L) {
                handlers.add(personId);
            }
        }
        return handlers;
    }
}
