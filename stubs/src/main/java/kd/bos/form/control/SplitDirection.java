// Stand-in for the host platform's enum: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left, right
}
