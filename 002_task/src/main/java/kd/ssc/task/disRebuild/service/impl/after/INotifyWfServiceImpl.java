/*
 * Notifies the workflow after a task is successfully distributed and logs how long that took. Auto
 * distribution, manual distribution and return-to-submitter share one handler, which skips tasks
 * linked to a quality sample library. Manual pickup proceeds only when the task carries a workflow
 * task id in assignid. Both handlers update the external workload node before calling the workflow
 * person update with a localized approval label.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * @description: 通知工作流任务后续处理
 */
public class INotifyWfServiceImpl implements INotifyWfService {

    Log log = LogFactory.getLog(INotifyWfServiceImpl.class);

    @Override
    public void notifyWf(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess) {
        // The timer starts before validation, so early returns skip the timing log entirely.
        long begin = System.currentTimeMillis();

        if(disType == null || disTask == null) {
            log.error("分配类型或分配任务为空");
            return;
        }

        if(!isSuccess || OtherUtil.isUpImageTask(disTask)) {
            return;
        }


        switch (disType) {

            // 自动分配单个任务
            case AUTO_DIS:
                notifyWfByAutoDis(disType, disTask);
                break;

            // 手动分配
            case MANUAL_DIS:
                notifyWfByAutoDis(disType, disTask);
                break;

            // 手动领取
            case MANUAL_GET:
                notifyWfByManualGet(disTask);
                break;

            // 流转时提交人
            case NOPASS_DIS:
                notifyWfByAutoDis(disType, disTask);
                break;

            default:
                log.error("无效分配类型:" + disType);
        }

        long end = System.currentTimeMillis();
        long taskId = disTask.getLong("id");
        String workflowIdStr = disTask.getString("assignid");
        // A null or empty assignid is logged as workflow id 0.
        Long workFlowId = StringUtils.isEmpty(workflowIdStr) ? 0L : Long.parseLong(workflowIdStr);
        log.info(String.format("共享任务分配-通知工作流,共享任务Id：%s,工作流任务Id：%s,耗时：%s毫秒", taskId, workFlowId, (end - begin)));
    }

    /**
     * Shared by three distribution types. Tasks with a quality sample library id above 0 return
     * without touching the workload node or the workflow.
     */
    private void notifyWfByAutoDis(DisTypeEnum disType, DynamicObject disTask) {
        // 质检任务单独处理
        if(disTask.getLong("qualitysamplelibrary.id") > 0) {
            return;
        }

        DynamicObject[] normalTask = new DynamicObject[] {disTask};

        // 更新外部系统工作量节点
        OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(normalTask, null);

        // 通知工作流
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(normalTask, ResManager.loadKDString("一级审批", "TaskAutoDisTask_3", "ssc-task-formplugin"));
    }

    private void notifyWfByManualGet(DynamicObject disTask) {
        // assignid为工作流任务Id，如果没有工作流ID表示根本没有走工作流，直接return
        String wfTaskId = disTask.getString("assignid");
        // Returns when assignid is null or empty, because without it the task never entered a
        // workflow.
        if(!StringUtils.isNotEmpty(wfTaskId)) {
            return;
        }

        // The workload node is updated first, then the workflow. This handler's label uses a
        // different resource key from the auto handler.
        DynamicObject[] normalTask = new DynamicObject[] {disTask};

        // 更新外部系统工作量节点
        OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(normalTask, null);

        // 通知工作流
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(new DynamicObject[]{disTask}, ResManager.loadKDString("一级审批", "TaskAdministrateListPlugin_46", "ssc-task-formplugin"));
    }

}
