/*
 * Generates a voucher for another bill after this operation's transaction, using the billnumber,
 * billid and tempid options, which TaskApproveSaveVoucherValidator requires to be non-empty.
 * savevoucherop looks up the bill's voucher operation in entity metadata. It picks genvoucher for
 * fr_manualtallybill forms when isFrManualtallybillUseDap reports usedap as false, and
 * generatevoucher otherwise. It then runs that operation with validation skipped and copies the
 * outcome into this operation's result.
 */
package kd.ssc.task.opplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TaskApproveSaveVoucherPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(TaskApproveSaveVoucherPlugin.class);
    /**
     * Application id whose usedap parameter decides which voucher operation manual tally bills
     * use.
     */
    private static final String APPID_FR = "0XINV40+SS9N";

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new TaskApproveSaveVoucherValidator());
    }

    /**
     * 生成凭证
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperateOption operateOption = this.operateOption;
        operationResult.setShowMessage(false);
        String billnumber = operateOption.getVariableValue("billnumber");
        String billid = operateOption.getVariableValue("billid");

        // The validator registered above rejects an empty tempid; a non-numeric one would make
        // Long.valueOf throw here, outside the try in savevoucherop.
        Long tempid = Long.valueOf(operateOption.getVariableValue("tempid"));

        savevoucherop(billnumber, billid, tempid);
    }


    /**
     * 生成凭证操作
     */
    private void savevoucherop(String billnumber, String billid, Long tempId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        Map<String, Object> voucherOperate = null;
        try {
            // 手工记账单分开生成
            if (billnumber.contains("fr_manualtallybill") && !isFrManualtallybillUseDap()) {
                voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "genvoucher");
                option.setVariableValue("ismanualtallybill", "true");
            } else {
                if (billnumber.contains("fr_manualtallybill") && isFrManualtallybillUseDap()) {
                    option.setVariableValue("ismanualtallybill", "true");
                }
                voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "generatevoucher");
                // ignorebillstatus is set only on the generatevoucher path.
                option.setVariableValue("ignorebillstatus", "true");
                log.info("kd.ssc.task.formplugin.voucher.TaskVoucherApproveFormPlugin.afterDoOperation注入ignorebillstatus参数：" + option.getVariableValue("ignorebillstatus"));
            }
            // Only a positive template id is passed on, serialized as JSON such as
            // {"useTemp":[12]} for tempid 12; zero or negative ids leave the option unset.
            if (null != tempId && tempId > 0) {
                Map<String, List<Long>> tempids = new HashMap<>(1);
                tempids.put("useTemp", Collections.singletonList(tempId));
                option.setVariableValue("tempId", SerializationUtils.toJsonString(tempids));
            }
            // The key stored in the metadata operation found above is what runs, not the literal
            // genvoucher or generatevoucher name.
            OperationResult operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"),
                    billnumber, new Object[]{billid}, option);
            this.operationResult.setSuccess(operationResult.isSuccess());
            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb=new StringBuilder();
            // Error and validation messages are joined with no separator.
            allErrorInfo.forEach(error->sb.append(error.getMessage()));
            this.operationResult.setMessage(sb.toString());
        } catch (Exception ex) {
            // An exception is logged at info level and becomes a failed result carrying its
            // message.
            log.info("生成凭证失败，单据id：" + billid + "，失败原因：" + ex.getMessage()+","+ex);
            this.operationResult.setSuccess(false);
            this.operationResult.setMessage(ex.getMessage());
        }
    }


    /**
     * 判断费控手工记账单是否使用dap
     */
    private boolean isFrManualtallybillUseDap() {
        // Defaults to false when the parameter is absent or not a Boolean.
        boolean useDap = false;
        // The parameter is read for the parameter root organization returned by the parameter
        // helper service.
        AppParam param = new AppParam(APPID_FR,
                (((IParameterHelperService) ServiceSvcFactory
                        .getService(IParameterHelperService.class))).getParamRootOrgId());
        Object usedapObject = SystemParamServiceHelper.loadAppParameterFromCache(param, "usedap");
        if (usedapObject instanceof Boolean) {
            useDap = (Boolean) usedapObject;
        }
        return useDap;
    }
}
