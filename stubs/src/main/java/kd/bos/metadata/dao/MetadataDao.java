// Stand-in for the host platform's class: reads deployed form metadata.
package kd.bos.metadata.dao;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class MetadataDao {
    /** Whether a form with that number is deployed (a row of bos_formmeta in the store). */
    public static boolean checkNumber(String number) {
        return !Store.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)}).isEmpty();
    }

    /** The metadata id of a form: its bos_formmeta row's id, else the number itself when metadata/<number>.json exists. */
    public static String getIdByNumber(String number, MetaCategory category) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows =
            Store.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)});
        if (!rows.isEmpty()) {
            return rows.get(0).getString("id");
        }
        return standin.Metadata.read(number) == null ? null : number;
    }

    /** The form number of a metadata id: its bos_formmeta row's number, else the id itself. */
    public static String getEntityNumberById(String id) {
        kd.bos.dataentity.entity.DynamicObject row = Store.byId("bos_formmeta", id);
        return row == null ? id : row.getString("number");
    }

    /** An entity's design metadata: its root entity from "rootEntity" in metadata/<number>.json. */
    public static Object readMeta(String id, MetaCategory category) {
        // The category is ignored here, so this always answers entity metadata; the host reads the
        // kind the category names.
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getEntityNumberById(id));
        return json == null ? null : kd.bos.metadata.entity.EntityMetadata.of(json.getJSONObject("rootEntity"));
    }

    /** A form's design metadata: the controls listed under "items" in metadata/<number>.json. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        com.alibaba.fastjson.JSONObject json = standin.Metadata.read(getEntityNumberById(id));
        return json == null ? null : kd.bos.metadata.form.FormMetadata.of(json.getJSONArray("items"));
    }

    /**
     * Deploys a form's design: a bos_formmeta row with the form's number, name, application, the form it extends and
     * its panels; an existing row of that number is replaced. Answers the row's id.
     */
    public static String saveFormMeta(String number, String name, String bizAppId, String parentFormId,
            java.util.List<java.util.Map<String, Object>> panels) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows =
            Store.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)});
        kd.bos.dataentity.entity.DynamicObject row = rows.isEmpty()
            ? new kd.bos.dataentity.entity.DynamicObject(Store.type("bos_formmeta")) : rows.get(0);
        row.set("number", number);
        row.set("entityid", number);
        row.set("name", name);
        row.set("bizappid", bizAppId);
        row.set("parentid", parentFormId);
        row.set("panels", standin.Host.show(panels));
        return String.valueOf(Store.save(row));
    }
}
