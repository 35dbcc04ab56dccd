/*
 * Lists task origins with the integer codes 0 to 3 stored in a task's source field.
 */
package kd.ssc.enums;

/**
 * 任务来源（任务单的 source）
 */
public enum Source {
    /**
     * 单据操作
     */
    BillOperation(0),
    /**
     * 工作流节点
     */
    WorkFlow(1),
    /**
     * 并行网关节点
     */
    ParTask(2),
    /**
     * 微服务
     */
    MService(3);

    private final int value;

    Source(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
