// Stand-in for the host platform's class: a field that refers to base data of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    /** The type of the base data referred to: its entity, with the properties its metadata names. */
    @Override
    public DynamicObjectType getComplexType() {
        return standin.Metadata.entity(baseEntityId);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
