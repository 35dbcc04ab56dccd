/*
 * Status codes kept in task_partaskcurnode: 0 while a node is processing and 1 once completed;
 * getValue returns the stored number.
 */
package kd.ssc.task.partask.enums;

/**
 * 节点运行时表（task_partaskcurnode）status 中保存的编码。
 */
public enum CurNodeEnum {
    PROCESSING(0),

    COMPLETED(1);

    private int value;

    CurNodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
