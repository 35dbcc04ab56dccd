// Stand-in for the host platform's class: a user's options for a list (here: whether export without a selection takes the whole list).
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
