// Stand-in for the host platform's class: turns query rows into objects of an entity.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORMUtil {
    /** Each row of the data set as an object of the entity, its values under the data set's field names. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String field : dataSet.fields()) {
                object.set(field, row.get(field));
            }
            result.add(object);
        }
        return result;
    }
}
