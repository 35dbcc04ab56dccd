// Stand-in for the host platform's class: a property that holds an object of another type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {

    /** The type of the object the property holds; here a type named after the property. */
    public DynamicObjectType getComplexType() {
        return new DynamicObjectType(getName());
    }
}
