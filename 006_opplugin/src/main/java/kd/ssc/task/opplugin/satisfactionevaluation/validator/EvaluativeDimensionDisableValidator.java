/*
 * Rejects disabling any evaluation dimension flagged as system-preset. Each such record gets a
 * fixed error that does not name it, and other records pass.
 */
package kd.ssc.task.opplugin.satisfactionevaluation.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EvaluativeDimensionDisableValidator extends AbstractValidator {
    /**
     * Requests the preset flag alongside the default properties so validate can read it from every
     * record.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = super.preparePropertys();
        // 是否系统预置
        properties.add("ispreset");
        return properties;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject evaluativeDimension = dataEntity.getDataEntity();
            boolean isPreset = evaluativeDimension.getBoolean("ispreset");
            // 系统预置的评价维度不能被禁用
            if (isPreset) {
                // The message has no placeholder, so an empty argument array is passed.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预置评价维度不能被禁用。", "EvaluativeDimensionDisableValidator_0", "ssc-task-opplugin", new Object[0]));
            }
        }
    }
}
