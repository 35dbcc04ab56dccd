/*
 * Handlers take the event context and return a result map.
 */
package kd.ssc.eventSend.event;

import java.util.Map;

import kd.ssc.eventSend.core.SscEventContext;

/**
 * 事件处理
 */
public interface SscSendEvent {

    Map<String, Object> event(SscEventContext context);
}
