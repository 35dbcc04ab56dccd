// Stand-in for the host platform's class: builds the tree of an entity's properties (root: the entity, children: its fields).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * The option is ignored here; the host's builder applies it.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            root.addChild(new TreeNode(type.getName(), p.getName(), p.getName()));
        }
        return root;
    }
}
