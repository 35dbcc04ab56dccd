/*
 * Blocks deletion of evaluation dimensions marked as system-preset. Each preset record gets one
 * error that names it by its number, and non-preset records pass untouched.
 */
package kd.ssc.task.opplugin.satisfactionevaluation.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EvaluativeDimensionDeleteValidator extends AbstractValidator {

    /**
     * Adds the preset flag to the properties loaded for validation, because validate reads it from
     * each data entity.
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
            // 系统预置的评价维度不能删除
            if (isPreset) {
                // The number is read only here, to fill the placeholder in the message.
                String number = evaluativeDimension.getString("number");
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“%s”为系统预置的评价维度，不能刪除。", "EvaluativeDimensionDeleteValidator_0", "ssc-task-opplugin", new Object[]{number}));
            }
        }
    }

}
