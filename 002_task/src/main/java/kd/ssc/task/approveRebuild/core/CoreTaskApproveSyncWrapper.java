/*
 * Guards the task approval operations before handing each one to a delegate CoreTaskApprove that
 * does the real work. Each public method reads the task through the inherited getTaskDo. It
 * rejects the request with an error code and a localized message when the task is gone, or when
 * its state, pool stage or assigned handler does not fit the operation. Only the pass and no-pass
 * submissions also take a per-task mutex around the delegate call, so both paths share one key
 * space for that task. All other operations are validated and then delegated without locking.
 */
package kd.ssc.task.approveRebuild.core;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper;
import kd.ssc.task.helper.MutexCacheHelper;

/**
 * description: 审批前校验任务状态与处理人，审批提交时加互斥锁，再委托给实际的审批实现
 */

public class CoreTaskApproveSyncWrapper extends CoreTaskApprove {
    private static final Log log = LogFactory.getLog(CoreTaskApproveSyncWrapper.class);

    /**
     * Delegate that performs every operation once validation passes; the inherited superclass
     * behaviour is used only for getTaskDo lookups.
     */
    private CoreTaskApprove coreTaskApprove;

    /**
     * Builds a wrapper around a fresh plain CoreTaskApprove, so validation runs here and the
     * business logic runs in that separate instance.
     */
    public CoreTaskApproveSyncWrapper() {
        this.coreTaskApprove = new CoreTaskApprove();
    }

    /**
     * Lets the caller supply the delegate; it is used only after all checks pass, so a null here
     * surfaces only when a request reaches delegation.
     */
    public CoreTaskApproveSyncWrapper(CoreTaskApprove coreTaskApprove) {
        this.coreTaskApprove = coreTaskApprove;
    }


    @Override
    public Map<String, Object> taskApproveSubmitByPass(Map<String, Object> paramMap) {
        // The map must hold a Long under "taskId"; the cast throws ClassCastException for another
        // numeric type such as Integer.
        Long taskId = (Long) paramMap.get("taskId");
        // A null result means the task is no longer in the pool, which is reported as SSC_2002
        // with the task ID formatted into the message.
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }

        // 任务状态
        String state = taskDo.getString("state");
        // Approving as passed is allowed only from the to-be-audited or reupload-image states; any
        // other state, including a null state, yields SSC_2001.
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            String msg = ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才能审批通过。",
                    "CoreTaskApproveSyncWrapper_2", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }

        Long currentPersonId = (Long) paramMap.get("currentPersonId");
        Long personId = taskDo.getLong("personid.id");
        // Strict handler match: unlike the no-pass, complete and delete paths, there is no
        // exemption for a handler ID of 0, so an unassigned task can only pass when the current
        // person ID is also 0.
        if (!personId.equals(currentPersonId)) {
            String msg = ResManager.loadKDString("该任务已处理，处理人与当前共享任务处理人不同。",
                    "CoreTaskApproveSyncWrapper_3", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2003", msg);
        }

        // 申请互斥锁，失败说明任务正在审批中
        boolean locked = getLock(taskId);
        // Locking comes after all validation, so an early return never leaves a mutex behind; a
        // false result means another submission for the same task ID holds it.
        if (!locked) {
            String msg = ResManager.loadKDString("当前任务审批中，不能重复审批。",
                    "CoreTaskApproveSyncWrapper_5", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_1003", msg);
        }
        // The finally block removes the mutex even when the delegate throws, so a failed approval
        // does not block later attempts on that task.
        try {
            return coreTaskApprove.taskApproveSubmitByPass(paramMap);
        } finally {
            // 处理完成后释放锁
            releaseLock(taskId);
        }
    }

    @Override
    public Map<String, Object> taskApproveSubmitByNoPass(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // 任务状态
        String state = taskDo.getString("state");
        // Rejection accepts a wider set of states than passing: to-be-audited, to-upload-image,
        // rescan and reupload-image.
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.TO_UPLOAD_IMAGE.getValue().equals(state)
                && !TaskStateEnum.RESCAN.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            String msg = ResManager.loadKDString("只有“待处理”、“待上传影像”、“退回重扫”、“影像重传”状态的任务才能审批不通过。",
                    "CoreTaskApproveSyncWrapper_4", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }

        Long currentPersonId = (Long) paramMap.get("currentPersonId");
        Long personId = taskDo.getLong("personid.id");
        // A null or 0 handler skips the comparison, so an unassigned task can be rejected by any
        // current person; only a real, different handler yields SSC_2003.
        if (personId != null && personId.longValue() != 0 && !personId.equals(currentPersonId)) {
            String msg = ResManager.loadKDString("该任务已处理，处理人与当前共享任务处理人不同。",
                    "CoreTaskApproveSyncWrapper_3", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2003", msg);
        }

        // 申请互斥锁，失败说明任务正在审批中
        boolean locked = getLock(taskId);
        if (!locked) {
            String msg = ResManager.loadKDString("当前任务审批中，不能重复审批。",
                    "CoreTaskApproveSyncWrapper_5", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_1003", msg);
        }
        try {
            // Released in finally for the same reason as the pass path; the lock is held for the
            // whole delegate call.
            return coreTaskApprove.taskApproveSubmitByNoPass(paramMap);
        } finally {
            // 处理完成后释放锁
            releaseLock(taskId);
        }
    }

    @Override
    public Map<String, Object> taskApproveByPend(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // 任务状态
        String state = taskDo.getString("state");
        // Pending checks state only; there is no handler comparison and no mutex, so any caller
        // may pend a task in either allowed state.
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)){
            String msg = ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。",
                    "CoreTaskApproveSyncWrapper_6", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }
        return coreTaskApprove.taskApproveByPend(paramMap);
    }

    @Override
    public Map<String, Object> taskApproveByRescan(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // 任务状态
        String state = taskDo.getString("state");
        // Rescan uses the same two allowed states as passing and pending.
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)){
            String msg = ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                    "CoreTaskApproveSyncWrapper_8", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }
        Long currentPersonId = (Long) paramMap.get("currentPersonId");
        Long personId = taskDo.getLong("personid.id");
        // Strict handler match as in the pass path; a 0 handler is not exempt here.
        if (!personId.equals(currentPersonId)) {
            String msg = ResManager.loadKDString("该任务已处理，处理人与当前共享任务处理人不同。",
                    "CoreTaskApproveSyncWrapper_3", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2003", msg);
        }
        return coreTaskApprove.taskApproveByRescan(paramMap);
    }

    @Override
    public Map<String, Object> taskApproveBySave(Map<String, Object> paramMap) {
        // 保存时，仅对任务是否删除做拦截。可以通过
        Long taskId = (Long) paramMap.get("taskId");
        // Saving only requires that the task still exists; state and handler are not checked.
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        return coreTaskApprove.taskApproveBySave(paramMap);
    }

    @Override
    public Map<String, Object> saveArtiCheckPointInfo(Map<String, Object> paramMap) {
        // 当前任务从共享池任务池中被删除时，可能变成历史任务了
        Long taskId = (Long) paramMap.get("taskId");
        // A task missing from the pool is not treated as an error yet, because it may have moved
        // into history.
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            // History rows are matched by their sourcetaskid column against the pool task ID; if
            // any exists, the request still goes to the delegate.
            QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
            boolean hisTask = QueryServiceHelper.exists("task_taskhistory", new QFilter[]{idFilter});
            // Only when the task is absent both from the pool and from task_taskhistory is
            // SSC_2002 returned.
            if (!hisTask) {
                String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                        "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
                return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
            }
        }

        return coreTaskApprove.saveArtiCheckPointInfo(paramMap);
    }

    @Override
    public Map<String, Object> taskApproveByCancelPend(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // 任务状态
        String state = taskDo.getString("state");
        // Cancelling a pend is valid only from the paused state; no handler check is made.
        if (!TaskStateEnum.PAUSE.getValue().equals(state)){
            String msg = ResManager.loadKDString("只有“暂挂”状态的任务才可以取消暂挂。",
                    "CoreTaskApproveSyncWrapper_7", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }
        return coreTaskApprove.taskApproveByCancelPend(paramMap);
    }

    @Override
    public Map<String, Object> taskApproveByComplete(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // 池环节
        String poolType = taskDo.getString("pooltype");
        // Completion is gated on the pool stage rather than the task state: only the
        // to-be-distributed or processing stages pass.
        if (!TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)
                && !TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)){
            String msg = ResManager.loadKDString("只有处理环节为“待分配“或“处理中”的任务才可以完成。",
                    "CoreTaskApproveSyncWrapper_9", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }
        Long currentPersonId = (Long) paramMap.get("currentPersonId");
        Long personId = taskDo.getLong("personid.id");
        // A handler ID of 0 means nobody is assigned, so any current person may complete;
        // otherwise the IDs must match.
        if (personId.longValue() != 0 && !personId.equals(currentPersonId)) {
            String msg = ResManager.loadKDString("该任务已处理，处理人与当前共享任务处理人不同。",
                    "CoreTaskApproveSyncWrapper_3", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2003", msg);
        }
        return coreTaskApprove.taskApproveByComplete(paramMap);
    }

    @Override
    public Map<String, Object> taskApproveByTerminate(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // 池环节
        String poolType = taskDo.getString("pooltype");
        // Termination is narrower than completion: only the processing stage qualifies.
        if (!TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)){
            String msg = ResManager.loadKDString("只有处理环节为“处理中”的任务才可以终止。",
                    "CoreTaskApproveSyncWrapper_10", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2001", msg);
        }
        Long currentPersonId = (Long) paramMap.get("currentPersonId");
        Long personId = taskDo.getLong("personid.id");
        // Strict handler match with no 0 exemption, as in the pass and rescan paths.
        if (!personId.equals(currentPersonId)) {
            String msg = ResManager.loadKDString("该任务已处理，处理人与当前共享任务处理人不同。",
                    "CoreTaskApproveSyncWrapper_3", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2003", msg);
        }
        return coreTaskApprove.taskApproveByTerminate(paramMap);
    }

    @Override
    public Map<String, Object> taskDeleteByTaskId(Map<String, Object> paramMap) {
        Long taskId = (Long) paramMap.get("taskId");
        DynamicObject taskDo = super.getTaskDo(taskId);
        if (taskDo == null) {
            String msg = String.format(ResManager.loadKDString("该任务已处理，任务ID：%1$s已不存在。",
                    "CoreTaskApproveSyncWrapper_1", "ssc-task-formplugin", new Object[0]), taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_2002", msg);
        }
        // Deletion checks existence and handler only; no state or pool-stage rule applies.
        Long currentPersonId = (Long) paramMap.get("currentPersonId");
        Long personId = taskDo.getLong("personid.id");
        // As with completion, a 0 handler lets any current person delete the task.
        if (personId.longValue() != 0 && !personId.equals(currentPersonId)) {
            String msg = ResManager.loadKDString("该任务已处理，处理人与当前共享任务处理人不同。",
                    "CoreTaskApproveSyncWrapper_3", "ssc-task-formplugin", new Object[0]);
            return TaskApproveFailureHelper.getFailureResult("SSC_2003", msg);
        }
        return coreTaskApprove.taskDeleteByTaskId(paramMap);
    }

    /**
     * 申请互斥锁。申请成功返回true
     *
     * @param taskId 任务ID
     * @return true:申请成功，false:申请失败
     */
    private boolean getLock(long taskId){
        // The contains-then-put pair must not be split. Otherwise two callers could both see the
        // key absent and both proceed. The class-level monitor orders calls made on every
        // wrapper instance.
        synchronized (CoreTaskApproveSyncWrapper.class) {
            // A key already present means an in-flight pass or no-pass for this task, so the
            // caller gets false and the cache is left untouched.
            if (MutexCacheHelper.containsMutexCache4Approve(taskId)) {
                return false;
            }
            // The key stays in the mutex cache until releaseLock removes it, which only the
            // finally blocks of the two submit methods do.
            MutexCacheHelper.putMutexCache4Approve(taskId);
            return true;
        }
    }

    /**
     * 释放互斥锁
     *
     * @param taskId 任务ID
     */
    private void releaseLock(long taskId) {
        // Called only from finally after a successful getLock, so the key removed here is the one
        // this call put; it runs outside the class monitor because a single removal has no
        // check-then-act step to protect.
        MutexCacheHelper.removeMutexCache4Approve(taskId);
    }
}
