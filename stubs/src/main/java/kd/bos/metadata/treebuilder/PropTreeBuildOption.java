// Stand-in for the host platform's class: what a property tree of an entity holds.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean onlyPhysicsField;

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
