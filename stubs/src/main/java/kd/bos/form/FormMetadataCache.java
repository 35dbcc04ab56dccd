// Stand-in for the host platform's class: deployed form metadata; a list form's controls from metadata "listMeta".
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The form's settings (entity, caption). */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    /**
     * The list form's controls by type name, each as JSON text: metadata/<form>.json "listMeta", e.g.
     * {"BillList": {"entityId": "task_querylist"}}; null when the form has no list metadata.
     */
    public static Map<String, Object> getListMeta(String formId) {
        JSONObject json = standin.Metadata.read(formId);
        JSONObject list = json == null ? null : json.getJSONObject("listMeta");
        if (list == null) {
            return null;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        for (String type : list.keySet()) {
            JSONObject control = new JSONObject(list.getJSONObject(type));
            control.put("type", type);
            meta.put(type, control.toJSONString());
        }
        return meta;
    }
}
