// Stand-in for the host platform's class: the state of a grid on the page: the row that has the focus.
package kd.bos.form.control;

public class EntryState {
    private int focusRow;
    private String sortInfo;

    /** The order the user sorted the grid in ("field asc"). */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
