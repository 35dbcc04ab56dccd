// Stand-in for the host platform's enum: the compare types of a filter condition, by id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    TODAY("TODAY"),
    THISMONTH("THISMONTH");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
