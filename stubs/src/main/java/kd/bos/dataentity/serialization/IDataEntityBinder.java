// Stand-in for the host platform's interface: decides which properties a serializer writes; by default all of them.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataEntityBinder {
    default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
        return true;
    }
}
