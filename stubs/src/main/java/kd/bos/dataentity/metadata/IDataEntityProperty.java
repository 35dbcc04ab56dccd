// Stand-in for the host platform's interface: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The entity type that holds the property. */
    default IDataEntityType getParent() {
        return null;
    }
}
