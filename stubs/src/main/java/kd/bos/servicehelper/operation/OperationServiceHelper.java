// Stand-in for the host platform's class: runs an operation on business objects: its registered plug-ins, else the save or delete itself.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.OperationRunner;
import standin.Registry;
import standin.Store;
import standin.Trace;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        Trace.record("executeOperate " + operationKey + " " + entityNumber + " " + Arrays.toString(ids) + " " + option);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = Store.byId(entityNumber, id);
            if (row != null) {
                DynamicObject obj = row.copy();
                obj.getDataEntityState().setFromDatabase(true);
                objects.add(obj);
            }
        }
        return run(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            ids.add(obj.getPkValue());
        }
        Trace.record("executeOperate " + operationKey + " " + entityNumber + " " + ids + " " + option);
        return run(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        return executeOperate(operationKey, entityNumber, ids, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    private static OperationResult run(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        List<Object> plugins = Registry.instances("op." + entityNumber + "." + operationKey);
        return OperationRunner.execute(entityNumber, operationKey, objects, option == null ? OperateOption.create() : option, plugins);
    }
}
