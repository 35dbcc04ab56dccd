// Stand-in for the host platform's interface: an open list as its plug-ins see it (selection, filter panel values, refresh).
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListModel;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    /** The main orgs of the selected rows, a row each. */
    List<Long> getSelectedMainOrgIds();

    ControlFilters getControlFilters();

    ListModel getListModel();

    void refresh();
}
