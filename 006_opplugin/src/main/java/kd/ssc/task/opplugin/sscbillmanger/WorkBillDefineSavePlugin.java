/*
 * After work bill definitions are saved, builds the bill form metadata for each one under the
 * extension app of the business app numbered ssc. Each saved bill goes to BillFormModelBuilder,
 * which updates the form when entityid is set and creates one otherwise. Bills whose build reports
 * failure are dropped from the success ids, given an error result and have their entry flags reset
 * by handleErrorData. The rest get status C, a new entityid when one was created, and their flags
 * settled by handleSuccessData. Both groups are then saved, and each newly created bill's number
 * is given the isviewbill parameter.
 */
package kd.ssc.task.opplugin.sscbillmanger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.workbill.ExtAppUtil;
import kd.ssc.task.business.workbill.WorkBillConfigDTO;
import kd.ssc.task.business.workbill.builder.BillFormModelBuilder;
import kd.ssc.task.business.workbill.builder.WorkBillConfigDTOBuilder;

public class WorkBillDefineSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(WorkBillDefineSavePlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new WorkBillDefineValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String bizAppId = getExtBizAppId();
        OperationResult operationResult = getOperationResult();
        ValidateResultCollection collection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = collection.getValidateErrors();
        //1. 提交成功数据Id列表
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        //2. 创建元数据成功，并回写是否生成元数据成功的数据列表
        List<DynamicObject> successData = new ArrayList<>();
        //3. 创建元数据失败或这回写是否生成元数据失败的数据列表
        List<DynamicObject> errorData = new ArrayList<>();
        //4. 新生成的元数据且保存为开启的单据标识
        List<String> newFormIds = new ArrayList<>();
        // One shared parameter map, holding only isviewbill set to true, is saved for every newly
        // created form.
        Map<String, Object> params = new HashMap<>(1);
        params.put("isviewbill", true);
        // Without an extension app id no form can be built, so a single error with no primary key
        // is added and every bill is left untouched, still counted in the success ids.
        if(StringUtils.isEmpty(bizAppId)) {
            //若应用为空，则不能创建单据实体。
            ValidationErrorInfo info = new ValidationErrorInfo("", null, 0, 0, "errorcode_001", "", ResManager.loadKDString("创建扩展应用错误","WorkBillDefineSavePlugin_1","ssc-task-opplugin"), ErrorLevel.Error);
            ValidateResult validateResult = new ValidateResult();
            validateResult.addErrorInfo(info);
            validateResults.add(validateResult);
            return;
        }
        for (DynamicObject workBill : dataEntities) {
            // 判断是否提交成功的数据
            if (successPkIds.contains(workBill.getPkValue())) {
                WorkBillConfigDTO workBillConfigDTO = WorkBillConfigDTOBuilder.createWorkBillConfigDTO(bizAppId, workBill);
                //判断保存的时候是新生成还是重新生成
                String formId = workBill.getString("entityid");
                workBillConfigDTO.setFormId(formId);
                BillFormModelBuilder billModelBuilder = new BillFormModelBuilder(workBillConfigDTO);
                // A non-empty entityid means the form was generated before, so the builder updates
                // it; an empty one makes it create a new form.
                boolean exist = StringUtils.isNotEmpty(formId);
                Map<String, Object> createMetaDataResult = null;
                if (exist) {
                    createMetaDataResult = billModelBuilder.updateBillFormModel();
                } else {
                    //3.1. 创建元数据
                    createMetaDataResult = billModelBuilder.createBillFormModel();
                }
                // The builder's result map is read for success, for message on failure, and for
                // formid after a creation.
                boolean success = (Boolean) createMetaDataResult.get("success");
                //3.1. 创建元数据失败
                if (!success) {
                    log.error("WorkBillDefineSavePlugin create billForm model error：" + createMetaDataResult.get("message"));
                    // Removing the key from the success ids reports this bill as failed in the
                    // operation result; the bill is still written back below through errorData.
                    successPkIds.remove(workBill.getPkValue());
                    ValidationErrorInfo info = new ValidationErrorInfo("", workBill.getPkValue(), 0, 0, "errorcode_001", "", String.format(ResManager.loadKDString("共享工单创建元数据失败：%s","WorkBillDefineSavePlugin_0","ssc-task-opplugin"), createMetaDataResult.get("message")), ErrorLevel.Error);
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.addErrorInfo(info);
                    validateResults.add(validateResult);
                    errorData.add(workBill);
                } else {
                    //3.1. 创建元数据成功
                    if (!exist) {
                        // Only a creation returns a formid to store; if it comes back empty,
                        // entityid stays unset and no parameter is saved, yet the bill is still
                        // treated as a success.
                        formId = (String) createMetaDataResult.get("formid");
                        if (StringUtils.isNotEmpty(formId)) {
                            workBill.set("entityid", formId);
                            // 新生成元数据，单据设置为开启
                            String number = workBill.getString("number");
                            // The bill's number, not the formid, is collected here and later
                            // passed to saveBillParameter.
                            newFormIds.add(number);
                        }
                    }
                    // Every bill whose build succeeded, whether created or updated, is set to
                    // status C before the write-back.
                    workBill.set("status", "C");
                    successData.add(workBill);
                }
            }
        }
        // The save and the parameter writes share one try, so a failure in either logs all success
        // numbers and rethrows, and the error-data block below then never runs.
        if (successData.size() > 0) {
            //回写一些字段状态，如：是否生成元数据
            handleSuccessData(successData);
            //3.2 更新回写结果
            try {
                SaveServiceHelper.save(successData.toArray(new DynamicObject[0]));
                newFormIds.forEach(newFormId -> {
                    ParameterWriter.saveBillParameter(newFormId, params);
                });
            } catch (Throwable throwable) {
                String numbers = successData.stream().map(dyo -> dyo.getString("number")).collect(Collectors.joining(","));
                log.error("创建元数据成功，但回写共享工单“是否生成元数据”标识失败，失败工单编码：" + numbers,throwable);
                throw new RuntimeException(throwable);
            }
        }
        // Failed bills are saved after their flags are reset; a save failure is logged with their
        // numbers and rethrown.
        if (errorData.size() > 0) {
            //回写一些失败状态
            handleErrorData(errorData);
            //3.2 更新回写结果
            try {
                SaveServiceHelper.save(errorData.toArray(new DynamicObject[0]));
            } catch (Throwable throwable) {
                String numbers = errorData.stream().map(dyo -> dyo.getString("number")).collect(Collectors.joining(","));
                log.error("创建元数据失败的数据回写共享工单“是否生成元数据”标识失败，失败工单编码：" + numbers,throwable);
                throw new RuntimeException(throwable);
            }
        }
    }

    private String getExtBizAppId() {
        // Looks up the business app with number ssc and passes its bizcloud and id to
        // ExtAppUtil.getExtApp, whose result is the app id used for every form built here.
        QFilter numberFilter = new QFilter("number", "=", "ssc");
        DynamicObject metaInfo = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
                "fid,bizcloud,number", new QFilter[]{numberFilter});
        String bizCloudId = metaInfo.getString("bizcloud");
        String bizAppId = metaInfo.getString("id");
        return ExtAppUtil.getExtApp(bizCloudId, bizAppId);
    }

    /**
     * Entries whose pcheckmeta is 2, and sub-entries whose fcheckmeta is 2, are deleted, and every
     * remaining one is set to 1; for example entry flags 1, 2, 0 leave two entries, both 1. An
     * entry's sub-entries are only visited if the entry itself survives.
     */
    private void handleSuccessData(List<DynamicObject> createdMetaDtaList) {
        for (DynamicObject data : createdMetaDtaList) {
            DynamicObjectCollection entryData = data.getDynamicObjectCollection("entryentity");
            entryData.removeIf(e -> e.get("pcheckmeta").equals("2"));
            for (DynamicObject dyo : entryData) {
                dyo.set("pcheckmeta", "1");
                DynamicObjectCollection subEntryData = dyo.getDynamicObjectCollection("subentryentity");
                subEntryData.removeIf(sub -> sub.get("fcheckmeta").equals("2"));
                for (DynamicObject subDyo : subEntryData) {
                    subDyo.set("fcheckmeta", "1");
                }
            }
        }
    }

    /**
     * Unlike handleSuccessData, nothing is removed: only flags equal to 2 are changed to 1 and
     * other values stay, so entry flags 1, 2, 0 become 1, 1, 0.
     */
    private void handleErrorData(List<DynamicObject> createdMetaDtaList) {
        for (DynamicObject data : createdMetaDtaList) {
            DynamicObjectCollection entryData = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyo : entryData) {
                String checkMeta = dyo.getString("pcheckmeta");
                if (checkMeta.equals("2")) {
                    dyo.set("pcheckmeta", "1");
                }
                DynamicObjectCollection subEntryData = dyo.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subDyo : subEntryData) {
                    String subCheckMeta = subDyo.getString("fcheckmeta");
                    if (subCheckMeta.equals("2")) {
                        subDyo.set("fcheckmeta", "1");
                    }
                }
            }
        }
    }

}
