// Stand-in for the host platform's class: the model of a tree list's tree: root, current node, tree filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final TreeNode root = new TreeNode(null, "root", "root");
    private Object currentNodeId = root.getId();
    private List<QFilter> treeFilter = new ArrayList<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public void setTreeFilter(List<QFilter> filters) {
        this.treeFilter = filters;
    }

    /** The host drops the node's loaded children here; the stand-in keeps none. */
    @Override
    public void refreshNode(Object nodeId) {
    }
}
