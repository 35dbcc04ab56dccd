// Stand-in for the host platform's class: the property that holds an entry's rows; its item type is the entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements ICollectionProperty {
    private IDataEntityType itemType;

    public IDataEntityType getItemType() {
        return itemType;
    }

    public void setItemType(IDataEntityType itemType) {
        this.itemType = itemType;
    }

    /** The entry's row type. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) itemType;
    }
}
