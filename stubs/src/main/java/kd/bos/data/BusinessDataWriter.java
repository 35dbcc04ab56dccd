// Stand-in for the host platform's class: writes business objects straight to the database (here the stand-in's data store).
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BusinessDataWriter {
    public static void delete(DynamicObjectType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }
}
