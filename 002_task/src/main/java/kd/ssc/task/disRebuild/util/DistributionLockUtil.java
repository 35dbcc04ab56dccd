/*
 * Stops one task from being distributed by two callers at once, using a mutex entry kept per task
 * id in MutexCacheHelper. The four-argument getLock first checks the task's pool and state, then
 * claims the entry. Each refusal throws a KDException carrying the SYNCHRONIZEDERROR code, so a
 * successful claim always returns true. A claimed entry stays until releaseLock removes it.
 */
package kd.ssc.task.disRebuild.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.helper.MutexCacheHelper;

public class DistributionLockUtil {

    public boolean getLock(long taskId, String poolType, String taskState, DisTypeEnum disType) {
        // The pool check applies only to automatic distribution and manual fetch. For example, a
        // task in any other pool under AUTO_DIS is rejected as already distributed.
        if (disType == DisTypeEnum.AUTO_DIS || disType == DisTypeEnum.MANUAL_GET) {
            List<String> taskPoolTypeList = new ArrayList<>();
            taskPoolTypeList.add(TaskPoolTypeEnum.TO_BE_DIS.getValue());
            taskPoolTypeList.add(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue());
            if (!taskPoolTypeList.contains(poolType)) {
                throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(), getStateError(taskId)));
            }
        }
        // State and pool failures use the "already distributed" message. A failed claim below uses
        // the "being distributed" message, so callers can tell them apart.
        if (taskInDeal(taskState, disType)) {
            throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(), getStateError(taskId)));
        }
        // The checks run before the claim, so a rejected task never leaves a mutex entry behind.
        boolean locked = getLock(taskId);
        if (!locked) {
            throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(), getSyncError(taskId)));
        }
        return true;
    }

    private boolean taskInDeal(String taskState, DisTypeEnum disType) {
        // 任务重分配的时候不做状态校验
        if (disType == DisTypeEnum.NOPASS_DIS) {
            return false;
        }
        // 如果被审核或者校验了, 给前端弹出提示
        return TaskStateEnum.TO_BE_AUDIT.getValue().equals(taskState)
            || TaskStateEnum.CHECKING.getValue().equals(taskState);
    }

    /**
     * The class-level monitor makes the contains-then-put atomic across instances; two calls for the
     * same task cannot both succeed here.
     */
    public boolean getLock(long taskId) {
        synchronized (DistributionLockUtil.class) {
            if (MutexCacheHelper.containsMutexCache4Dist(taskId)) {
                return false;
            }
            MutexCacheHelper.putMutexCache4Dist(taskId);
            return true;
        }
    }

    /**
     * The entry is removed whoever claimed it. Calling this for a task the caller did not lock
     * frees another caller's claim.
     */
    public void releaseLock(long taskId) {
        MutexCacheHelper.removeMutexCache4Dist(taskId);
    }

    public void releaseLock(List<Long> taskIds) {
        // A null or empty list does nothing. Otherwise all ids are removed in one batch call.
        if (!CollectionUtils.isEmpty(taskIds)) {
            MutexCacheHelper.batchRemoveMutexCache4Dist(taskIds.toArray(new Long[taskIds.size()]));
        }
    }

    private String getStateError(long taskId) {
        return String.format(ResManager.loadKDString("任务已经被分配，任务ID：%s。", "CoreDistributionSyncWrapper_0",
            "ssc-task-formplugin", new Object[0]), taskId);
    }

    private String getSyncError(long taskId) {
        return String.format(ResManager.loadKDString("任务正在被分配，任务ID：%s。", "CoreDistributionSyncWrapper_1",
            "ssc-task-formplugin", new Object[0]), taskId);
    }

    private String getBizError(long taskId) {
        return String.format(ResManager.loadKDString("任务分配异常，任务ID：%s。", "CoreDistributionSyncWrapper_2",
            "ssc-task-formplugin", new Object[0]), taskId);
    }
}
