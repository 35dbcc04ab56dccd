// Stand-in for the host platform: opens a list (or a tree list) for a list plug-in or a list operation and fires the scenario's events.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SearchClickEvent;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Scenario keys of a list, beside those of a form: "form" is the list's bill form; "selected" the ids of the selected
 * rows (read from the store; their main org is the field the form's metadata names as "mainOrg"); "filters" the
 * filter panel's common fields and their values ({"sscid.id": ["2"]}); "list" the list's show parameter
 * ({"lookUp": true, "filters": [["sscid", "=", 2]], "exportListAll": true, "billTypeId": "...", "formId": "a list form"}); list operations
 * also "operation" (the key) and "operationParams".
 */
public class ListRunner extends FormRunner {
    private Object plugin;

    /** List and tree list plug-ins, and operations run on a list. */
    @Override
    public boolean accepts(Object plugin) {
        return plugin instanceof AbstractListPlugin || plugin instanceof FormOperate;
    }

    @Override
    public void run(Object plugin, JSONObject scenario) throws Exception {
        this.plugin = plugin;
        if (plugin instanceof FormOperate) {
            runOperation((FormOperate) plugin, scenario);
        } else {
            super.run(plugin, scenario);
        }
    }

    /** An operation of the list: joined to the list view, then each event is a call on it (confirmCallBack gets its event). */
    private void runOperation(FormOperate operate, JSONObject scenario) throws Exception {
        ListView view = makeView(scenario);
        operate.setView(view);
        operate.setEntityId(view.getBillFormId());
        operate.setOperateKey(scenario.getString("operation"));
        JSONObject params = scenario.getJSONObject("operationParams");
        if (params != null) {
            operate.setParameter(new LinkedHashMap<>(params));
        }
        JSONArray events = scenario.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONArray event = events.getJSONArray(i);
            String name = event.getString(0);
            JSONArray args = new JSONArray(event.subList(1, event.size()));
            if ("confirmCallBack".equals(name)) {
                invoke(operate, name, new Object[] {new MessageBoxClosedEvent(view, args.getString(0),
                    MessageBoxResult.valueOf(args.size() > 1 ? args.getString(1) : "Yes"))});
            } else {
                Object result = Host.call(operate, name, args);
                if (result != null) {
                    Trace.record("return " + name + ": " + Host.show(result));
                }
            }
        }
    }

    @Override
    protected ListView makeView(JSONObject scenario) {
        FormView form = super.makeView(scenario);
        ListView view = new ListView();
        String billFormId = scenario.getString("form");
        JSONObject list = scenario.getJSONObject("list") == null ? new JSONObject() : scenario.getJSONObject("list");
        ListShowParameter parameter = new ListShowParameter();
        // the list form: "bos_list", or the list form the scenario names ("list": {"formId": ...})
        parameter.setFormId(list.getString("formId") == null ? "bos_list" : list.getString("formId"));
        parameter.setBillFormId(billFormId);
        parameter.setPageId(form.getFormShowParameter().getPageId());
        parameter.setAppId(form.getFormShowParameter().getAppId());
        parameter.setCustomParams(form.getFormShowParameter().getCustomParams());
        parameter.setLookUp(list.getBooleanValue("lookUp"));
        parameter.setBillTypeId(list.getString("billTypeId"));
        JSONArray listFilters = list.getJSONArray("filters");
        for (int i = 0; listFilters != null && i < listFilters.size(); i++) {
            JSONArray f = listFilters.getJSONArray(i);
            parameter.getListFilterParameter().getQFilters().add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
        }
        if (list.containsKey("exportListAll")) {
            ListUserOption option = new ListUserOption();
            option.setDefaultExportListAll(list.getBooleanValue("exportListAll"));
            parameter.setListUserOption(option);
        }
        view.setFormShowParameter(parameter);
        view.setModel(form.getModel());
        view.setPageCache(form.getPageCache());
        String mainOrg = FormView.metadata(billFormId).getString("mainOrg");
        JSONArray selected = scenario.getJSONArray("selected");
        for (int i = 0; selected != null && i < selected.size(); i++) {
            Object id = Store.toValue(new DynamicObject(), "id", selected.get(i));
            DynamicObject row = Store.byId(billFormId, id);
            ListSelectedRow selectedRow = new ListSelectedRow(id);
            selectedRow.setRowKey(i);
            Long orgId = null;
            if (row != null) {
                selectedRow.setBillNo(row.getString("billno"));
                orgId = mainOrg == null || row.get(mainOrg) == null ? null : row.getLong(mainOrg);
            }
            view.select(selectedRow, orgId);
        }
        JSONObject filters = scenario.getJSONObject("filters");
        for (String field : filters == null ? new ArrayList<String>() : filters.keySet()) {
            view.getControlFilters().setFilter(field, new ArrayList<>(filters.getJSONArray(field)));
        }
        if (plugin instanceof AbstractFormPlugin) {
            view.getControl("toolbarap").addItemClickListener((AbstractFormPlugin) plugin);
        }
        return view;
    }

    /**
     * The list events: setFilter []; filterContainerSetFlat []; filterContainerInit [{field: [defaults]}?] (default:
     * the scenario's "filters"); filterContainerSearchClick [{field: value, ...}]; billListHyperLinkClick [field, row?]
     * (the row of "selected" clicked, 0 if not given); refreshNode [nodeId]; beforeDoOperation [key];
     * afterDoOperation [key, success?]; filterContainerBeforeF7Select [field] (then the filters and params set);
     * filterColumnSetFilter [field, {otherField: [values]}?] (then the filters set on the field's pick list);
     * beforeCreateListDataProvider [] (then the rows of the plug-in's provider); packageData [column] (then the value shown).
     * Others as on a form.
     */
    @Override
    protected Object[] eventArgs(Object plugin, String event, JSONArray args) {
        ListView view = (ListView) ((AbstractFormPlugin) plugin).getView();
        switch (event) {
            case "setFilter":
                return new Object[] {new SetFilterEvent(view, new ArrayList<>())};
            case "filterContainerSetFlat":
                return new Object[] {new SetFilterContainerFlatEvent(view)};
            case "filterContainerInit":
                JSONObject defaults = args.isEmpty() ? Host.scenario().getJSONObject("filters") : args.getJSONObject(0);
                List<FilterColumn> columns = new ArrayList<>();
                for (String field : defaults == null ? new ArrayList<String>() : defaults.keySet()) {
                    columns.add(new CommonFilterColumn(field, new ArrayList<>(defaults.getJSONArray(field))));
                }
                return new Object[] {new FilterContainerInitArgs(new FilterContainerInitEvent(view, columns))};
            case "filterContainerSearchClick":
                Map<String, List<Object>> common = new LinkedHashMap<>();
                common.put("FieldName", new ArrayList<>());
                common.put("Value", new ArrayList<>());
                JSONObject chosen = args.isEmpty() ? new JSONObject() : args.getJSONObject(0);
                for (String field : chosen.keySet()) {
                    common.get("FieldName").add(field);
                    common.get("Value").add(chosen.get(field));
                }
                return new Object[] {new FilterContainerSearchClickArgs(new SearchClickEvent(view, common))};
            case "billListHyperLinkClick":
                int row = args.size() > 1 ? args.getIntValue(1) : 0;
                view.setCurrentSelectedRowInfo(row < view.getSelectedRows().size() ? view.getSelectedRows().get(row) : null);
                return new Object[] {new HyperLinkClickArgs(new HyperLinkClickEvent(view.getControl("billlistap"),
                    args.getString(0), row))};
            case "beforeCreateListDataProvider":
                return new Object[] {new kd.bos.form.events.BeforeCreateListDataProviderArgs(view)};
            case "packageData":
                return new Object[] {new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(args.getString(0)), null, null)};
            case "filterColumnSetFilter":
                Map<String, List<Object>> others = new LinkedHashMap<>();
                JSONObject given = args.size() > 1 ? args.getJSONObject(1) : new JSONObject();
                for (String field : given.keySet()) {
                    others.put(field, new ArrayList<>(given.getJSONArray(field)));
                }
                return new Object[] {new kd.bos.form.events.FilterColumnSetFilterEvent(view, args.getString(0), others)};
            case "filterContainerBeforeF7Select":
                return new Object[] {new kd.bos.form.field.events.BeforeFilterF7SelectEvent(view, args.getString(0))};
            case "refreshNode":
                return new Object[] {new RefreshNodeEvent(view.getTreeListView(), args.isEmpty() ? null : args.getString(0))};
            case "beforeDoOperation":
                return new Object[] {new BeforeDoOperationEventArgs(operate(view, args.getString(0)))};
            case "afterDoOperation":
                OperationResult result = new OperationResult();
                result.setSuccess(args.size() < 2 || args.getBooleanValue(1));
                return new Object[] {new AfterDoOperationEventArgs(operate(view, args.getString(0)), args.getString(0), result)};
            default:
                return super.eventArgs(plugin, event, args);
        }
    }

    private static FormOperate operate(ListView view, String key) {
        FormOperate operate = key.startsWith("deleteentry") ? new kd.bos.form.operate.formop.DeleteEntry() : new FormOperate();
        operate.setView(view);
        operate.setEntityId(view.getBillFormId());
        operate.setOperateKey(key);
        return operate;
    }

    /** After setFilter: the filters the plug-ins added and the stored rows they let through; after a hyperlink: the bill opened unless cancelled. */
    @Override
    protected void fire(FormView view, Object plugin, String event, Object[] args) throws Exception {
        super.fire(view, plugin, event, args);
        ListView list = (ListView) view;
        if (args.length == 1 && args[0] instanceof kd.bos.form.events.FilterColumnSetFilterEvent) {
            SetFilterEvent e = (SetFilterEvent) args[0];
            Trace.record("filter column " + e.getFieldName() + " filters " + e.getCustomQFilters());
        } else if (args.length == 1 && args[0] instanceof SetFilterEvent) {
            SetFilterEvent e = (SetFilterEvent) args[0];
            List<QFilter> all = new ArrayList<>(e.getQFilters());
            all.addAll(e.getCustomQFilters());
            List<Object> ids = new ArrayList<>();
            List<DynamicObject> rows = new ArrayList<>(Store.find(list.getBillFormId(), all.toArray(new QFilter[0])));
            kd.bos.servicehelper.QueryServiceHelper.sort(rows, e.getOrderBy());
            for (DynamicObject row : rows) {
                ids.add(row.getPkValue());
            }
            Trace.record("list filter " + all + (e.getOrderBy() == null ? "" : " order by " + e.getOrderBy()) + ": rows " + ids);
        }
        if (args.length == 1 && args[0] instanceof kd.bos.form.events.BeforeCreateListDataProviderArgs) {
            kd.bos.mvc.list.ListDataProvider provider = ((kd.bos.form.events.BeforeCreateListDataProviderArgs) args[0])
                .getListDataProvider();
            if (provider != null) {
                provider.setContext(list.getBillFormId(), new ArrayList<>());
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : provider.getData(0, -1)) {
                    rows.add(row.values());
                }
                Trace.record("list data " + Host.show(rows));
            }
        }
        if (args.length == 1 && args[0] instanceof kd.bos.entity.datamodel.events.PackageDataEvent) {
            kd.bos.entity.datamodel.events.PackageDataEvent p = (kd.bos.entity.datamodel.events.PackageDataEvent) args[0];
            Trace.record("column " + ((kd.bos.entity.list.column.ColumnDesc) p.getSource()).getKey() + " shows " + p.getFormatValue());
        }
        if (args.length == 1 && args[0] instanceof kd.bos.form.field.events.BeforeFilterF7SelectEvent) {
            kd.bos.form.field.events.BeforeFilterF7SelectEvent f7 = (kd.bos.form.field.events.BeforeFilterF7SelectEvent) args[0];
            Trace.record("filter f7 " + f7.getFieldName() + " " + Host.show(f7.getCustomParams()) + " filters " + f7.getQfilters());
        }
        if (args.length == 1 && args[0] instanceof HyperLinkClickArgs && !((HyperLinkClickArgs) args[0]).isCancel()) {
            Object pk = list.getCurrentSelectedRowInfo() == null ? null : list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            Trace.record("showBill " + list.getBillFormId() + " " + pk);
        }
    }
}
