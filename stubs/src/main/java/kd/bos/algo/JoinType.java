// Stand-in for the host platform's enum: how two data sets are joined.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
