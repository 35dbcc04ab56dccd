/*
 * Loads the localized title of the task pool list from the ssc-task-formplugin resource project by
 * its key.
 */
package kd.ssc.task.formplugin.taskpool.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务池界面用到的多语言文本
 */
public class TaskPoolKDStringHelper {

    /**
     * 任务池列表的标题
     */
    public static String myTask() {
        return ResManager.loadKDString("我的任务", "TaskPoolKDStringHelper_0", "ssc-task-formplugin", new Object[0]);
    }
}
