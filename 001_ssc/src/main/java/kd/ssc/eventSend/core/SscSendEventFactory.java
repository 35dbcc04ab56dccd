/*
 * Keeps one handler per event type in a static map keyed by the type string; init fills the map
 * and getSscSendEvent reads it, so init must run first.
 */
package kd.ssc.eventSend.core;

import java.util.HashMap;
import java.util.Map;

import kd.ssc.eventSend.entity.EventTypeEnum;
import kd.ssc.eventSend.event.PreDistributeEvent;
import kd.ssc.eventSend.event.SscSendEvent;
import kd.ssc.eventSend.event.TaskCancelPendVerifyEvent;
import kd.ssc.eventSend.event.TaskPersonChangeEvent;
import kd.ssc.eventSend.event.TaskSyncDataEvent;

/**
 * 事件工厂类
 * className SscSendEventFactory
 */
public class SscSendEventFactory {

    private static Map<String, SscSendEvent> eventMap = new HashMap<>();

    /**
     * Each call replaces all four entries with new instances, so a handler fetched earlier is no
     * longer the one in the map after the next init.
     */
    public static void init(){
        eventMap.put(EventTypeEnum.TASK_SYN.getType(), new TaskSyncDataEvent());
        eventMap.put(EventTypeEnum.CANCEL_PEND_VERIFY.getType(), new TaskCancelPendVerifyEvent());
        eventMap.put(EventTypeEnum.PERSON_CHANGE.getType(), new TaskPersonChangeEvent());
        eventMap.put(EventTypeEnum.PRE_DISTRIBUTE.getType(), new PreDistributeEvent());
    }

    /**
     * Returns null for a type that init has not registered; a null eventType throws
     * NullPointerException at getType.
     */
    public static SscSendEvent getSscSendEvent(EventTypeEnum eventType){
        return eventMap.get(eventType.getType());
    }

}
