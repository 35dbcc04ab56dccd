// Stand-in for the host platform's class: an entity's type, its name and the properties its objects carry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Set<String> entries = new HashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, null when the type has none. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void bind(DynamicObject object) {
        // objects of this type start with no values; properties are made as they are set
    }

    public void addProperty(String property) {
        if (!properties.containsKey(property)) {
            properties.add(new DynamicProperty(property));
        }
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** Marks a property as an entry, whose value is a collection of rows. */
    public void addEntry(String property) {
        entries.add(property);
    }

    public boolean isEntry(String property) {
        return entries.contains(property);
    }
}
