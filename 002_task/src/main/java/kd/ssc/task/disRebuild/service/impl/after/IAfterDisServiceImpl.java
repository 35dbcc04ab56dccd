/*
 * Runs the follow-up work after shared-service tasks are distributed. It raises data-sync and
 * person-change events and, for some distribution types, sends messages. The single-task path
 * reacts only to successful tasks that OtherUtil.isUpImageTask does not flag, and sends one
 * person-change notification per task. The batch path first drops flagged tasks, then groups the
 * remaining tasks that are not of the quality-check type by shared service center id. Each event
 * call therefore carries one center's task ids, while messages go to the whole filtered list.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.EventTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.helper.MessageHelper;

/**
 * @description: 默认实现
 */
public class IAfterDisServiceImpl implements IAfterDisService {

    Log log = LogFactory.getLog(IAfterDisServiceImpl.class);

    /**
     * 单个任务后续处理
     *
     * 慎用，批量处理见 {@link #afterDisBatch(DisTypeEnum, List)}
     */
    @SdkDeprecated
    @Override
    public void afterDisSingle(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess) {
        if(disType == null || disTask == null) {
            log.error("分配类型或分配任务为空");
            return;
        }

        // Failed distributions and tasks flagged by isUpImageTask get no follow-up at all.
        if(!isSuccess || OtherUtil.isUpImageTask(disTask)) {
            return;
        }

        switch (disType) {

            // 自动分配单个任务
            case AUTO_DIS:
                afterDisSingleByAutoDis(disTask);
                break;

            // 手动分配
            case MANUAL_DIS:
                // Manual distribution does nothing on the single-task path; its events are raised
                // only through afterDisBatch.
                break;

            // 手动领取
            case MANUAL_GET:
                afterDisSingleByManualGet(disTask);
                break;

            // 流转时提交人
            case NOPASS_DIS:
                afterDisSingleByNoPassDis(disTask);
                break;

                // Any other enum constant is only logged, with no events sent.
                default:
                    log.error("无效分配类型:" + disType);
        }

    }

    /**
     * 批量任务后续处理
     *
     */
    @Override
    public void afterDisBatch(DisTypeEnum disType, List<DynamicObject> disTaskList) {
        if(disType == null || CollectionUtils.isEmpty(disTaskList)) {
            log.error("分配类型或分配任务为空");
            return;
        }

        // 去除影像任务
        disTaskList = disTaskList.stream().filter(d -> !OtherUtil.isUpImageTask(d)).collect(Collectors.toList());

        // 调用的什么流程
        switch (disType) {

            // 自动分配单个任务
            case AUTO_DIS:
                // Messages are built from the filtered list, which still contains quality-check
                // tasks even though the events skip them.
                triggerSscEvent(EventTypeEnum.TASK_SYN, disTaskList);
                MessageHelper.sendMessage(disTaskList.toArray(new DynamicObject[0]));
                break;

            // 手动分配
            case MANUAL_DIS:
                triggerSscEvent(EventTypeEnum.TASK_SYN, disTaskList);
                // Manual distribution is the only type that raises both events; the person-change
                // call below always uses the MANUAL_GET change type.
                triggerSscEvent(EventTypeEnum.PERSON_CHANGE, disTaskList);
                MessageHelper.sendMessage(disTaskList.toArray(new DynamicObject[0]));
                break;

            // 手动领取
            case MANUAL_GET:
                triggerSscEvent(EventTypeEnum.TASK_SYN, disTaskList);
                break;

            // 流转时提交人
            case NOPASS_DIS:
                triggerSscEvent(EventTypeEnum.TASK_SYN, disTaskList);
                break;

            default:
                log.error("无效分配类型:" + disType);
        }

    }

    // 触发SSC消息分发，按共享中心分组，质检任务除外
    private void triggerSscEvent(EventTypeEnum eType, List<DynamicObject> disTaskList) {
        if(CollectionUtils.isEmpty(disTaskList)) {
            return;
        }
        // Maps shared service center id to task ids. For example, tasks A and C in center 1 and B
        // in center 2 give {1:[A,C], 2:[B]}, which leads to two event calls.
        Map<Long, List<Long>> taskIdMap = new HashMap<>(8);
        for (DynamicObject disTask : disTaskList) {
            String taskProperty = disTask.getString("tasktypeid.qualityjudge");
            // Quality-check tasks are detected by the task type's qualityjudge value and get no
            // events.
            if (!TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskProperty)){
                Long sscId = disTask.getLong("sscid.id");
                Long taskId = disTask.getLong("id");
                // Each list is sized to the whole input, so it never grows past its initial
                // capacity.
                taskIdMap.computeIfAbsent(sscId, v -> new ArrayList<>(disTaskList.size())).add(taskId);
            }
        }
        for (Map.Entry<Long, List<Long>> entry : taskIdMap.entrySet()) {
            Long sscId = entry.getKey();
            List<Long> taskIdList = entry.getValue();
            // Event types other than TASK_SYN and PERSON_CHANGE produce no call.
            if (eType == EventTypeEnum.TASK_SYN) {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE, sscId, taskIdList);
            } else if (eType == EventTypeEnum.PERSON_CHANGE) {
                SscEventDistributor.personChangeNotify(sscId, taskIdList, PersonChangeTypeEnum.MANUAL_GET);
            }
        }
    }


    /**
     * Uses OtherUtil.isQualityTask, a different check from the qualityjudge test used in the batch
     * path.
     */
    private void afterDisSingleByAutoDis(DynamicObject disTask) {
        Long taskId = disTask.getLong("id");

        // 质检任务不用发送消息
        if(!OtherUtil.isQualityTask(disTask)) {
            // 事件驱动
            SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.AUTO_DIS);
        }

    }

    private void afterDisSingleByManualGet(DynamicObject disTask) {
        Long taskId = disTask.getLong("id");

        // 质检任务不用发送消息
        if(!OtherUtil.isQualityTask(disTask)) {

            // 事件驱动
            SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.MANUAL_GET);
        }
    }

    /**
     * Unlike the auto and pickup handlers, return-to-submitter notifies even for quality tasks.
     */
    private void afterDisSingleByNoPassDis(DynamicObject disTask) {
        Long taskId = disTask.getLong("id");

        // 事件驱动
        SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.NOPASS_DIS);
    }



}
