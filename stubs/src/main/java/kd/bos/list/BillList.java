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
    private final FilterParameter filterParameter = new FilterParameter();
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

    public void refresh() {
        Trace.record("list refresh " + getKey());
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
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
