/*
 * Rejects a delete-voucher request when the operation's option lacks any of billnumber, billid or
 * operatekey, the three values TaskApproveDeleteVoucherPlugin reads to run the target operation.
 */
package kd.ssc.task.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class TaskApproveDeleteVoucherValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // The option is shared by the whole operation, so an incomplete one gives every entity
            // in the batch the same error.
            OperateOption operateOption = getOption();

            String billnumber = operateOption.getVariableValue("billnumber");
            String billid = operateOption.getVariableValue("billid");
            String operatekey = operateOption.getVariableValue("operatekey");
            if (StringUtils.isEmpty(billnumber) || StringUtils.isEmpty(billid) || StringUtils.isEmpty(operatekey)) {
                errorMsg.append(ResManager.loadKDString("删除凭证option参数为空。", "TaskApproveDeleteVoucherValidator_0",
                        "ssc-task-opplugin", new Object[0]));
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }
}
