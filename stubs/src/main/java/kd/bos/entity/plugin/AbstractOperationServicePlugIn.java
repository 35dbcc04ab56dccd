// Stand-in for the host platform's class: an operation plug-in; the host calls its events around the operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    protected OperateOption operateOption;
    protected kd.bos.entity.MainEntityType billEntityType;
    private String operationKey;
    private String entityKey;

    /** Called by the host before any event: the operation this plug-in serves. */
    public void initialize(String entityKey, String operationKey, OperateOption option, OperationResult result) {
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.operateOption = option;
        this.operationResult = result;
        this.billEntityType = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityKey);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
