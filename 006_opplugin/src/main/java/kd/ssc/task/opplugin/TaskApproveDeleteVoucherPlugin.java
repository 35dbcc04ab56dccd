/*
 * Runs the operation named by the operatekey option on the bill given by the billnumber and billid
 * options, after this operation's transaction. onAddValidators registers a validator that rejects
 * the call when any of those three options is empty. The inner operation's success flag and
 * messages are then copied into this operation's result.
 */
package kd.ssc.task.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TaskApproveDeleteVoucherPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(TaskApproveDeleteVoucherPlugin.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new TaskApproveDeleteVoucherValidator());
    }

    /**
     * 删除凭证
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperateOption operateOption = this.operateOption;
        // Turns off showing this result's message; the message text is still filled below from the
        // inner operation.
        this.operationResult.setShowMessage(false);
        String billnumber = operateOption.getVariableValue("billnumber");//单据标识
        String billid = operateOption.getVariableValue("billid");//单据id
        String operatekey = operateOption.getVariableValue("operatekey");

        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation","true");//忽略单据校验规则
            // Only one bill id is passed, so the result covers a single bill.
            OperationResult operationResult = OperationServiceHelper.executeOperate(operatekey,
                    billnumber, new Object[]{billid}, option);
            this.operationResult.setSuccess(operationResult.isSuccess());
            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb=new StringBuilder();
            // All error and validation messages are joined with no separator, so messages X and Y
            // become XY.
            allErrorInfo.forEach(error->sb.append(error.getMessage()));
            this.operationResult.setMessage(sb.toString());
        } catch (Exception ex) {
            log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + ex.getMessage()+","+ex);
            this.operationResult.setSuccess(false);
            this.operationResult.setMessage(ex.getMessage());
        }
    }
}
