// Stand-in for the host platform's interface: hears that a tree node is opened and its children are wanted.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
