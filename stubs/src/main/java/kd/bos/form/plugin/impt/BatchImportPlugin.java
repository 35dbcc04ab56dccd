// Stand-in for the host platform's class: the import of rows into a form; plug-ins set its mode, key fields and locked options.
package kd.bos.form.plugin.impt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.field.ComboItem;
import standin.Host;
import standin.Registry;
import standin.Store;
import standin.Trace;

public class BatchImportPlugin {

    /** The import now running: the form imported into. */
    protected ImportContext ctx;

    /** Each bill about to be saved and the row it was read into. */
    private final Map<ImportBillData, DynamicObject> reads = new java.util.IdentityHashMap<>();

    /** Option controls of the import page the user may not change. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** "new": rows are added, a row whose key fields match stored data is not imported; "override": such a row overwrites it. */
    public String getDefaultImportType() {
        return "new";
    }

    /** The fields (comma-separated) that tell whether a row is already stored. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields offered as keys for an overwriting import. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (String field : new String[] {"id", "number", "name"}) {
            items.add(new ComboItem(new LocaleString(field), field));
        }
        return items;
    }

    /**
     * Imports the rows into the form as the host does: the settings above, then each row handed to the form's plug-ins
     * (registered as plugins.&lt;form&gt;) in beforeImportData, then added or, by key, overwritten or left out.
     */
    public void importData(String form, JSONArray rows) {
        String type = getDefaultImportType();
        String keyFields = getDefaultKeyFields();
        List<String> keys = new ArrayList<>();
        for (ComboItem item : getOverrideFieldsConfig()) {
            keys.add(item.getValue());
        }
        Trace.record("import " + form + ": type " + type + ", key " + keyFields + ", locked " + getDefaultLockUIs()
                + ", override keys " + keys);
        ctx = new ImportContext(form);
        List<Object> formPlugins = Registry.instances("plugins." + form);
        kd.bos.mvc.form.FormView view = importView(form);
        List<Map<String, Object>> sources = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            // the host hands each row as a JSON object
            sources.add(new JSONObject(new LinkedHashMap<>(rows.getJSONObject(i))));
        }
        for (Object plugin : formPlugins) {
            if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) plugin).setView(view);
                ((kd.bos.form.plugin.AbstractFormPlugin) plugin).initImportData(
                    new kd.bos.entity.datamodel.events.InitImportDataEventArgs(sources));
            }
        }
        for (int i = 0; i < sources.size(); i++) {
            Map<String, Object> source = sources.get(i);
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(view.getModel(), source);
            for (Object plugin : formPlugins) {
                fire(plugin, e);
            }
            if (e.isCancel()) {
                Trace.record("import row " + (i + 1) + " cancelled: " + String.join(" ", e.getCancelMessages()));
                continue;
            }
            Trace.record("import row " + (i + 1) + ": " + Host.show(source));
            DynamicObject row = Store.toObject(Store.type(form), toJson(source));
            // the row is written into the form's model, then the plug-ins hear afterImportData
            view.setModel(new kd.bos.mvc.bill.BillModel(row, kd.bos.mvc.form.FormView.metadata(form).getJSONObject("properties")));
            for (Object plugin : formPlugins) {
                if (plugin instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                    ((kd.bos.form.plugin.AbstractFormPlugin) plugin).afterImportData(
                        new kd.bos.entity.datamodel.events.ImportDataEventArgs(source));
                }
            }
            // then the bill goes through beforeSave and save, which plug-ins may override
            List<ImportBillData> bills = new ArrayList<>(List.of(new ImportBillData(toJson(source), i + 1)));
            reads.put(bills.get(0), row);
            kd.bos.entity.plugin.ImportLogger logger = new kd.bos.entity.plugin.ImportLogger();
            beforeSave(bills, logger);
            if (!bills.isEmpty()) {
                save(bills, logger);
            }
        }
    }

    /** Before the bills are saved; a plug-in may log bills as failed and take them out of the list. */
    protected void beforeSave(List<ImportBillData> billdatas, kd.bos.entity.plugin.ImportLogger logger) {
    }

    /**
     * Saves the bills: a bill whose key fields match stored data is left out ("new") or overwrites it ("override").
     * Answers for each bill its id, number and whether it was saved.
     */
    protected kd.bos.entity.api.ApiResult save(List<ImportBillData> rowdatas, kd.bos.entity.plugin.ImportLogger logger) {
        String type = getDefaultImportType();
        String keyFields = getDefaultKeyFields();
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            DynamicObject row = reads.remove(bill);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("number", bill.getData().get("number"));
            DynamicObject stored = keyFields == null ? null : findByKeys(ctx.getBillFormId(), row, keyFields.split(","));
            if (stored != null && "new".equals(type)) {
                Trace.record("import row " + bill.getStartIndex() + " left out: " + keyFields + " already stored");
                result.put("success", false);
                results.add(result);
                continue;
            }
            if (stored != null) {
                for (Map.Entry<String, Object> value : row.values().entrySet()) {
                    stored.set(value.getKey(), value.getValue());
                }
                row = stored;
            } else {
                row.set("id", null);
            }
            result.put("id", Store.save(row));
            result.put("success", true);
            results.add(result);
        }
        return kd.bos.entity.api.ApiResult.success(results);
    }

    /** The import page of the form: its page cache lasts for the whole import. */
    private static kd.bos.mvc.form.FormView importView(String form) {
        kd.bos.mvc.form.FormView view = new kd.bos.mvc.form.FormView();
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(form);
        parameter.setPageId("import-" + form);
        view.setFormShowParameter(parameter);
        view.setModel(new kd.bos.mvc.bill.BillModel(Store.toObject(standin.Metadata.entity(form), new JSONObject()),
            kd.bos.mvc.form.FormView.metadata(form).getJSONObject("properties")));
        return view;
    }

    private static void fire(Object plugin, BeforeImportDataEventArgs e) {
        try {
            Method method = plugin.getClass().getMethod("beforeImportData", BeforeImportDataEventArgs.class);
            method.invoke(plugin, e);
        } catch (NoSuchMethodException ex) {
            // that plug-in does not listen to imports
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex.getCause());
        }
    }

    /** A row as JSON; a reference given as a map ({"id": .., "importprop": "id"}) keeps the property it is matched by. */
    private static JSONObject toJson(Map<String, Object> source) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) v;
                Object prop = ref.get("importprop");
                JSONObject refJson = new JSONObject(true);
                if (prop != null) {
                    refJson.put(prop.toString(), ref.get(prop.toString()));
                } else {
                    for (Map.Entry<?, ?> r : ref.entrySet()) {
                        refJson.put(r.getKey().toString(), r.getValue());
                    }
                }
                v = refJson;
            }
            json.put(e.getKey(), v);
        }
        return json;
    }

    private static DynamicObject findByKeys(String form, DynamicObject row, String[] keyFields) {
        for (DynamicObject stored : Store.rows(form)) {
            boolean same = true;
            for (String key : keyFields) {
                Object a = stored.get(key.trim());
                Object b = row.get(key.trim());
                same = same && a != null && b != null && a.toString().equals(b.toString());
            }
            if (same) {
                return stored.copy();
            }
        }
        return null;
    }
}
