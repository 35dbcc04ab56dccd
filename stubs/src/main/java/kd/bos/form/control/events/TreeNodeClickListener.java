// Stand-in for the host platform's interface: hears clicks on the nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
