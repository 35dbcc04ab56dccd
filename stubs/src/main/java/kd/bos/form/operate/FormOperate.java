// Stand-in for the host platform's class: an operation invoked on a form or list (its key, entity and view).
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import standin.Trace;

public class FormOperate extends AbstractOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private String type;
    private String permissionItemId;
    private LocaleString operateName;
    private Map<String, Object> parameter = new LinkedHashMap<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation type; when none is set, its key. */
    public String getType() {
        return type == null ? operateKey : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The permission item the operation is checked against; when none is set, its key. */
    public String getPermissionItemId() {
        return permissionItemId == null ? operateKey : permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getRealPermissionEntityId() {
        return entityId;
    }

    public LocaleString getOperateName() {
        return operateName == null ? new LocaleString(operateKey) : operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    /** The operation's parameters as deployed. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    /** Runs the operation as the host does: the checks before it, then the operation itself. */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            Trace.record("operation refused: " + operateKey + " " + result.getMessage());
            return result;
        }
        return invokeOperation();
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return result.isSuccess();
    }

    /**
     * This stub runs nothing here, unlike a platform operation, which does its work here.
     */
    public OperationResult invokeOperation() {
        return new OperationResult();
    }
}
