// Stand-in for the host platform's class: the head entity of a form's metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, boolean declared) {
        super(name, declared);
    }

    /** The entity's table: the "alias" of metadata/<form>.json, else t_<entity number>. */
    public String getAlias() {
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getName());
        return json != null && json.getString("alias") != null ? json.getString("alias") : "t_" + getName();
    }

    /** The main organisation field: the "mainOrg" of metadata/<form>.json, else none. */
    public String getMainOrg() {
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getName());
        return json == null ? null : json.getString("mainOrg");
    }

    /** The database route of the entity's tables: the "dbRouteKey" of metadata/<form>.json, else "sys". */
    public String getDBRouteKey() {
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getName());
        return json != null && json.getString("dbRouteKey") != null ? json.getString("dbRouteKey") : "sys";
    }

    /** The fields of the head entity (not its entries), by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The main organisation field (metadata "mainOrg"); none: null. */
    public kd.bos.entity.property.MainOrgProp getMainOrgProperty() {
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getName());
        if (json == null || json.getString("mainOrg") == null) {
            return null;
        }
        kd.bos.entity.property.MainOrgProp prop = new kd.bos.entity.property.MainOrgProp();
        prop.setName(json.getString("mainOrg"));
        return prop;
    }

    /** The ids of the entities this one inherits from, comma-separated (metadata "inheritPath"; "" when none). */
    public String getInheritPath() {
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getName());
        return json == null || json.getString("inheritPath") == null ? "" : json.getString("inheritPath");
    }

    /** This entity and every entry below it, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, java.util.Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                && ((kd.bos.entity.property.EntryProp) p).getItemType() instanceof EntityType) {
                collect((EntityType) ((kd.bos.entity.property.EntryProp) p).getItemType(), all);
            }
        }
    }
}
