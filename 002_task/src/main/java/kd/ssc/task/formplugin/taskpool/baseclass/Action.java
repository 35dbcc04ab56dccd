package kd.ssc.task.formplugin.taskpool.baseclass;

/**
 * 任务池的处理环节（待办、已办等），由任务池工厂按页面参数 showpooltype 给出
 */
public interface Action {
}
