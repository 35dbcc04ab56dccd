// Stand-in for the host platform's class: the properties of an entity type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The entry properties. */
    public java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> list = new java.util.ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                list.add((kd.bos.dataentity.metadata.ICollectionProperty) p);
            }
        }
        return list;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
