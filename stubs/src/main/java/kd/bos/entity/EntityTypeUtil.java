// Stand-in for the host platform's class: finds a field's property on an entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {
    public static IDataEntityProperty getFieldProp(String fieldKey, MainEntityType entityType) {
        return entityType.findProperty(fieldKey);
    }
}
