/*
 * Holds one event to send: its type, a JSON parameter string set after construction, and a ceiling
 * on call attempts.
 */
package kd.ssc.eventSend.entity;

/**
 * 一次事件发送的内容
 */
public class SscEventDo {

    /**
     * 发送失败时的最多调用次数
     */
    private static final int DEFAULT_MAX_COUNT = 3;

    private EventTypeEnum eventType;

    /**
     * 发送的参数（json）
     */
    private String eventDetailJson;

    /**
     * It has no setter, so every event built here keeps the default of 3.
     */
    private int maxCount = DEFAULT_MAX_COUNT;

    public SscEventDo(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public String getEventDetailJson() {
        return eventDetailJson;
    }

    public void setEventDetailJson(String eventDetailJson) {
        this.eventDetailJson = eventDetailJson;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
