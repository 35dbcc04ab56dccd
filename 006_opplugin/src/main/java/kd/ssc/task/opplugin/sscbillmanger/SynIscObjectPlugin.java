/*
 * Runs the synchronize-integration-object operation in three stages. Before the transaction,
 * entities whose number is empty or fails MetadataDao.checkNumber are dropped, and the operation
 * is cancelled when none remain. After the transaction, each entity still listed as successful is
 * sent to the isc service's syncMetaData call, and the returned id is written into targetid. A
 * failing call removes the entity from the success ids and adds an error result instead. The
 * updated entities are then saved in a separate new transaction.
 */
package kd.ssc.task.opplugin.sscbillmanger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SynIscObjectPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SynIscObjectPlugin.class);

    private final static String ISC_ENTITY_TYPE = "ENTITY";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //进行校验
        e.addValidator(new SynIscObjectValidatorPlugin());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            if (entityValidate(dataEntity)) {
                passDataEntitys.add(dataEntity);
            }
        }
        // The valid list is cleared and refilled rather than filtered in place, so only entities
        // that passed entityValidate reach the transaction; an empty result sets cancel to stop
        // the operation.
        e.getValidExtDataEntities().clear();
        if (passDataEntitys.isEmpty()) {
            e.cancel = true;
        } else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        OperationResult operationResult = getOperationResult();
        ValidateResultCollection collection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = collection.getValidateErrors();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        List<DynamicObject> synISCObjData = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            // Only entities the operation reported as successful are synced; the others keep their
            // targetid.
            if (successPkIds.contains(data.getPkValue())) {
                String entityNumber = data.getString("number");
                String dataNumber = data.getDynamicObject("target_datas").getString("number");
                try {
                    // The arguments are the number of the target_datas object, the type ENTITY and
                    // the work bill's own number; the service's return value becomes targetid.
                    Object id = DispatchServiceHelper.invokeBizService("isc", "iscb"
                            , "ISCDataCopyService"
                            , "syncMetaData"
                            , new Object[]{dataNumber, ISC_ENTITY_TYPE, entityNumber});
                    data.set("targetid", id);
                    synISCObjData.add(data);
                } catch (Exception exception) {
                    String exceptionMessage =  exception.getMessage();
                    log.error("SynIscObjectPlugin同步集成对象失败：" + exceptionMessage, exception);
                    String message;
                    // A message starting with the localized "数据源" text is shown to the user
                    // unchanged; a null or any other message is replaced by a generic retry
                    // prompt.
                    if (exceptionMessage != null && exceptionMessage.startsWith(ResManager.loadKDString("数据源","SynIscObjectPlugin_3","ssc-task-opplugin"))) {
                        message = exceptionMessage;
                    } else {
                        message = ResManager.loadKDString("同步集成对象失败，请重新尝试。","SynIscObjectPlugin_0","ssc-task-opplugin");
                    }
                    // Removing the key from the success ids is what marks this entity failed in
                    // the operation result, and the error info is keyed by the same value.
                    successPkIds.remove(data.getPkValue());
                    ValidationErrorInfo info = new ValidationErrorInfo("", data.getPkValue(), 0, 0, "errorcode_001", "", message, ErrorLevel.Error);
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.addErrorInfo(info);
                    validateResults.add(validateResult);
                }
            }
        }
        //操作成功：1、操作成功但回写过程失败，2、操作失败，但回写过程成功。需区分；3、异常则全部失败
        try (TXHandle txHandle = TX.requiresNew("SynIscObjectPlugin")) {
            // The save runs in its own new transaction and holds only entities whose sync call
            // succeeded; if it throws, the work bill numbers are logged and the failure is
            // rethrown as a RuntimeException.
            SaveServiceHelper.save(synISCObjData.toArray(synISCObjData.toArray(new DynamicObject[0])));
        } catch (Throwable throwable) {
            String numbers = synISCObjData.stream().map(dyo -> dyo.getString("number")).collect(Collectors.joining(","));
            log.error("SynIscObjectPlugin同步集成对象成功，但回写共享工单管理-集成对象id失败，失败工单编码：" + numbers,throwable);
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Returns false for an empty number without adding any message, and false with an error on the
     * operation result when MetadataDao.checkNumber rejects the number; only a non-empty number
     * passing that check returns true.
     */
    private boolean entityValidate(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        String number = data.getString("number");
        if (number.isEmpty()) {
            return false;
        }
        if (!MetadataDao.checkNumber(number)) {
            ValidationErrorInfo errInfo = new ValidationErrorInfo(
                    "",
                    dataEntity,
                    "",
                    ResManager.loadKDString("是否生成实体检查","SynIscObjectPlugin_1","ssc-task-opplugin"),
                    ResManager.loadKDString("共享工单未生成单据实体，取消“同步集成对象”操作。","SynIscObjectPlugin_2","ssc-task-opplugin"),
                    ErrorLevel.Error);
            operationResult.addErrorInfo(errInfo);
            return false;
        }
        return true;
    }
}
