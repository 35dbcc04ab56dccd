// Stand-in for the host platform's class: the compare of a built filter row: its id (here the operator the row names) and group.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The host groups compares (dates, references ...); the stand-in's operators all fall in group 0. */
    public int getGroupId() {
        return 0;
    }
}
