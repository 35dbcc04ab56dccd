// Stand-in for the host platform's class: attachments; a URL is handed out as it is (no encryption here).
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
    public static String getEncreptURL(String url) {
        return url;
    }

    /** The attachments of a bill's attachment panel: the store's bos_attachment rows (formid, billid, attachkey, name, url ...). */
    public static java.util.List<java.util.Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.rows("bos_attachment")) {
            if (formId.equals(row.getString("formid")) && String.valueOf(pkId).equals(row.getString("billid"))
                    && attachKey.equals(row.getString("attachkey"))) {
                list.add(new java.util.LinkedHashMap<>(row.values()));
            }
        }
        return list;
    }

    /** A bill's attachments of every panel: attachment key to the JSON list of that panel's bos_attachment rows. */
    public static java.util.Map<String, String> getAttachmentsForApi(String formId, Object pkId) {
        java.util.Map<String, java.util.List<java.util.Map<String, Object>>> panels = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : standin.Store.rows("bos_attachment")) {
            if (String.valueOf(formId).equals(row.getString("formid")) && String.valueOf(pkId).equals(row.getString("billid"))) {
                panels.computeIfAbsent(row.getString("attachkey"), k -> new java.util.ArrayList<>())
                        .add(new java.util.LinkedHashMap<>(row.values()));
            }
        }
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        panels.forEach((key, rows) -> map.put(key, com.alibaba.fastjson.JSON.toJSONString(rows)));
        return map;
    }

    /** As the three-argument form; here no attachment is read from the file service, so the last flag changes nothing. */
    public static java.util.List<java.util.Map<String, Object>> getAttachments(String formId, String pkId, String attachKey, boolean includeDeleted) {
        return getAttachments(formId, (Object) pkId, attachKey);
    }

    /** Moves a temporary file to the file service; its new address is the app, form, bill and file name. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name,
            boolean encrypt) {
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + name;
        standin.Trace.record("file saved " + path);
        return path;
    }

    /** Adds the attachments to a bill's attachment panel: a bos_attachment row each. */
    public static void upload(String formId, Object pkId, String attachKey, java.util.List<java.util.Map<String, Object>> attachments) {
        for (java.util.Map<String, Object> attachment : attachments) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(standin.Store.type("bos_attachment"));
            row.set("formid", formId);
            row.set("billid", pkId);
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            standin.Store.save(row);
        }
    }
}
