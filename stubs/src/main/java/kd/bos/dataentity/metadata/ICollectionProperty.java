// Stand-in for the host platform's interface: a property whose value is a collection of rows (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    /** The caption of the entry; the stand-in shows its name unless the property says otherwise. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
