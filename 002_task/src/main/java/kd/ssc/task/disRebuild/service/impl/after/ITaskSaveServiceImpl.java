/*
 * Saves a distributed task, but only when its distribution succeeded. A null type or task is
 * logged as an error and nothing is saved.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

/**
 * @description: 保存分配后的任务，默认实现
 */
public class ITaskSaveServiceImpl implements ITaskSaveService {

    private static final Log log = LogFactory.getLog(ITaskSaveServiceImpl.class);

    @Override
    public void saveTask(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess) {
        if (disType == null || disTask == null) {
            log.error("分配类型或分配任务为空");
            return;
        }
        // On a failed distribution nothing is written, so any changes made to disTask in memory
        // are not persisted here.
        if (!isSuccess) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{disTask});
    }
}
