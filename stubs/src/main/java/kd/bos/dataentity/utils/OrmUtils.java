// Stand-in for the host platform's class: copies of business objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A copy of the object, its entries and nested objects included. */
    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean cloneOnlyDirty, boolean clearPrimaryKey) {
        DynamicObject copy = obj.copy();
        if (clearPrimaryKey) {
            copy.set("id", 0L);
        }
        return copy;
    }

    /** The entity type of a plain class: named by the class. */
    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class<?> type) {
        return type::getName;
    }
}
