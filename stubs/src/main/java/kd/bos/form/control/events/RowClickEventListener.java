// Stand-in for the host platform's interface: hears clicks on the rows of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
