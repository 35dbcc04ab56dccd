package kd.ssc.task.face;

/**
 * 对接的业务系统
 */
public interface ERPSystem {
}
