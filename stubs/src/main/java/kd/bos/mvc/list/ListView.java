// Stand-in for the host platform's class: an open list: its bill form, selected rows, filter panel values, tree and grid.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Trace;

public class ListView extends AbstractListView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Long> selectedMainOrgIds = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private ListSelectedRow currentSelectedRow;
    private TreeListView treeListView;

    /** Selects a row; mainOrgId is the main org of the row's bill (may be null). */
    public void select(ListSelectedRow row, Long mainOrgId) {
        selectedRows.add(row);
        selectedMainOrgIds.add(mainOrgId);
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRow = row;
    }

    @Override
    public String getBillFormId() {
        return getFormShowParameter() instanceof ListShowParameter
            ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : getFormShowParameter().getFormId();
    }

    /** A list's entity is its bill form's. */
    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** The list grid "billlistap" is a BillList unless the metadata names another type. */
    @Override
    public <T extends Control> T getControl(String key) {
        // control keys are not case sensitive
        key = "billlistap".equalsIgnoreCase(key) ? "billlistap" : key;
        if ("billlistap".equals(key) && !getControls().containsKey(key)
            && (metadata(getEntityId()).getJSONObject("controls") == null
                || metadata(getEntityId()).getJSONObject("controls").getString(key) == null)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setView(this);
            getControls().put(key, list);
        }
        return super.getControl(key);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow != null ? currentSelectedRow : (selectedRows.isEmpty() ? null : selectedRows.get(0));
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return new ArrayList<>(selectedMainOrgIds);
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public ListModel getListModel() {
        return new ListModel(getBillFormId());
    }

    /**
     * This stub only records the call; the host's list view reloads its rows instead.
     */
    @Override
    public void refresh() {
        Trace.record("list refresh");
    }

    /** The tree beside the list (tree lists). */
    public TreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new TreeListView(this);
        }
        return treeListView;
    }
}
