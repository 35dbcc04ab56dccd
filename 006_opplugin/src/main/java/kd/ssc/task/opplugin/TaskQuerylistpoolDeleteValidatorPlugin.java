/*
 * Blocks deletion of preset query list pool records. For each record being deleted, it reads the
 * stored issyspreset flag by primary key and adds a "system data cannot be deleted" error when the
 * flag is true.
 */
package kd.ssc.task.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskQuerylistpoolDeleteValidatorPlugin extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binds the validator to task_querylistpool, so getEntityKey() in validate names the
        // entity that is queried.
        this.setEntityKey("task_querylistpool");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject queryData = QueryServiceHelper.queryOne(getEntityKey(), "id,issyspreset", new QFilter[] { new QFilter("id", "=", extendedDataEntity.getBillPkId()) });
            boolean issyspreset = queryData.getBoolean("issyspreset");
            if (issyspreset) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("系统数据不允许删除。", "TaskQuerylistpoolDeleteValidatorPlugin_0", "ssc-task-opplugin", new Object[0]));
            }
        }
    }
}
