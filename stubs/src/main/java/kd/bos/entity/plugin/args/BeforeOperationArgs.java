// Stand-in for the host platform's class: the event before an operation's transaction; plug-ins may drop entities or cancel.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    public boolean cancel;
    private String cancelMessage;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, toObjects(validExtDataEntities));
        this.validExtDataEntities = validExtDataEntities;
    }

    private static DynamicObject[] toObjects(List<ExtendedDataEntity> entities) {
        List<DynamicObject> objects = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            objects.add(entity.getDataEntity());
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    @Override
    public DynamicObject[] getDataEntities() {
        return toObjects(validExtDataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
