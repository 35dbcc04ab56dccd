/*
 * For each task whose bill type has an external ERP, looks up that ERP's TaskFacade and sends it
 * the task id, assignment id and assignee. Failures are logged per task, and their bill numbers
 * are gathered into one tip.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;

/**
 * After tasks of an external system's bills are distributed, tells that system the bill's new
 * handler (the current node of its to-do).
 */
public class OutSystemWorkLoadNodeChangeUtil {

    private static final Log log = LogFactory.getLog(OutSystemWorkLoadNodeChangeUtil.class);

    /**
     * 外系统待办任务：更新单据当前处理人
     *
     * @param tasks 已分配的任务
     * @param view  当前界面，不为空时提示更新失败的任务
     */
    public static void changeWorkLoadNode(DynamicObject[] tasks, IFormView view) {
        if (tasks == null) {
            return;
        }
        StringBuilder failed = new StringBuilder();
        for (DynamicObject task : tasks) {
            String erpNumber = task.getString("billtype.externalerp.number");
            // Tasks whose bill type has no external ERP number are not sent anywhere.
            if (StringUtils.isEmpty(erpNumber)) {
                continue;
            }
            // Each task has its own try, so one failed update does not stop the rest.
            try {
                TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
                taskFacade.updateAssignmentPerformer(task.getLong("id"), task.getString("assignid"),
                        task.getLong("personid.id"));
            } catch (Exception e) {
                log.error("OutSystemWorkLoadNodeChangeUtil: update performer failed, task " + task.getLong("id"), e);
                // Bill numbers are joined with spaces, and the trailing space is trimmed before
                // display.
                failed.append(task.getString("billnumber")).append(' ');
            }
        }
        if (view != null && failed.length() > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("以下单据更新外部系统处理人失败：%s",
                    "OutSystemWorkLoadNodeChangeUtil_0", "ssc-task-formplugin"), failed.toString().trim()));
        }
    }
}
