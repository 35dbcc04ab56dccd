// Stand-in for the host platform's class: a column of a list bound to a field.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private int visible;
    private boolean hyperlink;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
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
        this.hyperlink = hyperlink;
    }
}
