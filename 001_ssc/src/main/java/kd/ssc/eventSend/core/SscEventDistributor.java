/*
 * Offers one static entry point for each event kind: task data sync, cancel-pend verification,
 * person change notice and pre-distribution. Each one calls SscSendEventFactory.init, looks up the
 * handler for its event type, builds an SscEventContext, sets the fields that kind needs and calls
 * sendEvent. Most entry points check their input first and return early without sending. Only
 * cancelPendVerify returns the result map; the others drop it, so their failures show only in the
 * log.
 */
package kd.ssc.eventSend.core;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.EventTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.eventSend.event.SscSendEvent;

/**
 * 事件分发器
 * className SscEventDistributor
 */
public class SscEventDistributor {

    private static final Log logger = LogFactory.getLog(SscEventDistributor.class);

    /**
     * 任务单同步
     * @param dataChangeType
     * @param taskId
     */
    public static void taskSyncData(String taskEntityNumber, DataChangeTypeEnum dataChangeType,Long sscId, Long taskId){
        // Wraps the single id in a new list and delegates to the list overload, which does the
        // input checks.
        List<Long> taskIdList = new ArrayList<>();
        taskIdList.add(taskId);
        taskSyncData(taskEntityNumber,dataChangeType,sscId,taskIdList);
    }

    public static void taskSyncData(String taskEntityNumber, DataChangeTypeEnum dataChangeType,Long sscId, List<Long> taskIdList){
        // A missing entity number, a null sscId or an empty id list is logged as an error, and no
        // event is sent.
        if (StringUtils.isEmpty(taskEntityNumber) || sscId == null || CollectionUtils.isEmpty(taskIdList)){
            logger.error("taskEntityNumber = {}, sscId = {}, taskIdList = {}", taskEntityNumber, sscId, JSONObject.toJSONString(taskIdList));
            return;
        }

        EventTypeEnum eventType = EventTypeEnum.TASK_SYN;
        // init runs before each lookup, putting a fresh handler instance for every event type into
        // the shared static map.
        SscSendEventFactory.init();
        SscSendEvent sscSendEvent = SscSendEventFactory.getSscSendEvent(eventType);
        SscEventContext sscEventContext = new SscEventContext(eventType,sscSendEvent);
        sscEventContext.setTaskEntityNumber(taskEntityNumber);
        // Full sync is always off on this path; the change type and the id list describe what to
        // sync.
        sscEventContext.setFullSync(false);
        sscEventContext.setDataChangeType(dataChangeType);
        sscEventContext.setTaskIdList(taskIdList);
        sscEventContext.setSscId(sscId);
        sscEventContext.sendEvent();
    }

    /**
     * 取消挂起验证
     * @param taskId  任务单id
     * @param paramMap  参数map
     * @return
     */
    public static Map<String,Object> cancelPendVerify(Long taskId,  Map<String,Object> paramMap){
        // There is no input check here; the handler gets taskId through the constructor and the
        // caller's parameters through the param map, and its result map is returned unchanged.
        EventTypeEnum eventType = EventTypeEnum.CANCEL_PEND_VERIFY;
        SscSendEventFactory.init();
        SscSendEvent sscSendEvent = SscSendEventFactory.getSscSendEvent(eventType);
        SscEventContext sscEventContext = new SscEventContext(eventType,sscSendEvent,taskId);
        sscEventContext.setParamMap(paramMap);
        return sscEventContext.sendEvent();
    }

    /**
     * 责任人变更通知
     * @param taskId  任务单id
     * @param personChangeType  责任人变更类型
     */
    public static void personChangeNotify(Long taskId, PersonChangeTypeEnum personChangeType){
        // Passes 0 as sscId; the list overload does not check sscId, so the handler receives 0.
        personChangeNotify(0L,Collections.singletonList(taskId),personChangeType);
    }

    /**
     * Returns without sending for an empty id list; the entity number is fixed to "task_task" and
     * sscId is passed on as given.
     */
    public static void personChangeNotify(Long sscId, List<Long> taskIds, PersonChangeTypeEnum personChangeType){
        if(CollectionUtils.isEmpty(taskIds)){
            return;
        }

        EventTypeEnum eventType = EventTypeEnum.PERSON_CHANGE;
        SscSendEventFactory.init();
        SscSendEvent sscSendEvent = SscSendEventFactory.getSscSendEvent(eventType);
        SscEventContext sscEventContext = new SscEventContext(eventType,sscSendEvent);
        sscEventContext.setSscId(sscId);
        sscEventContext.setTaskIdList(taskIds);
        sscEventContext.setTaskEntityNumber("task_task");
        sscEventContext.setPersonChangeType(personChangeType);
        sscEventContext.sendEvent();
    }

    /**
     * The task object's id fills both the deprecated taskId and the id list, and the object goes
     * into the object list; sscId is never set on this path, so it stays null.
     */
    public static void personChangeNotify(DynamicObject taskInfoDo, PersonChangeTypeEnum personChangeType){
        EventTypeEnum eventType = EventTypeEnum.PERSON_CHANGE;
        SscSendEventFactory.init();
        SscSendEvent sscSendEvent = SscSendEventFactory.getSscSendEvent(eventType);
        // The factory is initialized and the handler fetched before this check, so a null task
        // object still rebuilds the map but sends nothing.
        if(taskInfoDo != null){
            Long taskId = taskInfoDo.getLong("id");
            SscEventContext sscEventContext = new SscEventContext(eventType,sscSendEvent,taskId);
            sscEventContext.setTaskIdList(Collections.singletonList(taskId));
            sscEventContext.setTaskEntityNumber("task_task");
            sscEventContext.setTaskInfoDoList(Collections.singletonList(taskInfoDo));
            sscEventContext.setPersonChangeType(personChangeType);
            sscEventContext.sendEvent();
        }
    }

    /**
     * 全局分发前置数据同步
     * @param sscId 共享中心id
     * @param taskIds 全局分发规则命中的任务id
     */
    public static void preDistribute(Long sscId, List<Long> taskIds) {
        // Rejects both null and 0 as sscId, unlike personChangeNotify, which sends 0.
        if (sscId == null || sscId.equals(0L)) {
            logger.error("Predistribute input ssc is null. sscId: " + sscId);
            return;
        }
        if (CollectionUtils.isEmpty(taskIds)) {
            logger.error("Predistribute input taskIds is empty. taskIds: " + taskIds);
            return;
        }
        EventTypeEnum eventType = EventTypeEnum.PRE_DISTRIBUTE;
        SscSendEventFactory.init();
        SscSendEvent sscSendEvent = SscSendEventFactory.getSscSendEvent(eventType);
        SscEventContext sscEventContext = new SscEventContext(eventType, sscSendEvent);
        sscEventContext.setSscId(sscId);
        sscEventContext.setFullSync(false);
        sscEventContext.setTaskIdList(taskIds);
        sscEventContext.sendEvent();
    }

}
