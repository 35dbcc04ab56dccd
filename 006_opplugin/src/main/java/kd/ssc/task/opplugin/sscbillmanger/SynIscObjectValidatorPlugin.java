/*
 * Refuses every record whose target_datas value is null, adding one error for each such record; no
 * other field is checked.
 */
package kd.ssc.task.opplugin.sscbillmanger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * description: 同步集成对象校验类
 */
public class SynIscObjectValidatorPlugin extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 目标数据源必填校验：同步集成对象时按目标数据源的编码同步
            if (dataEntity.getValue("target_datas") == null) {
                // The loop does not stop at an error, so each record in the batch is still
                // checked.
                addErrorMessage(dataEntity, ResManager.loadKDString("“数据源”不能为空。", "SynIscObjectValidatorPlugin_0", "ssc-task-opplugin"));
            }
        }
    }
}
