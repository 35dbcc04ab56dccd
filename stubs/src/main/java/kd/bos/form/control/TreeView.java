// Stand-in for the host platform's class: a tree control; what is asked of it is recorded.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import standin.Trace;

public class TreeView extends Control {
    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        addListener(listener);
    }

    private final TreeState treeState = new TreeState();

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        addListener(listener);
    }

    /** The tree's state on the client: the node last focused. */
    public TreeState getTreeState() {
        return treeState;
    }

    public void updateNode(TreeNode node) {
        Trace.record("tree " + getKey() + " updateNode " + node.getId() + " (" + count(node) + " nodes)");
    }

    /** Clicks a node as the user would: recorded, then heard by the tree's click listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        Trace.record("tree " + getKey() + " treeNodeClick " + nodeId);
        kd.bos.form.control.events.TreeNodeEvent event = new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId);
        for (Object listener : new java.util.ArrayList<>(getListeners())) {
            if (listener instanceof kd.bos.form.control.events.TreeNodeClickListener) {
                ((kd.bos.form.control.events.TreeNodeClickListener) listener).treeNodeClick(event);
            }
        }
    }

    public void addTreeNodeDragListener(kd.bos.form.control.events.TreeNodeDragListener listener) {
        addListener(listener);
    }

    /** Shows the node (with the nodes below it) in the tree; records its id and how many nodes it holds. */
    public void addNode(TreeNode node) {
        Trace.record("tree " + getKey() + " addNode " + node.getId() + " (" + count(node) + " nodes)");
    }

    private static int count(TreeNode node) {
        int n = 1;
        for (TreeNode child : node.getChildren() == null ? new java.util.ArrayList<TreeNode>() : node.getChildren()) {
            n += count(child);
        }
        return n;
    }

    public void showNode(String nodeId) {
        Trace.record("tree " + getKey() + " showNode " + nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node.getId());
        Trace.record("tree " + getKey() + " focusNode " + node.getId());
    }

    public void expand(String nodeId) {
        Trace.record("tree " + getKey() + " expand " + nodeId);
    }
}
