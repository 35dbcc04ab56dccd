/*
 * Blocks deletion of unsatisfied reasons marked as system-preset. Each preset record gets an error
 * naming it by number, and other records pass.
 */
package kd.ssc.task.opplugin.satisfactionevaluation.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class UnsatisfiedReasonDeleteValidator extends AbstractValidator {
    /**
     * Adds the preset flag to the validation properties because validate reads it on each record.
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
            DynamicObject unsatisfiedReason = dataEntity.getDataEntity();
            boolean isPreset = unsatisfiedReason.getBoolean("ispreset");
            // 系统预置的不满意原因不能删除
            if (isPreset) {
                // The number is used only to fill the message placeholder.
                String number = unsatisfiedReason.getString("number");
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预置的不满意原因“%s”，不能删除。", "UnsatisfiedReasonDeleteValidator_0", "ssc-task-opplugin", new Object[]{number}));
            }
        }
    }
}
