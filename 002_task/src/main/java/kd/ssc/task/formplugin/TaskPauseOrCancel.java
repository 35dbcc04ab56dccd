/*
 * Pauses or resumes tasks in task_task and keeps a history of each change as a new row in
 * task_statechange. changeTaskState loads each selected task and uses its current state to decide
 * whether the task qualifies. It then builds a parameter map that is passed first to
 * updateTaskState, which writes the new state and messages onto the task, and then to
 * updateStateChange, which appends the history row. Resuming reads the state to restore back from
 * that history through getOldJobState, so a resume depends on the row written by the earlier
 * pause. In the history, operation "3" marks a pause and "4" a resume.
 */
package kd.ssc.task.formplugin;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;

public class TaskPauseOrCancel {
    private static final Log log = LogFactory.getLog(TaskSalesIndexPlugin.class);

    public TaskPauseOrCancel() {
    }

    public void changeImageTaskState(List<Long> selectedRowIds, Map<String, Object> extendMap) {
    }

    @Deprecated
    public void changeTaskState(List<Long> selectedRowIds, Map<String, Object> extendMap) {
        this.changeTaskState(selectedRowIds, extendMap, false);
    }

    /**
     * With isPending true, tasks already in PAUSE are skipped, so pausing twice writes no second
     * history row. With isPending false only tasks in PAUSE are resumed.
     */
    public void changeTaskState(List<Long> selectedRowIds, Map<String, Object> extendMap, boolean isPending) {
        Map<String, Object> customParams = null;
        Iterator<Long> iterator = selectedRowIds.iterator();

        while(iterator.hasNext()) {
            Long selectedRowId = iterator.next();
            // A fresh map is made for each task, so messages and ids from one task never carry
            // into the next task's update or history row.
            customParams = new HashMap();
            // The query returns null when no task has this id, and such ids are skipped without
            // any log.
            DynamicObject selectedRowData = this.getDataTasklist(selectedRowId);
            if (selectedRowData != null) {
                String state = (String)selectedRowData.get("state");
                // A null state is not equal to the PAUSE value, so a task with no state can be
                // paused but never resumed.
                if (isPending != TaskStateEnum.PAUSE.getValue().equals(state)) {
                    // Each value is turned into text before parsing, so a null billtype or
                    // tasktypeid becomes "null". Long.valueOf then throws and stops the rest of
                    // the list.
                    Long billTypeId = Long.valueOf(selectedRowData.get("billtype") + "");
                    Long taskTypeId = Long.valueOf(selectedRowData.get("tasktypeid") + "");
                    customParams.put("selectedRowId", selectedRowId);
                    customParams.put("billTypeId", billTypeId);
                    customParams.put("taskTypeId", taskTypeId);
                    String newTaskState = null;
                    String operation = null;
                    String oldJobState = null;
                    if (isPending) {
                        operation = "3";
                        newTaskState = TaskStateEnum.PAUSE.getValue();
                        // The state held before pausing is stored as oldjobstate in the history
                        // row, which is what a later resume reads back.
                        oldJobState = state;
                    } else {
                        operation = "4";
                        // The state restored on resume comes from the history, not from the task
                        // row. With no history the task is left paused, and a log line records it.
                        newTaskState = this.getOldJobState(selectedRowId);
                        if (newTaskState == null) {
                            log.error("CancelPause newTaskState is null");
                            continue;
                        }

                        // On resume the history row records PAUSE as the state being left.
                        oldJobState = TaskStateEnum.PAUSE.getValue();
                    }

                    customParams.put("newJobState", newTaskState);
                    customParams.put("operation", operation);
                    customParams.put("oldJobState", oldJobState);
                    // With a null or empty extendMap, neither key is put, so the task's approval
                    // message and the history's message fields get null. A missing key inside a
                    // non-empty map gives a single space instead.
                    if (extendMap != null && extendMap.size() > 0) {
                        customParams.put("message", extendMap.getOrDefault("message", " "));
                        customParams.put("innermsg", extendMap.getOrDefault("innermsg", " "));
                    }

                    // The task is updated before the history row is written. The history numbering
                    // counts the rows that exist before this insert.
                    this.updateTaskState(selectedRowId, newTaskState, customParams);
                    this.updateStateChange(customParams);
                }
            }
        }

    }

    /**
     * Loads the task with only the three fields it changes and saves them back. It reads colls[0]
     * directly, so the id must match a row.
     */
    private void updateTaskState(Long id, String newTaskState, Map<String, Object> customParams) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject[] colls = BusinessDataServiceHelper.load("task_task", "state,innermsg,apprevalmessage", idFilter.toArray());
        DynamicObject taskInfo = colls[0];
        taskInfo.set("state", newTaskState);
        String innerMsg = (String)customParams.get("innermsg");
        // A blank inner message, including the single-space default, keeps the task's existing
        // innermsg. The approval message is overwritten every time, even with null.
        if (StringUtils.isNotBlank(innerMsg)) {
            taskInfo.set("innermsg", customParams.get("innermsg"));
        }

        taskInfo.set("apprevalmessage", customParams.get("message"));
        SaveServiceHelper.update(taskInfo);
    }

    private void updateStateChange(Map<String, Object> customParams) {
        DynamicObject stateChangeInfo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        Long id = Long.valueOf(customParams.get("selectedRowId") + "");
        Long billTypeId = Long.valueOf(customParams.get("billTypeId") + "");
        Long taskTypeId = Long.valueOf(customParams.get("taskTypeId") + "");
        String operation = (String)customParams.get("operation");
        String newJobState = (String)customParams.get("newJobState");
        String oldJobState = (String)customParams.get("oldJobState");
        String message = (String)customParams.get("message");
        String innermsg = (String)customParams.get("innermsg");
        Long operatorid = this.getCurrentUserID();
        Timestamp changetime = new Timestamp(System.currentTimeMillis());
        stateChangeInfo.set("operatorid", operatorid);
        stateChangeInfo.set("operation", operation);
        stateChangeInfo.set("newjobstate", newJobState);
        stateChangeInfo.set("oldjobstate", oldJobState);
        stateChangeInfo.set("changetime", changetime);
        stateChangeInfo.set("innermsg", innermsg);
        stateChangeInfo.set("message", message);
        stateChangeInfo.set("jobid", id);
        stateChangeInfo.set("tasktype", taskTypeId);
        stateChangeInfo.set("billtype", billTypeId);
        // operationnum is the count of all existing history rows for this task plus one. For
        // example, two earlier rows give 3.
        int size = this.getOperationSize(id);
        ++size;
        stateChangeInfo.set("operationnum", size);
        SaveServiceHelper.save(new DynamicObject[]{stateChangeInfo});
    }

    private int getOperationSize(long id) {
        QFilter filter = new QFilter("jobid", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query("task_statechange", "id", filter.toArray());
        return col.size();
    }

    private Long getCurrentUserID() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    private DynamicObject getDataTasklist(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("task_task", "billtype,state,subject,tasktypeid,tasklevelid", filter.toArray());
    }

    /**
     * Takes the newest history row by operationnum, leaving out rows with operation "26", and
     * returns its oldjobstate. If that row's operationnum is 0, the numbering can't order the
     * rows, so it takes the newest row by changetime over all rows of the task instead, this time
     * without leaving out "26". With no history rows it returns null.
     */
    public String getOldJobState(Long Taskid) {
        QFilter jobIdFilter = new QFilter("jobid", "=", Taskid);
        QFilter opFil = new QFilter("operation", "!=", "26");
        DynamicObjectCollection stateCollection = QueryServiceHelper.query("task_statechange", "id,oldjobstate,operationnum", new QFilter[]{jobIdFilter, opFil}, "operationnum desc");
        String oldjobstate = null;
        if (stateCollection.size() > 0) {
            oldjobstate = (String)stateCollection.get(0).get("oldjobstate");
            int operationnum = (Integer)stateCollection.get(0).get("operationnum");
            if (operationnum == 0) {
                DynamicObjectCollection statebyChangeTime = QueryServiceHelper.query("task_statechange", "id,oldjobstate,operationnum", jobIdFilter.toArray(), "changetime desc");
                oldjobstate = (String)statebyChangeTime.get(0).get("oldjobstate");
            }
        }

        return oldjobstate;
    }
}
