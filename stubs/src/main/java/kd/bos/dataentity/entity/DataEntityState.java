// Stand-in for the host platform's class: the state of a data entity, e.g. whether it was loaded from the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean bizChanged;

    /** Whether a user's edit on the form changed a value of this object. */
    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
