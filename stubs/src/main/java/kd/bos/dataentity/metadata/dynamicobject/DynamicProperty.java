// Stand-in for the host platform's class: one property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The caption of the property (metadata "displayName"); its name when none is given. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName == null ? new kd.bos.dataentity.entity.LocaleString(name) : displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getValue(Object object) {
        return ((DynamicObject) object).get(name);
    }

    public void setValue(Object object, Object value) {
        ((DynamicObject) object).set(name, value);
    }

    public Object getValueFast(Object object) {
        return getValue(object);
    }

    private kd.bos.dataentity.metadata.IDataEntityType parent;

    @Override
    public kd.bos.dataentity.metadata.IDataEntityType getParent() {
        return parent;
    }

    public void setParent(kd.bos.dataentity.metadata.IDataEntityType parent) {
        this.parent = parent;
    }
}
