// Stand-in for the host platform's class: a list column that merges other columns under one heading.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class MergeListColumn extends Control implements IListColumn {
    private final List<Control> items = new ArrayList<>();
    private int visible;

    /** The merged columns. */
    public List<Control> getItems() {
        return items;
    }

    @Override
    public String getListFieldKey() {
        return getKey();
    }

    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        // a merged heading is no link
    }
}
