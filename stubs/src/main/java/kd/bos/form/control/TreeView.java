// Stand-in for the host platform's class: a tree control; what is asked of it is recorded.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import standin.Trace;

public class TreeView extends Control {
    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        addListener(listener);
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
        Trace.record("tree " + getKey() + " focusNode " + node.getId());
    }

    public void expand(String nodeId) {
        Trace.record("tree " + getKey() + " expand " + nodeId);
    }
}
