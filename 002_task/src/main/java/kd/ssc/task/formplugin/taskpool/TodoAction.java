package kd.ssc.task.formplugin.taskpool;

import kd.ssc.task.formplugin.taskpool.baseclass.Action;

/**
 * 待办（处理中任务池）环节
 */
public class TodoAction implements Action {
}
