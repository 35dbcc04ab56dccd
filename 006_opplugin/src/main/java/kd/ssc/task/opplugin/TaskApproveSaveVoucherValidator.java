/*
 * Rejects a voucher-generation request when the operation's option lacks any of billnumber, billid
 * or tempid, the values TaskApproveSaveVoucherPlugin reads to generate the voucher.
 */
package kd.ssc.task.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class TaskApproveSaveVoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            OperateOption operateOption = getOption();

            String billnumber = operateOption.getVariableValue("billnumber");
            String billid = operateOption.getVariableValue("billid");
            String tempid = operateOption.getVariableValue("tempid");
            // Every entity in the batch shares the same option, so an incomplete option marks each
            // of them with the same error.
            if (StringUtils.isEmpty(billnumber) || StringUtils.isEmpty(billid) || StringUtils.isEmpty(tempid)) {
                errorMsg.append(ResManager.loadKDString("生成凭证option参数为空。", "TaskApproveSaveVoucherValidator_0", "ssc-task-opplugin", new Object[0]));
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }
}
