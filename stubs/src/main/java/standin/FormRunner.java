// Stand-in for the host platform: joins a form plug-in to a view and model as the host does, then fires the scenario's events.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class FormRunner implements Host.Runner {

    @Override
    public boolean accepts(Object plugin) {
        return plugin instanceof AbstractFormPlugin;
    }

    /**
     * Builds the view, joins the plug-in (setView, initialize, registerListener), then fires each event in order.
     * A control's events (click, itemClick ...) reach the listeners registered on that control; a click is
     * preceded by its before-event, and is not fired when that is cancelled. Events "initialize" and
     * "registerListener" in the scenario are skipped: the join has fired them already.
     */
    @Override
    public void run(Object plugin, JSONObject scenario) throws Exception {
        FormView view = makeView(scenario);
        view.getPlugins().add(plugin);
        if (view.getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) view.getModel()).getListeners().add(plugin);
        }
        ((AbstractFormPlugin) plugin).setView(view);
        fire(view, plugin, "initialize", new Object[0]);
        fire(view, plugin, "registerListener", new Object[] {new EventObject(view)});
        JSONArray events = scenario.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONArray event = events.getJSONArray(i);
            String name = event.getString(0);
            if ("initialize".equals(name) || "registerListener".equals(name)) {
                continue;
            }
            JSONArray args = new JSONArray(event.subList(1, event.size()));
            Object[] values = eventArgs(plugin, name, args);
            if (values == null) {
                Object result = Host.call(plugin, name, args);
                if (result != null) {
                    Trace.record("return " + name + ": " + Host.show(result));
                }
            } else {
                fire(view, plugin, name, values);
            }
        }
    }

    /**
     * The view of the scenario's form: show parameter (form, params, status, pageId, appId, closeCallBack: the opener's
     * action id), model, pageCache, views (other open pages by page id: {form, model, appId?}), parent (the opener: {form, model}).
     */
    protected FormView makeView(JSONObject scenario) {
        FormView view = new FormView();
        String form = scenario.getString("form");
        // "bill": true opens the form as a bill, with a bill show parameter
        FormShowParameter parameter = scenario.getBooleanValue("bill") ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        parameter.setFormId(form);
        parameter.setPageId(scenario.getString("pageId") == null ? "page-" + form : scenario.getString("pageId"));
        parameter.setAppId(scenario.getString("appId"));
        if (scenario.getString("status") != null) {
            parameter.setStatus(OperationStatus.valueOf(scenario.getString("status")));
        }
        if (scenario.getString("closeCallBack") != null) {
            parameter.setCloseCallBack(new CloseCallBack("parent", scenario.getString("closeCallBack")));
        }
        JSONObject params = scenario.getJSONObject("params");
        for (String key : params == null ? new ArrayList<String>() : params.keySet()) {
            Object value = params.get(key);
            // the host hands whole numbers back as Long
            parameter.setCustomParam(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        view.setFormShowParameter(parameter);
        view.setModel(makeModel(form, scenario.getJSONObject("model")));
        JSONObject cache = scenario.getJSONObject("pageCache");
        for (String key : cache == null ? new ArrayList<String>() : cache.keySet()) {
            view.getPageCache().put(key, cache.getString(key));
        }
        JSONObject views = scenario.getJSONObject("views");
        for (String pageId : views == null ? new ArrayList<String>() : views.keySet()) {
            FormView other = new FormView();
            FormShowParameter p = new FormShowParameter();
            p.setFormId(views.getJSONObject(pageId).getString("form"));
            p.setPageId(pageId);
            p.setAppId(views.getJSONObject(pageId).getString("appId"));
            other.setFormShowParameter(p);
            other.setModel(makeModel(p.getFormId(), views.getJSONObject(pageId).getJSONObject("model")));
            view.addView(pageId, other);
        }
        JSONObject parent = scenario.getJSONObject("parent");
        if (parent != null) {
            FormView opener = new FormView();
            FormShowParameter p = new FormShowParameter();
            p.setFormId(parent.getString("form"));
            p.setPageId("page-" + parent.getString("form"));
            opener.setFormShowParameter(p);
            opener.setModel(makeModel(p.getFormId(), parent.getJSONObject("model")));
            view.setParentView(opener);
        }
        return view;
    }

    /** A model on the form's data (of the type its metadata gives); the model converts values to their fields' types. */
    protected FormDataModel makeModel(String form, JSONObject values) {
        JSONObject properties = FormView.metadata(form).getJSONObject("properties");
        DynamicObject data = Store.toObject(Metadata.entity(form), values == null ? new JSONObject() : values);
        return new FormDataModel(data, properties);
    }

    /**
     * The argument objects of an event, from its scenario arguments; null for an event this runner does not know.
     * click/beforeClick [key] (a work calendar: [key, day picked...]); itemClick/beforeItemClick [itemKey, toolbarKey?]; propertyChanged [field, value, row?]
     * (the value is set first, as the user typed it); closedCallBack [actionId, returnData?] (rows picked in a list:
     * [{primaryKeyValue, entryPrimaryKeyValue}]); confirmCallBack [callBackId, "Yes"|"No"|"OK"|"Cancel", customValue?]; afterDoOperation [operateKey, success?];
     * beforeDoOperation [operateKey]; beforeF7Select [field, row?] (heard by the field's listeners);
     * treeNodeClick [nodeId, treeKey?]; treeNodeDragged [nodeId, fromParentId, toParentId, treeKey?];
     * search [text, searchKey?]; treeToolbarClick [buttonKey] (to the plug-in);
     * reports: filterContainerInit [{field: [combo item values]}], filterContainerSearchClick [{field: value}],
     * beforeQuery [{field: value or [value, compareType]}] (becomes the report's query), hyperLinkClick [field, {row}?, gridKey?];
     * customEvent [controlKey, eventName, eventArgs] (to the plug-in); beforeDeleteRow [entry, row...] (to the plug-in);
     * selectRows [entry, row...] (the user selects grid rows; row-click listeners hear the last); afterAddRow [entry, row...]; afterDeleteRow [entry, row...]; update [rateKey, score]
     * (the user gives a rating control a score); form events without arguments get an EventObject.
     */
    protected Object[] eventArgs(Object plugin, String event, JSONArray args) {
        FormView view = (FormView) ((AbstractFormPlugin) plugin).getView();
        switch (event) {
            case "afterCreateNewData":
            case "afterLoadData":
            case "afterCopyData":
            case "beforeBindData":
            case "afterBindData":
                return new Object[] {new EventObject(view)};
            case "preOpenForm":
                return new Object[] {new PreOpenFormEventArgs(view.getFormShowParameter())};
            case "beforeClosed":
                return new Object[] {new BeforeClosedEvent(view)};
            case "click":
                if (view.getControl(args.getString(0)) instanceof kd.bos.form.chart.Chart) {
                    // a chart: the name of the item clicked, none off the items
                    return new Object[] {new kd.bos.form.control.events.ChartClickEvent(view.getControl(args.getString(0)),
                        args.size() > 1 ? args.getString(1) : null)};
                }
                if (view.getControl(args.getString(0)) instanceof kd.bos.form.control.WorkCalendar) {
                    // a work calendar: the days the user picked on it
                    List<String> days = new ArrayList<>();
                    for (int i = 1; i < args.size(); i++) {
                        days.add(args.getString(i));
                    }
                    ((kd.bos.form.control.WorkCalendar) view.getControl(args.getString(0))).setDateList(days);
                }
                return new Object[] {new EventObject(view.getControl(args.getString(0)))};
            case "beforeClick":
                return new Object[] {new BeforeClickEvent(view.getControl(args.getString(0)))};
            case "itemClick":
                return new Object[] {new ItemClickEvent(toolbar(view, args), args.getString(0), args.getString(0))};
            case "beforeItemClick":
                return new Object[] {new BeforeItemClickEvent(toolbar(view, args), args.getString(0), args.getString(0))};
            case "propertyChanged":
                return new Object[] {propertyChanged(view, args)};
            case "beforeDoOperation":
                return new Object[] {new BeforeDoOperationEventArgs(operate(view, args.getString(0)))};
            case "beforeF7Select":
                return new Object[] {beforeF7Select(view, args)};
            case "afterDoOperation":
                OperationResult result = new OperationResult();
                result.setSuccess(args.size() < 2 || args.getBooleanValue(1));
                return new Object[] {new AfterDoOperationEventArgs(operate(view, args.getString(0)), args.getString(0), result)};
            case "treeNodeClick":
                return new Object[] {new TreeNodeEvent(listening(view, TreeNodeClickListener.class, args, 1), null,
                    args.getString(0))};
            case "treeNodeDragged":
                return new Object[] {new TreeNodeDragEvent(listening(view, TreeNodeDragListener.class, args, 3),
                    args.getString(0), args.getString(1), args.getString(2))};
            case "search":
                return new Object[] {new SearchEnterEvent(listening(view, SearchEnterListener.class, args, 1),
                    args.getString(0))};
            case "customEvent":
                return new Object[] {new kd.bos.form.events.CustomEventArgs(view.getControl(args.getString(0)),
                    args.getString(0), args.getString(1), args.getString(2))};
            case "filterContainerInit":
                // a report's filter panel: its common fields with their combo items (value = caption)
                List<kd.bos.filter.FilterColumn> columns = new ArrayList<>();
                JSONObject fields = args.isEmpty() ? new JSONObject() : args.getJSONObject(0);
                for (String field : fields.keySet()) {
                    kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn(field, new ArrayList<>());
                    List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
                    for (Object value : fields.getJSONArray(field)) {
                        items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(String.valueOf(value)),
                            String.valueOf(value)));
                    }
                    column.setComboItems(items);
                    columns.add(column);
                }
                return new Object[] {new kd.bos.form.events.FilterContainerInitArgs(
                    new kd.bos.form.control.events.FilterContainerInitEvent(view, columns))};
            case "filterContainerSearchClick":
                Map<String, List<Object>> chosen = new java.util.LinkedHashMap<>();
                chosen.put("FieldName", new ArrayList<>());
                chosen.put("Value", new ArrayList<>());
                JSONObject picked = args.isEmpty() ? new JSONObject() : args.getJSONObject(0);
                for (String field : picked.keySet()) {
                    chosen.get("FieldName").add(field);
                    chosen.get("Value").add(picked.get(field));
                }
                return new Object[] {new kd.bos.form.events.FilterContainerSearchClickArgs(
                    new kd.bos.filter.events.SearchClickEvent(view, chosen))};
            case "beforeQuery":
                // a report's query: its filter values {field: value} (or {field: [value, compareType]})
                kd.bos.entity.report.ReportQueryParam query = new kd.bos.entity.report.ReportQueryParam();
                JSONObject values = args.isEmpty() ? new JSONObject() : args.getJSONObject(0);
                for (String field : values.keySet()) {
                    Object value = values.get(field);
                    boolean withCompare = value instanceof JSONArray && ((JSONArray) value).size() == 2
                        && ((JSONArray) value).get(1) instanceof String;
                    query.getFilter().addFilterItem(field, withCompare ? ((JSONArray) value).get(0) : value);
                    if (withCompare) {
                        query.getFilter().getFilterItem(field).setCompareType(((JSONArray) value).getString(1));
                    }
                }
                if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                    ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).setQueryParam(query);
                }
                return new Object[] {query};
            case "hyperLinkClick":
                return new Object[] {new kd.bos.form.events.HyperLinkClickEvent(view.getControl(args.size() > 2 ? args.getString(2)
                    : "reportlistap"), args.getString(0), 0, args.size() > 1 && args.getJSONObject(1) != null
                        ? Store.toObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("row"), args.getJSONObject(1)) : null)};
            case "beforeDeleteRow":
                int[] toDelete = new int[args.size() - 1];
                for (int i = 0; i < toDelete.length; i++) {
                    toDelete[i] = args.getIntValue(i + 1);
                }
                return new Object[] {new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(args.getString(0), toDelete)};
            case "treeToolbarClick":
                return new Object[] {new EventObject(view.getControl(args.getString(0)))};
            case "update":
                return new Object[] {new kd.bos.form.control.events.RateEvent(view.getControl(args.getString(0)),
                    args.getInteger(1))};
            case "selectRows":
                return new Object[] {selectRows(view, args)};
            case "afterAddRow":
                return new Object[] {afterAddRow(view, args)};
            case "afterDeleteRow":
                kd.bos.entity.property.EntryProp deletedFrom = new kd.bos.entity.property.EntryProp();
                deletedFrom.setName(args.getString(0));
                int[] deletedRows = new int[args.size() - 1];
                for (int i = 0; i < deletedRows.length; i++) {
                    deletedRows[i] = args.getIntValue(i + 1);
                }
                return new Object[] {new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(deletedFrom, deletedRows)};
            case "closedCallBack":
                return new Object[] {new ClosedCallBackEvent(view, args.getString(0),
                    returnData(args.size() > 1 ? args.get(1) : null))};
            case "confirmCallBack":
                MessageBoxClosedEvent closed = new MessageBoxClosedEvent(view, args.getString(0),
                    MessageBoxResult.valueOf(args.size() > 1 ? args.getString(1) : "Yes"));
                closed.setCustomVaule(args.size() > 2 ? args.getString(2) : null);
                return new Object[] {closed};
            default:
                return null;
        }
    }

    /** The operation of that key, of the host's class for its type (save, submit, unaudit, exportexcel) where the stand-in has one. */
    private static FormOperate operate(FormView view, String key) {
        FormOperate operate = "save".equals(key) ? new kd.bos.entity.operate.Save()
            : "submit".equals(key) ? new kd.bos.entity.operate.Submit()
            : "unaudit".equals(key) ? new kd.bos.entity.operate.UnAudit()
            : "exportexcel".equals(key) ? new kd.bos.form.operate.ExportExcel()
            : key.startsWith("deleteentry") ? new kd.bos.form.operate.formop.DeleteEntry()
            : key.startsWith("newentry") ? new kd.bos.form.operate.formop.NewEntry()
            : "donothing".equals(EntityMetadataCache.getDataEntityOperate(view.getEntityId(), key).get("type"))
            ? new kd.bos.entity.operate.Donothing() : new FormOperate();
        operate.setView(view);
        operate.setEntityId(view.getEntityId());
        operate.setOperateKey(key);
        return operate;
    }

    /** What a closed form returned; rows picked in a list as the host gives them (a ListSelectedRowCollection). */
    private static Object returnData(Object data) {
        if (data instanceof JSONArray && !((JSONArray) data).isEmpty() && ((JSONArray) data).get(0) instanceof JSONObject
            && ((JSONArray) data).getJSONObject(0).containsKey("primaryKeyValue")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (int i = 0; i < ((JSONArray) data).size(); i++) {
                JSONObject row = ((JSONArray) data).getJSONObject(i);
                ListSelectedRow selected = new ListSelectedRow(Store.toValue(null, "", row.get("primaryKeyValue")));
                selected.setEntryPrimaryKeyValue(Store.toValue(null, "", row.get("entryPrimaryKeyValue")));
                rows.add(selected);
            }
            return rows;
        }
        return data;
    }

    /** The user opens a base-data field's pick list [field, row?]: a list of the field's baseEntityId (metadata). */
    private static BeforeF7SelectEvent beforeF7Select(FormView view, JSONArray args) {
        String name = args.getString(0);
        JSONObject spec = view.getModel() instanceof AbstractFormDataModel
            ? ((AbstractFormDataModel) view.getModel()).propertySpec(name) : null;
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(spec == null ? null : spec.getString("baseEntityId"));
        list.setLookUp(true);
        return new BeforeF7SelectEvent(view.getControl(name), view.getModel().getProperty(name),
            args.size() > 1 ? args.getIntValue(1) : -1, list);
    }

    /** Rows were added to an entry [entry, row...]: its rows of those indexes (the scenario's model holds them). */
    private static kd.bos.entity.datamodel.events.AfterAddRowEventArgs afterAddRow(FormView view, JSONArray args) {
        kd.bos.entity.property.EntryProp entry = new kd.bos.entity.property.EntryProp();
        entry.setName(args.getString(0));
        kd.bos.entity.datamodel.RowDataEntity[] rows = new kd.bos.entity.datamodel.RowDataEntity[args.size() - 1];
        for (int i = 0; i < rows.length; i++) {
            int row = args.getIntValue(i + 1);
            rows[i] = new kd.bos.entity.datamodel.RowDataEntity(row, view.getModel().getEntryRowEntity(args.getString(0), row));
        }
        return new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entry, rows);
    }

    /** The user selects rows of an entry's grid [entry, row...]: the last becomes the current row and is clicked. */
    private static EventObject selectRows(FormView view, JSONArray args) {
        kd.bos.form.control.Control control = view.getControl(args.getString(0));
        if (control instanceof kd.bos.list.BillList) {
            // a list grid of the form: each row [pk, entry pk?]
            kd.bos.list.BillList list = (kd.bos.list.BillList) control;
            list.getSelectedRows().clear();
            for (int i = 1; i < args.size(); i++) {
                JSONArray pks = args.getJSONArray(i);
                kd.bos.entity.datamodel.ListSelectedRow selected = new kd.bos.entity.datamodel.ListSelectedRow(
                    Store.toValue(null, "", pks.get(0)));
                if (pks.size() > 1) {
                    selected.setEntryPrimaryKeyValue(Store.toValue(null, "", pks.get(1)));
                }
                list.getSelectedRows().add(selected);
            }
            return new EventObject(list);
        }
        AbstractGrid grid = (AbstractGrid) control;
        int[] rows = new int[args.size() - 1];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = args.getIntValue(i + 1);
        }
        grid.setSelectRows(rows);
        int row = rows.length == 0 ? -1 : rows[rows.length - 1];
        view.getModel().setEntryCurrentRowIndex(args.getString(0), row);
        return new RowClickEvent(grid, row, null);
    }

    private static PropertyChangedArgs propertyChanged(FormView view, JSONArray args) {
        String name = args.getString(0);
        int row = args.size() > 2 ? args.getIntValue(2) : -1;
        Object value = args.size() > 1 ? Store.toValue(view.getModel().getDataEntity(), name, args.get(1)) : null;
        ChangeData change = ((AbstractFormDataModel) view.getModel()).putValue(name, value, row);
        return new PropertyChangedArgs(view.getModel().getProperty(name), new ChangeData[] {change});
    }

    /** The control named by the argument at that index, else the first control with a listener of that type. */
    private static Control listening(FormView view, Class<?> listenerType, JSONArray args, int index) {
        if (args.size() > index) {
            return view.getControl(args.getString(index));
        }
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            for (Object listener : c.getValue().getListeners()) {
                if (listenerType.isInstance(listener)) {
                    return c.getValue();
                }
            }
        }
        throw new IllegalStateException("no control has a " + listenerType.getSimpleName());
    }

    /** The toolbar named as the second argument, else the first control that has an item-click listener. */
    private static Control toolbar(FormView view, JSONArray args) {
        if (args.size() > 1) {
            return view.getControl(args.getString(1));
        }
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            for (Object listener : c.getValue().getListeners()) {
                if (listener instanceof ItemClickListener) {
                    return c.getValue();
                }
            }
        }
        return view.getControl("tbmain");
    }

    /** Hands the event to its listeners: a control's registered listeners, else the view's plug-ins. */
    protected void fire(FormView view, Object plugin, String event, Object[] args) throws Exception {
        Object source = args.length == 1 && args[0] instanceof EventObject ? ((EventObject) args[0]).getSource() : null;
        if (source instanceof Control && !"propertyChanged".equals(event) && !"treeToolbarClick".equals(event)
            && !"customEvent".equals(event)) {
            String key = ((Control) source).getKey();
            List<Object> listeners = new ArrayList<>(view.listenersOf(key));
            if (listeners.isEmpty() && "selectRows".equals(event)) {
                return;
            }
            if (listeners.isEmpty()) {
                Trace.record("nobody listens: " + event + " " + key);
                return;
            }
            if ("click".equals(event) || "itemClick".equals(event)) {
                String before = "click".equals(event) ? "beforeClick" : "beforeItemClick";
                Object b = "click".equals(event) ? new BeforeClickEvent(source)
                    : new BeforeItemClickEvent(source, ((ItemClickEvent) args[0]).getItemKey(),
                        ((ItemClickEvent) args[0]).getOperationKey());
                for (Object l : listeners) {
                    invoke(l, before, new Object[] {b});
                }
                boolean cancel = b instanceof BeforeClickEvent ? ((BeforeClickEvent) b).isCancel()
                    : ((BeforeItemClickEvent) b).isCancel();
                if (cancel) {
                    Trace.record("cancelled: " + event + " " + key);
                    return;
                }
            }
            for (Object l : listeners) {
                invoke(l, "selectRows".equals(event) ? "entryRowClick" : event, args);
            }
            if (args[0] instanceof BeforeClickEvent && ((BeforeClickEvent) args[0]).isCancel()
                || args[0] instanceof BeforeItemClickEvent && ((BeforeItemClickEvent) args[0]).isCancel()) {
                Trace.record("cancelled: " + event + " " + key);
            }
            if (args[0] instanceof BeforeF7SelectEvent) {
                BeforeF7SelectEvent f7 = (BeforeF7SelectEvent) args[0];
                ListShowParameter list = (ListShowParameter) f7.getFormShowParameter();
                Trace.record(f7.isCancel() ? "cancelled: beforeF7Select " + key
                    : "f7 " + key + " " + list.getBillFormId() + " " + Host.show(list.getCustomParams()) + " filters "
                        + list.getListFilterParameter()
                        + (list.getCloseCallBack() == null ? "" : " callback " + list.getCloseCallBack().getActionId()));
            }
            return;
        }
        for (Object p : new ArrayList<>(view.getPlugins())) {
            invoke(p, event, args);
        }
        if (args.length == 1 && args[0] instanceof BeforeDoOperationEventArgs
            && ((BeforeDoOperationEventArgs) args[0]).isCancel()) {
            Trace.record("cancelled: operation " + ((FormOperate) ((BeforeDoOperationEventArgs) args[0]).getSource())
                .getOperateKey());
        }
        if (args.length == 1 && args[0] instanceof PreOpenFormEventArgs && ((PreOpenFormEventArgs) args[0]).isCancel()) {
            Trace.record("cancelled: open " + ((PreOpenFormEventArgs) args[0]).getCancelMessage());
        }
        // rows the plug-ins let go are then deleted from the model, as the host does
        if (args.length == 1 && args[0] instanceof kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs) {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs delete = (kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs) args[0];
            if (delete.isCancel()) {
                Trace.record("cancelled: delete rows " + delete.getEntryKey());
            } else {
                view.getModel().deleteEntryRows(delete.getEntryKey(), delete.getRowIndexs());
            }
        }
        if (args.length == 1 && args[0] instanceof BeforeClosedEvent && ((BeforeClosedEvent) args[0]).isCancel()) {
            Trace.record("cancelled: close");
        }
    }

    /** Calls the target's public method of that name whose parameters take the arguments; none such: nothing. */
    protected static void invoke(Object target, String name, Object[] args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                // a listener given as a lambda is an instance of a class the runner may not reach otherwise
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            }
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
