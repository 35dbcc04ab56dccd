// Stand-in for the host platform's interface: the tree beside a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();

    void refreshTreeNode(String nodeId, boolean expand);
}
