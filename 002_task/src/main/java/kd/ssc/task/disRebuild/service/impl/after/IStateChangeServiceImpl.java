/*
 * Writes a state-change record after a successful distribution and refreshes task node info. Each
 * distribution type builds a task_statechange object from the pre-distribution values passed in
 * disTaskOldValue, with its own operator and operation code: auto distribution uses operator 0 and
 * code 8, manual pickup uses the current user and 14, and return-to-submitter uses the old person
 * and 25. Quality tasks also update their sample library. The record is saved once after the
 * switch, and no record is produced for manual distribution or an empty old-value map. Node info
 * is refreshed for every task not of the quality-check type, even when nothing is saved.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

/**
 * @description: 状态流转记录后续处理
 */
public class IStateChangeServiceImpl implements IStateChangeService {

    Log log = LogFactory.getLog(IStateChangeServiceImpl.class);


    @Override
    public void stateChange(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess, Map<String,Object> disTaskOldValue) {
        if(disType == null || disTask == null) {
            log.error("分配类型或分配任务为空");
            return;
        }

        if(!isSuccess || OtherUtil.isUpImageTask(disTask)) {
            return;
        }

        // Stays null for manual distribution, invalid types and empty old-value maps, which skips
        // the save below.
        DynamicObject stateChangeDyObj = null;

        switch (disType) {

            // 自动分配单个任务
            case AUTO_DIS:
                stateChangeDyObj = stateChangeByAutoDis(disTask, disTaskOldValue);
                // The record is built before the quality updates. For quality tasks, the start and
                // planned end times are set before the sample library is changed.
                if(OtherUtil.isQualityTask(disTask)){
                    Long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.setStartTimeBatch(disTask);
                    QualityCheckSchemeUtil.setPlanEndTime(disTask);
                    QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibraryId);
                }
                break;

            // 手动分配
            case MANUAL_DIS:
                break;

            // 手动领取
            case MANUAL_GET:
                stateChangeDyObj = stateChangeByManualGet(disTask, disTaskOldValue);
                if(OtherUtil.isQualityTask(disTask)){
                    Long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibraryId);
                }
                break;

            // 流转时提交人
            case NOPASS_DIS:
                stateChangeDyObj = stateChangeByNoPassDis(disTask, disTaskOldValue);
                break;

            default:
                log.error("无效分配类型:" + disType);
        }

        if(stateChangeDyObj != null) {
            // This is the only place the record is persisted; the builder methods only create it.
            SaveServiceHelper.save(new DynamicObject[] {stateChangeDyObj});
        }

        // 非质检任务更新节点信息
        String taskProperty = disTask.getString("tasktypeid.qualityjudge");
        // This check uses the task type's qualityjudge value rather than the sample library id. It
        // also runs for manual distribution.
        if (!TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskProperty)) {
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDisTask(disTask);
        }
    }



    private DynamicObject stateChangeByAutoDis(DynamicObject disTask, Map<String,Object> disTaskOldValue) {
        if(disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }

        String oldState = (String)this.getTaskOldValue(disTask, disTaskOldValue, "state");

        if(disTaskOldValue != null) {
            Object state = disTaskOldValue.get("state");
            if (state != null) {
                oldState = (String) state;
            }
        }

        String newState = getNewState(disTask);
        // If the map has no allocatedpersonid, null is stored in the record.
        Long allocatedpersonid = (Long) disTaskOldValue.get("allocatedpersonid");
        // Operator 0 and operation code 8 mark an automatic distribution.
        return newSateChangeAfterDis(disTask, 0, 8, oldState, newState, null, allocatedpersonid);
    }

    private DynamicObject stateChangeByManualGet(DynamicObject disTask, Map<String,Object> disTaskOldValue) {
        if(disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }

        String oldState = (String)this.getTaskOldValue(disTask, disTaskOldValue, "state");
        String newState = getNewState(disTask);

        // 操作类型
        long operation = 14;
        Long allocatedpersonid = (Long) disTaskOldValue.get("allocatedpersonid");
        // The operator is the user of the current request context.
        return newSateChangeAfterDis(disTask, RequestContext.get().getCurrUserId(), operation, oldState, newState, null, allocatedpersonid);
    }

    /**
     * 流转时提交人的状态流转记录
     */
    private DynamicObject stateChangeByNoPassDis(DynamicObject disTask, Map<String,Object> disTaskOldValue) {
        if(disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }

        String oldState = (String)this.getTaskOldValue(disTask, disTaskOldValue, "state");
        // Returning a task to its submitter keeps the state, so the old and new states are the
        // same.
        String newState = oldState;

        // The previous person on the task is recorded as the operator.
        Long personId = (Long)this.getTaskOldValue(disTask, disTaskOldValue, "personid");
        String innerMsg = (String)this.getTaskOldValue(disTask, disTaskOldValue, "innermsg");
        Long allocatedpersonid = (Long) disTaskOldValue.get("allocatedpersonid");
        return newSateChangeAfterDis(disTask, personId, 25, oldState, newState, innerMsg, allocatedpersonid);
    }



    /**
     * Picks the target state from the sample library link. For example, id 0 gives TO_BE_AUDIT,
     * and any id above 0 gives CHECKING.
     */
    private static String getNewState(DynamicObject task) {

        // 默认待审核
        String newState = TaskStateEnum.TO_BE_AUDIT.getValue();

        boolean isQualityTask = task.getLong("qualitysamplelibrary.id") > 0;

        if(isQualityTask) {
            newState = TaskStateEnum.CHECKING.getValue();
        }


        return newState;
    }

    /**
     * Prefers the captured old value and falls back to the task's current value. For example, a
     * map holding {"state": null} or no state key makes the method return disTask's own state.
     */
    private Object getTaskOldValue(DynamicObject disTask, Map<String, Object> disTaskOldValue,
                                         String propertyName) {
        Object property = disTask.get(propertyName);

        if(disTaskOldValue != null) {
            Object propertyOld = disTaskOldValue.get(propertyName);
            if(propertyOld != null) {
                property = propertyOld;
            }
        }

        return property;
    }




    //新建分配状态流转动态对象
    private DynamicObject newSateChangeAfterDis(DynamicObject disTask, long operatorId, long operation, String oldState,
                                                     String newState, String innerMsg, Long person) {
        // The object is only created here; the caller saves it.
        ORM orm = ORM.create();
        DynamicObject stateChangeDyObj = orm.newDynamicObject("task_statechange");

        // 基本信息
        stateChangeDyObj.set("jobid", disTask.get("id"));

        // 状态
        stateChangeDyObj.set("newjobstate", newState);
        stateChangeDyObj.set("oldjobstate", oldState);

        // 其他信息
        stateChangeDyObj.set("changetime", new Date());
        // operatorId is a primitive, so auto distribution records 0 rather than null.
        stateChangeDyObj.set("operatorid", operatorId);
        stateChangeDyObj.set("allocatedpersonid", person);
        stateChangeDyObj.set("operation", operation);

        // Copies the task type and bill type values from the task as they are.
        stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
        stateChangeDyObj.set("billtype", disTask.get("billtype"));

        stateChangeDyObj.set("innermsg", innerMsg);
        return stateChangeDyObj;
    }

}
