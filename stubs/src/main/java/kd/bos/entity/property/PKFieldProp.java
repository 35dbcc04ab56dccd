// Stand-in for the host platform's class: the primary-key field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public boolean isPrimaryKey() {
        return true;
    }
}
