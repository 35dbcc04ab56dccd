/*
 * Holds string codes for conditions on a task's expirestate field, read through getValue.
 */
package kd.ssc.task.common;

/**
 * 任务超时状态（expirestate）：2 已超时；-100 不是任何任务的状态，以它作“不等于”条件时不滤掉任务
 */
public enum Expirestate {
    Yes("2"),
    yy("-100");

    private String value;

    Expirestate(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
