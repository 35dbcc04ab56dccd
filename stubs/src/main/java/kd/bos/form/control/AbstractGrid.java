// Stand-in for the host platform's class: a grid of entry rows; keeps the rows the user selected.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The rows the user selected (the stand-in's runner sets them). */
    public void setSelectRows(int[] rows) {
        this.selectRows = rows;
    }

    /** The page selects the rows; the last becomes the entry's current row (recorded). */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0 && getView() != null) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
        standin.Trace.record("selectRows " + getKey() + " " + java.util.Arrays.toString(rows));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }
}
