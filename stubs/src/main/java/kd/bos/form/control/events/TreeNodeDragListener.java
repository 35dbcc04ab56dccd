// Stand-in for the host platform's interface: hears that a tree node was dragged to another place.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent e);
}
