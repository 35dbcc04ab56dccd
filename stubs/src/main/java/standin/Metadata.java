// Stand-in for the host platform's deployed form metadata: reads metadata/<form>.json from the classpath, else makes properties on demand.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

/**
 * A metadata file holds only what a job needs, e.g.
 * {"properties": {"creator": {"type": "BasedataProp", "baseEntityId": "bos_user"},
 *                 "status": {"type": "ComboProp", "comboItems": [{"value": "A", "name": "Saved"}]},
 *                 "entryentity": {"type": "EntryProp", "properties": {"amount": {}}}}}
 * "type" names a class of kd.bos.entity.property (plain DynamicProperty when absent); other keys are set as bean
 * properties. A form with a file has just the properties it names; a form without one gets them on demand.
 */
public final class Metadata {
    private Metadata() {
    }

    public static JSONObject read(String form) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + form + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainEntityType entity(String form) {
        JSONObject json = read(form);
        BillEntityType type = new BillEntityType(form, json != null);
        if (json != null) {
            addProperties(type, json.getJSONObject("properties"));
        }
        return type;
    }

    private static void addProperties(EntityType owner, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            DynamicProperty p = property(spec);
            p.setName(e.getKey());
            p.setParent(owner);
            if (p instanceof EntryProp) {
                EntryType entry = p instanceof SubEntryProp ? new SubEntryType(e.getKey(), true) : new EntryType(e.getKey(), true);
                entry.setParent(owner);
                addProperties(entry, spec.getJSONObject("properties"));
                ((EntryProp) p).setItemType(entry);
                owner.addEntry(e.getKey());
            }
            owner.addProperty(p);
        }
    }

    private static DynamicProperty property(JSONObject spec) {
        String type = spec.getString("type");
        JSONObject beanValues = new JSONObject(new java.util.LinkedHashMap<>(spec));
        beanValues.remove("type");
        beanValues.remove("properties");
        JSONArray items = (JSONArray) beanValues.remove("comboItems");
        DynamicProperty p;
        try {
            Class<?> cls = type == null ? DynamicProperty.class : Class.forName("kd.bos.entity.property." + type);
            p = (DynamicProperty) beanValues.toJavaObject(cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no property type " + type, e);
        }
        if (p instanceof ComboProp && items != null) {
            List<ValueMapItem> list = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.add(new ValueMapItem(null, item.getString("value"), new LocaleString(item.getString("name"))));
            }
            ((ComboProp) p).setComboItems(list);
        }
        return p;
    }
}
