package kd.ssc.task.create;

import kd.ssc.task.face.ICreateTask4ExternalSystem;

/**
 * ICreateTask4ExternalSystem 的默认实现
 */
public class CreateTask4ExternalSystem implements ICreateTask4ExternalSystem {
}
