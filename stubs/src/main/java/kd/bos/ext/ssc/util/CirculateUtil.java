// Stand-in for the host platform's class: checks that a task can be circulated: its workflow task (assignid) allows it.
package kd.bos.ext.ssc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import standin.Store;

public class CirculateUtil {
    /** {canCirculate, msg, wfTaskId}: the task's workflow task, whose control JSON has "circulate": "true". */
    public static Map<String, Object> checkTaskAndCirculateParam(Long taskId, String entityName) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject task = Store.byId(entityName, taskId);
        String assignId = task == null ? null : task.getString("assignid");
        TaskInfo wfTask = assignId == null || assignId.isEmpty() ? null : WorkflowServiceHelper.findTaskById(Long.valueOf(assignId));
        boolean can = wfTask != null && wfTask.getControl() != null
            && "true".equals(String.valueOf(com.alibaba.fastjson.JSON.parseObject(wfTask.getControl()).get("circulate")));
        result.put("canCirculate", can);
        result.put("msg", can ? null : "The task's workflow task does not allow circulation.");
        result.put("wfTaskId", can ? Long.valueOf(assignId) : null);
        return result;
    }
}
