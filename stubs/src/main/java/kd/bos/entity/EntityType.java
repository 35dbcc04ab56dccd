// Stand-in for the host platform's class: an entity (head or entry) of a form's metadata, with its properties; see standin.Metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private final boolean declared;
    private EntityType parent;

    /** declared: the properties are all given by metadata; else a property is made when first asked for. */
    public EntityType(String name, boolean declared) {
        super(name);
        this.declared = declared;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    /** The property of this entity with that name. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p == null && !declared) {
            DynamicProperty made = new DynamicProperty(name);
            made.setParent(this);
            addProperty(made);
            return made;
        }
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** The property with that name here or in the entries below. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty each : getProperties()) {
            if (each instanceof EntryProp && ((EntryProp) each).getItemType() instanceof EntityType) {
                IDataEntityProperty found = ((EntityType) ((EntryProp) each).getItemType()).findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return declared ? null : getProperty(name);
    }

    /** The id property. */
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty p = getProperties().get("id");
        if (p == null) {
            DynamicProperty id = new DynamicProperty("id");
            id.setParent(this);
            addProperty(id);
            p = id;
        }
        return p;
    }
}
