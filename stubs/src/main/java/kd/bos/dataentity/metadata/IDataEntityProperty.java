// Stand-in for the host platform's interface: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The caption of the property; its name when none is given. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The entity type that holds the property. */
    default IDataEntityType getParent() {
        return null;
    }
}
