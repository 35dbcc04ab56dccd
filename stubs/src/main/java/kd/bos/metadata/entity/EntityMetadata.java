// Stand-in for the host platform's class: an entity's design metadata; its root entity from metadata "rootEntity".
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadata {
    private Entity rootEntity;

    /** {"type": "QueryEntity", ...bean values}; type is a simple class name of kd.bos.metadata.entity. */
    public static EntityMetadata of(JSONObject root) {
        EntityMetadata meta = new EntityMetadata();
        if (root != null) {
            JSONObject values = new JSONObject(root);
            String type = (String) values.remove("type");
            try {
                meta.rootEntity = (Entity) values.toJavaObject(
                    Class.forName("kd.bos.metadata.entity." + (type == null ? "Entity" : type)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no entity type " + type, e);
            }
        }
        return meta;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }
}
