/*
 * Rejects a report scheme on save if it has no entryentity rows, or if a row references an
 * indicator whose enable value is "0". For each scheme at most one disabled indicator is reported,
 * naming the first one found in row order.
 */
package kd.ssc.task.opplugin.indicators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报表方案保存校验器
 *
*/
public class ReportSchemeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        //遍历当前的操作数据
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            // A missing collection and an empty one are treated alike, and the row check below is
            // skipped.
            if (entryEntity == null || entryEntity.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“指标”。",
                        "ReportSchemeSaveValidator_1", "ssc-task-opplugin"));
                continue;
            }

            for (DynamicObject indicators : entryEntity) {
                String enable = indicators.getDynamicObject("indicator").getString("enable");
                // Only the exact string "0" counts as disabled; any other value, including null,
                // passes.
                if ("0".equals(enable)) {
                    String name = indicators.getDynamicObject("indicator").getString("name");
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%s”指标已禁用。",
                                    "ReportSchemeSaveValidator_0", "ssc-task-opplugin"), name));
                    // Stopping at the first disabled indicator keeps each scheme to one message,
                    // even if several indicators are disabled.
                    break;
                }
            }
        }
    }
}
