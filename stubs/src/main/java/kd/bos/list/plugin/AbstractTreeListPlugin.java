// Stand-in for the host platform's class: the base of tree list plug-ins (a list with a tree beside it).
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof ListView) {
            treeListView = ((ListView) view).getTreeListView();
        }
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    /** A tree node is about to be reloaded; plug-ins may set the tree filter. */
    public void refreshNode(RefreshNodeEvent e) {
    }
}
