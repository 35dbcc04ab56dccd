package kd.ssc.task.face;

/**
 * 对接业务系统的工作流
 */
public interface WorkFlowFacade {
}
