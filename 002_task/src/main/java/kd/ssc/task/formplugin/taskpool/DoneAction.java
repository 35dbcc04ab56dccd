package kd.ssc.task.formplugin.taskpool;

import kd.ssc.task.formplugin.taskpool.baseclass.Action;

/**
 * 已办（已完成任务池）环节
 */
public class DoneAction implements Action {
}
