// Stand-in for the host platform's class: deletes business objects from the stand-in's in-memory data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.find(entityName, filters)) {
            count += Store.delete(entityName, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            // a type of entry rows deletes those rows from the stored objects that hold them
            count += Store.delete(type.getName(), pk) || Store.deleteEntryRow(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
