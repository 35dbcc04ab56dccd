// Stand-in for the host platform's interface: the model of a tree (of a tree list): root, current node and the filters its nodes are queried with.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    List<QFilter> getTreeFilter();

    void setTreeFilter(List<QFilter> filters);

    void refreshNode(Object nodeId);
}
