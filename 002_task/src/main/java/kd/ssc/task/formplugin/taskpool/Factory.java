package kd.ssc.task.formplugin.taskpool;

import kd.bos.form.IFormView;
import kd.ssc.task.formplugin.taskpool.baseclass.Action;

/**
 * 任务池工厂：按页面参数 showtype 给出列表的任务，按 showpooltype 给出处理环节
 */
public class Factory {

    /**
     * 已完成任务池的 showpooltype
     */
    public static final String POOLTYPE_COMPLETED = "completed";

    /**
     * The "completed" pool is the done action; any other key, or none, is the to-do action.
     */
    public static Action getAction(String showpooltype) {
        // The comparison is case-sensitive, so "Completed" gives the to-do action, and null also
        // does.
        if (POOLTYPE_COMPLETED.equals(showpooltype)) {
            return new DoneAction();
        }
        return new TodoAction();
    }

    /**
     * The task of the list, joined to the list view; it filters the list to the center's tasks of
     * the action's pool.
     */
    public static AllTask getTask(TaskShowType showType, IFormView view, long sscId, Action action) {
        return new AllTask(view, sscId, action);
    }

    public enum TaskShowType {
        ALL("all");

        private String value;

        private TaskShowType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * A missing or unknown show type is ALL.
         */
        public static TaskShowType getTaskShowType(String value) {
            // The match is exact and case-sensitive. null matches nothing and yields ALL.
            for (TaskShowType showType : values()) {
                if (showType.getValue().equals(value)) {
                    return showType;
                }
            }
            return ALL;
        }
    }
}
