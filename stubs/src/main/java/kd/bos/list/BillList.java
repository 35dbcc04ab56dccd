// Stand-in for the host platform's class: the grid of a list: its selected rows, its filters and the count of its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Trace;

public class BillList extends Control {
    private final ListSelectedRowCollection ownSelection = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private String entityId;

    /** The rows selected in the list (the list view's selection; a grid of another form keeps its own). */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : ownSelection;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (getView() instanceof IListView) {
            return ((IListView) getView()).getCurrentSelectedRowInfo();
        }
        return ownSelection.isEmpty() ? null : ownSelection.get(0);
    }

    private String orderBy;
    private final kd.bos.form.control.EntryState entryState = new kd.bos.form.control.EntryState();

    /** The order of the list's rows. */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** Which row of the grid has the focus. */
    public kd.bos.form.control.EntryState getEntryState() {
        return entryState;
    }

    /** The filters the list's rows are queried with. */
    public FilterParameter generalFilterParameter() {
        return getFilterParameter();
    }

    public void clearSelection() {
        getSelectedRows().clear();
        Trace.record("list clearSelection " + getKey());
    }

    private final List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /** Hears each value of the rows about to be shown (column, row); see refresh. */
    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        addListener(listener);
    }

    /** Hears the rows of each page before they are shown. */
    public void addBeforePackageDataListener(kd.bos.form.events.BeforePackageDataListener listener) {
        addListener(listener);
    }

    /** The filters the list's rows are queried with from now on. */
    public void setQueryFilterParameter(FilterParameter parameter) {
        filterParameter.setQFilters(new ArrayList<>(parameter.getQFilters()));
    }

    /**
     * The list reads its rows again. Where a plug-in sets the provider of the rows, they are read through it (one row
     * per row of the entry the list's fields name, "entry.field") and recorded, each value as the package-data
     * listeners format it.
     */
    public void refresh() {
        Trace.record("list refresh " + getKey());
        if (providerListeners.isEmpty()) {
            return;
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        for (kd.bos.list.events.CreateListDataProviderListener listener : providerListeners) {
            listener.createListDataProvider(args);
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider()
            : args.getListDataProvider();
        provider.setContext(getEntityId(), new ArrayList<>(filterParameter.getQFilters()));
        provider.setEntry(entry);
        List<String> shown = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : provider.getData(0, -1)) {
            List<String> cells = new ArrayList<>();
            for (java.util.Map.Entry<String, String> column : columns.entrySet()) {
                kd.bos.entity.list.column.ColumnDesc desc = "ComboColumnDesc".equals(column.getValue())
                    ? new kd.bos.entity.list.column.ComboColumnDesc(column.getKey())
                    : new kd.bos.entity.list.column.TextColumnDesc(column.getKey());
                kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(desc, row,
                    row.get(column.getKey()));
                for (java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener : packageDataListeners) {
                    listener.accept(event);
                }
                Object v = event.getFormatValue();
                cells.add(column.getKey() + "=" + (v instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v));
            }
            shown.add(String.join(" ", cells));
        }
        Trace.record("list " + getKey() + " rows " + shown);
    }

    private String entry;
    private final java.util.Map<String, String> columns = new java.util.LinkedHashMap<>();

    /** The entry whose rows the list shows a row each (list metadata). */
    public void setEntry(String entry) {
        this.entry = entry;
    }

    /** The list's columns, key to column type (TextColumnDesc, ComboColumnDesc), as list metadata gives them. */
    public java.util.Map<String, String> getColumns() {
        return columns;
    }

    public void setColumns(java.util.Map<String, String> columns) {
        this.columns.clear();
        this.columns.putAll(columns);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    private final List<Control> items = new ArrayList<>();
    private int pageRow;
    private kd.bos.form.events.BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;

    /** The columns of the grid. */
    public List<Control> getItems() {
        return items;
    }

    /** Rows a page. */
    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The bill form the grid shows (recorded). */
    public void setBillFormId(String billFormId) {
        this.entityId = billFormId;
        Trace.record("list setBillFormId " + getKey() + " " + billFormId);
    }

    /** The columns the grid is built with. */
    public void setBeforeCreateListColumnsArgs(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
        this.beforeCreateListColumnsArgs = args;
    }

    public void addListRowSortListeners(java.util.function.Consumer<kd.bos.list.events.ListRowSortEvent> listener) {
        addListener(listener);
    }

    /** The entity the list shows, as list metadata gives it (else the list view's bill form). */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The list's bill form. */
    public String getEntityId() {
        if (entityId != null) {
            return entityId;
        }
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : null;
    }

    /** How many stored rows of the list's bill form its filters let through. */
    public int queryBillDataCount() {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        return Store.find(getEntityId(), filters.toArray(new QFilter[0])).size();
    }
}
