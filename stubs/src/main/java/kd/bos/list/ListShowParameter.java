// Stand-in for the host platform's class: how to show a list: its bill form, whether it is a lookup (F7), its filters and user options.
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private String billTypeId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListUserOption listUserOption;

    private int f7Style;

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** A list's settings are its bill form's. */
    @Override
    public FormConfig getFormConfig() {
        return billFormId == null ? super.getFormConfig() : new FormConfig(billFormId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    private kd.bos.tree.TreeFilterParameter treeFilterParameter = new kd.bos.tree.TreeFilterParameter();

    /** The filters of the list's tree (a tree list's nodes). */
    public kd.bos.tree.TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(kd.bos.tree.TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    private boolean multiSelect;
    private Object[] selectedRows;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The one row selected when the list opens. */
    public void setSelectedRow(Object selectedRow) {
        this.selectedRows = new Object[] {selectedRow};
    }

    private boolean isolationOrg = true;

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /**
     * In this stub, the filter-panel flags, the F7 style, the org isolation flag and the
     * link-query ids are only stored and never read, so they change nothing; the platform uses
     * them when it shows the list.
     */
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** The list shows only the rows linked by these ids. */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }
}
