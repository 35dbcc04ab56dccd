// Stand-in for the host platform's class: a drop-down field; the items it is given are recorded.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import standin.Trace;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items == null ? new ArrayList<ComboItem>() : items) {
            shown.add(item.getValue() + "=" + item.getCaption() + (item.isItemVisible() ? "" : " (hidden)"));
        }
        Trace.record("comboItems " + getKey() + ": " + shown);
    }

    /** A combo item (by value; null: the field) enabled or not on a row: recorded. */
    public void setEnable(String itemValue, boolean enable, int row) {
        standin.Trace.record("enable " + enable + " row " + row + ": " + getKey() + (itemValue == null ? "" : " " + itemValue));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
