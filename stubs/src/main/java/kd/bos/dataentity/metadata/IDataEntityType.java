// Stand-in for the host platform's interface: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The entity's display name; the stand-in shows its name. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
