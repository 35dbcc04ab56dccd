// Stand-in for the host platform's class: the tree of a tree list; refreshing a node lets the plug-ins set the tree filter first.
package kd.bos.mvc.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import standin.Trace;

public class TreeListView implements ITreeListView {
    private final FormView view;
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListView(FormView view) {
        this.view = view;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** As the host: the tree plug-ins hear refreshNode, then the node's children are queried with the tree filter. */
    @Override
    public void refreshTreeNode(String nodeId, boolean expand) {
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        for (Object plugin : new ArrayList<>(view.getPlugins())) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(event);
            }
        }
        treeModel.refreshNode(nodeId);
        Trace.record("refreshTreeNode " + nodeId + " filter " + treeModel.getTreeFilter());
    }
}
