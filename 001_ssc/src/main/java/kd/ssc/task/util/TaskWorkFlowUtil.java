package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 共享任务与工作流任务（任务的 assignid）之间的消息：处理人、待办消息、审批记录和推进流程。
 */
public class TaskWorkFlowUtil {

    private static final Log log = LogFactory.getLog(TaskWorkFlowUtil.class);

    /**
     * 任务创建后，更新工作流任务的处理人和消息
     */
    public static void updateMsgCreateTask(DynamicObject[] tasks, String subActivityName) {
        // Each task sends its own handler, or an empty list when it has none.
        for (DynamicObject task : tasks) {
            updateTaskMessage(task, getPersonIds(task), subActivityName,
                    ResManager.loadKDString("共享任务已创建。", "TaskWorkFlowUtil_0", "ssc-task-common"));
        }
    }

    /**
     * 任务分配后，更新工作流任务的处理人和消息
     */
    public static void updatePersonAndMsgDisTask(DynamicObject[] tasks, String subActivityName) {
        for (DynamicObject task : tasks) {
            updateTaskMessage(task, getPersonIds(task), subActivityName,
                    ResManager.loadKDString("共享任务已分配。", "TaskWorkFlowUtil_1", "ssc-task-common"));
        }
    }

    /**
     * 按任务是否已有处理人更新工作流任务的处理人和消息；onlyWithPerson 为 true 时只更新已有处理人的任务
     */
    public static void updatePersonAndMsgWithCheck(DynamicObject[] tasks, String subActivityName, boolean onlyWithPerson) {
        for (DynamicObject task : tasks) {
            List<Long> personIds = getPersonIds(task);
            if (onlyWithPerson && personIds.isEmpty()) {
                continue;
            }
            // The message follows the handler list, e.g. personid 0 gives an empty list and the
            // awaiting-distribution text.
            String message = personIds.isEmpty()
                    ? ResManager.loadKDString("共享任务待分配。", "TaskWorkFlowUtil_2", "ssc-task-common")
                    : ResManager.loadKDString("共享任务已分配。", "TaskWorkFlowUtil_1", "ssc-task-common");
            updateTaskMessage(task, personIds, subActivityName, message);
        }
    }

    /**
     * 更新工作流任务的消息：toBeDis 为 true 时任务回到待分配，清空处理人；否则为处理中，处理人为任务的处理人
     */
    public static void updateWfMsg(DynamicObject task, boolean toBeDis) {
        String subActivityName = getSubActivityName(task);
        if (toBeDis) {
            updateTaskMessage(task, Collections.emptyList(), subActivityName,
                    ResManager.loadKDString("共享任务待分配。", "TaskWorkFlowUtil_2", "ssc-task-common"));
        } else {
            updateTaskMessage(task, getPersonIds(task), subActivityName,
                    ResManager.loadKDString("共享任务处理中。", "TaskWorkFlowUtil_3", "ssc-task-common"));
        }
    }

    /**
     * 写工作流第三方审批记录
     */
    public static void completeWfMsg(long taskId, long workflowId, long userId, String resultName, String auditMsg,
                                     String subActivityName) {
        completeWfMsg(taskId, workflowId, userId, resultName, auditMsg, subActivityName, null);
    }

    /**
     * 写工作流第三方审批记录，带附件
     */
    public static void completeWfMsg(long taskId, long workflowId, long userId, String resultName, String auditMsg,
                                     String subActivityName, Map<Long, ILocaleString> attMap) {
        log.info("TaskWorkFlowUtil.completeWfMsg: taskId = {}, workflowId = {}", taskId, workflowId);
        // Workflow id 0 means the task has no workflow task; the log line above is still written.
        if (workflowId == 0L) {
            return;
        }
        WorkflowServiceHelper.addApprovalRecord(workflowId, userId, resultName, auditMsg, subActivityName, attMap);
    }

    /**
     * 按审批决策推进工作流任务
     */
    public static void pushWfTask(Long workflowId, Long userId, String decOptionNumber, String auditMessage,
                                  String itemId, Boolean rejectBackToNode) {
        // The decision goes straight to the workflow service, using the workflow id the caller
        // supplies.
        WorkflowServiceHelper.completeTask(workflowId, userId, decOptionNumber, auditMessage, itemId, rejectBackToNode);
    }

    /**
     * 任务删除后，写工作流审批记录
     */
    public static void updateWfMsgAfterTaskDelete(DynamicObject task, String resultName, String auditMessage,
                                                  Long personId, int deleteType) {
        log.info("TaskWorkFlowUtil.updateWfMsgAfterTaskDelete: deleteType = {}", deleteType);
        // A null personId is sent as 0, and deleteType only goes to the log.
        completeWfMsg(task.getLong("id"), getWorkflowId(task), personId == null ? 0L : personId, resultName,
                auditMessage, getSubActivityName(task));
    }

    /**
     * 历史任务（完成、终止）写工作流审批记录
     */
    public static void updateWfSscNodeInfoByTaskHis(DynamicObject taskHis, String resultName, String auditMessage,
                                                    Long personId, String poolType) {
        log.info("TaskWorkFlowUtil.updateWfSscNodeInfoByTaskHis: poolType = {}", poolType);
        // Works like the deleted-task case, but uses the history record's id, assignid and task
        // type; poolType only goes to the log.
        completeWfMsg(taskHis.getLong("id"), getWorkflowId(taskHis), personId == null ? 0L : personId, resultName,
                auditMessage, getSubActivityName(taskHis));
    }

    private static void updateTaskMessage(DynamicObject task, List<Long> personIds, String subActivityName, String message) {
        long workflowId = getWorkflowId(task);
        // 没有工作流任务的共享任务不通知工作流
        if (workflowId == 0L) {
            return;
        }
        WorkflowServiceHelper.updateTaskMessage(workflowId, personIds, subActivityName, message);
    }

    /**
     * An empty assignid gives 0, which updateTaskMessage and completeWfMsg treat as having no
     * workflow task. A non-numeric assignid throws NumberFormatException.
     */
    private static long getWorkflowId(DynamicObject task) {
        String assignId = task.getString("assignid");
        return StringUtils.isEmpty(assignId) ? 0L : Long.parseLong(assignId);
    }

    private static List<Long> getPersonIds(DynamicObject task) {
        long personId;
        // personid may hold a loaded person object or just its id, so both forms are handled. A
        // value of 0 means unassigned and gives an empty list.
        if (task.get("personid") instanceof DynamicObject) {
            personId = task.getLong("personid.id");
        } else {
            personId = task.getLong("personid");
        }
        List<Long> personIds = new ArrayList<>(1);
        if (personId != 0L) {
            personIds.add(personId);
        }
        return personIds;
    }

    private static String getSubActivityName(DynamicObject task) {
        // The task type name is read only when tasktypeid is a loaded object. A bare id or an
        // empty name falls back to the default label.
        String name = task.get("tasktypeid") instanceof DynamicObject ? task.getString("tasktypeid.name") : null;
        if (StringUtils.isEmpty(name)) {
            name = ResManager.loadKDString("一级审批", "TaskWorkFlowUtil_4", "ssc-task-common");
        }
        return name;
    }
}
