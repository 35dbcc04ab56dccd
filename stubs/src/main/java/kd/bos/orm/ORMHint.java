// Stand-in for the host platform's class: hints for a query, such as the kind of a join.
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint {
        INNER, LEFT, RIGHT, FULL
    }
}
