// Stand-in for the host platform's class: whether base data is referenced by other data; read from the store.
package kd.bos.servicehelper.basedata;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

public class BaseDataRefrenceHelper {

    /**
     * Referenced when a row of another entity in the store (or a row of its entries) holds an object with that id
     * in one of its fields (a scenario's ids are unique across its entities).
     */
    public static boolean isRefrenced(String entityNumber, Object pk) {
        for (String entity : Store.entities()) {
            if (entity.equals(entityNumber)) {
                continue;
            }
            for (DynamicObject row : Store.rows(entity)) {
                if (holds(row, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean holds(DynamicObject row, Object pk) {
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObject && Objects.equals(String.valueOf(((DynamicObject) value).getPkValue()), String.valueOf(pk))) {
                return true;
            }
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) value) {
                    if (holds(r, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
