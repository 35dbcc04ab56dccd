// Stand-in for the host platform's class: saves business objects into the stand-in's in-memory data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    /**
     * The type is ignored in this stub; the host saves by it.
     */
    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }
}
