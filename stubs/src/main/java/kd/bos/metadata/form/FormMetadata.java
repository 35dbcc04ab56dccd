// Stand-in for the host platform's class: a form's design metadata, its controls; read from metadata/<form>.json "items".
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.ButtonAp;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    /**
     * The controls of a metadata file's "items": each {"type": "BarItemAp", "id", "key", "name", "parentId",
     * "hidden", "visible", "clickable", "operationKey", "dropdownItems": [{"key", "title", "operationKey"}]}; type is a simple class name
     * of kd.bos.metadata.form and its sub-packages.
     */
    public static FormMetadata of(JSONArray items) {
        FormMetadata meta = new FormMetadata();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject spec = items.getJSONObject(i);
            ControlAp<?> ap = make(spec.getString("type"));
            ap.setId(spec.getString("id") == null ? spec.getString("key") : spec.getString("id"));
            ap.setKey(spec.getString("key"));
            ap.setName(new LocaleString(spec.getString("name")));
            ap.setParentId(spec.getString("parentId"));
            ap.setHidden(spec.getBooleanValue("hidden"));
            ap.setVisible(spec.getString("visible"));
            if (ap instanceof ButtonAp) {
                ((ButtonAp) ap).setClickable(!Boolean.FALSE.equals(spec.getBoolean("clickable")));
                ((ButtonAp) ap).setOperationKey(spec.getString("operationKey"));
                JSONArray dropdown = spec.getJSONArray("dropdownItems");
                for (int j = 0; dropdown != null && j < dropdown.size(); j++) {
                    DropdownItem item = new DropdownItem();
                    item.setKey(dropdown.getJSONObject(j).getString("key"));
                    item.setTitle(new LocaleString(dropdown.getJSONObject(j).getString("title")));
                    item.setOperationKey(dropdown.getJSONObject(j).getString("operationKey"));
                    ((ButtonAp) ap).getDropdownItems().add(item);
                }
            }
            meta.items.add(ap);
        }
        return meta;
    }

    private static ControlAp<?> make(String type) {
        for (String pkg : new String[] {"", "control.", "container.", "cardentry.", "mcontrol."}) {
            try {
                return (ControlAp<?>) Class.forName("kd.bos.metadata.form." + pkg + type).getDeclaredConstructor()
                    .newInstance();
            } catch (ReflectiveOperationException e) {
                // not in this package
            }
        }
        throw new IllegalStateException("no control type " + type);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> ap : items) {
            if (ap.getId() != null && ap.getId().equals(id)) {
                return ap;
            }
        }
        return null;
    }
}
