/*
 * Blocks deletion of indicator groups. For each group in the operation it first rejects preset
 * groups. Otherwise it asks som_indicators_lib whether any row has a group field equal to the
 * group's primary key, and rejects the group if so. Errors are attached to each data entity
 * separately, so the other groups in the same batch are still checked.
 */
package kd.ssc.task.opplugin.indicators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 指标分组删除校验器
 *
*/
public class IndicatorsGroupDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        //遍历当前的操作数据
        for(ExtendedDataEntity dataEntity : this.dataEntities) {

            //取得当前的操作数据
            DynamicObject indicatorsGroup = dataEntity.getDataEntity();

            //是否预置分组
            boolean isPreset = indicatorsGroup.getBoolean("ispreset");
            if (isPreset) {
                //预置分组不能删除
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预置分组不能删除。",
                        "IndicatorsGroupDeleteValidator_0", "ssc-task-opplugin"));
                // Skipping here means a preset group never reaches the existence query and gets
                // exactly one message.
                continue;
            }

            //判断分组下是否有指标
            boolean hasIndicatorsData = this.groupHasIndicatorsData(
                    (Long) indicatorsGroup.getPkValue());
            // The query only checks whether a matching row exists, so a single indicator in the
            // group is enough to block the delete.
            if (hasIndicatorsData) {
                //如果存在，则提示用户，不允许删除分组
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分组下存在指标，无法删除。",
                        "IndicatorsGroupDeleteValidator_1", "ssc-task-opplugin"));
            }
        }
    }


    /**
     * 判断分组下是否有指标
     *
     */
    private boolean groupHasIndicatorsData(Long groupId) {
        //指标分组的过滤条件
        QFilter groupFilter = new QFilter("group", "=", groupId);
        //分组下是否存在指标
        return QueryServiceHelper.exists("som_indicators_lib", new QFilter[] { groupFilter });
    }

}
