package kd.ssc.task.face;

/**
 * 外部系统创建任务
 */
public interface ICreateTask4ExternalSystem {
}
