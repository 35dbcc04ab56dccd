package kd.ssc.task.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 任务中心首页插件：从首页打开"我的任务"列表时带参数 sources = "TaskSalesIndexPlugin"（见 MytaskListPlugin）。
 */
public class TaskSalesIndexPlugin extends AbstractFormPlugin {
}
