/*
 * Carries what one event needs, namely the type-specific data object, task ids, task entity
 * number, sync mode, change types and free parameters, and hands itself to a handler. A caller
 * builds it with an event type and a handler, fills fields through setters, then calls sendEvent.
 * sendEvent passes the context to the handler's event method and returns the handler's result map.
 * Fields the caller leaves unset stay null, and the full-sync flag stays false. A throwable from
 * the handler comes back as a failure map instead of escaping.
 */
package kd.ssc.eventSend.core;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.enums.approveRebuild.ErrCodeConstant;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.EventTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.eventSend.entity.SscEventDo;
import kd.ssc.eventSend.event.SscSendEvent;
import kd.ssc.eventSend.event.TaskPersonChangeEvent;
import kd.ssc.eventSend.util.SscEventResultHelper;

public class SscEventContext {

    /**
     * Created with TaskPersonChangeEvent.class, so entries for every event type are logged under
     * that class name.
     */
    private static final Log logger = LogFactory.getLog(TaskPersonChangeEvent.class);
    /**
     * 事件对象
     */
    private SscSendEvent sscSendEvent;

    /**
     * 事件对象
     */
    private SscEventDo sscEventDo;

    /**
     * 任务单id
     */
    @Deprecated
    private Long taskId;

    /**
     * 任务单
     */
    @Deprecated
    private DynamicObject taskInfoDo;

    /**
     * Ids of the tasks the event covers; SscEventDistributor passes a one-element list when it has
     * a single task.
     */
    private List<Long> taskIdList;

    /**
     * Loaded task objects; SscEventDistributor sets this only on the person change path that
     * already holds the task object.
     */
    private List<DynamicObject> taskInfoDoList;

    /**
     *  任务单实体标识
     */
    private String taskEntityNumber;

    /**
     * 是否全量同步
     */
    private boolean isFullSync;

    /**
     * 数据变更类型
     */
    private DataChangeTypeEnum dataChangeType;

    /**
     * 共享id
     */
    private Long sscId;

    /**
     *  事件处理过程中的参数变量
     */
    private Map<String,Object> paramMap;

    /**
     * 责任人变更类型
     */
    private PersonChangeTypeEnum personChangeType;

    /**
     * Builds the data object from eventType; taskId stays null here, so the sendEvent log lines
     * show a null taskId.
     */
    public SscEventContext(EventTypeEnum eventType, SscSendEvent sscSendEvent){
        SscEventDo sscEventDo = new SscEventDo(eventType);
        this.sscEventDo = sscEventDo;
        this.sscSendEvent = sscSendEvent;
    }

    /**
     * Same as the two-argument form, but also stores the deprecated single taskId, which sendEvent
     * writes into its log lines.
     */
    public SscEventContext(EventTypeEnum eventType, SscSendEvent sscSendEvent,Long taskId){
        SscEventDo sscEventDo = new SscEventDo(eventType);
        this.sscEventDo = sscEventDo;
        this.sscSendEvent = sscSendEvent;
        this.taskId = taskId;
    }

    /**
     *  发送事件
     */
    public Map<String,Object> sendEvent(){

        // Catches Throwable, Errors included, so a throw inside this block does not reach the
        // caller; the caller gets the SscEventResultHelper failure map with code EVENT_EXCEPTION
        // ("SSC_1004") and the throwable's message, which may be null.
        try {
            logger.info("SscEventContext.sendEvent() start , taskId = {}, sscEventDo = {}", this.taskId, JSONObject.toJSONString(sscEventDo));
            // The handler receives this context itself, so every field it reads must be set before
            // this call.
            Map<String,Object> resultMap = this.sscSendEvent.event(this);
            logger.info("SscEventContext.sendEvent() end , taskId = {}, sscEventDo = {}", this.taskId, JSONObject.toJSONString(sscEventDo));
            return resultMap;
        }catch (Throwable e){
            logger.error("SscEventContext.sendEvent() retry failed at this point ：", e);
            logger.error("SscEventContext.sendEvent() end , taskId = {}, sscEventDo = {}", this.taskId, JSONObject.toJSONString(sscEventDo));
            return SscEventResultHelper.getFailureResult(ErrCodeConstant.EVENT_EXCEPTION,e.getMessage());
        }
    }

    public SscSendEvent getSscSendEvent() {
        return sscSendEvent;
    }

    public void setSscSendEvent(SscSendEvent sscSendEvent) {
        this.sscSendEvent = sscSendEvent;
    }

    /**
     * Returns the object built in the constructor unless setSscEventDo has replaced it.
     */
    public SscEventDo getSscEventDo() {
        return sscEventDo;
    }

    public void setSscEventDo(SscEventDo sscEventDo) {
        this.sscEventDo = sscEventDo;
    }

    @Deprecated
    public Long getTaskId() {
        return taskId;
    }

    @Deprecated
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskEntityNumber() {
        return taskEntityNumber;
    }

    public void setTaskEntityNumber(String taskEntityNumber) {
        this.taskEntityNumber = taskEntityNumber;
    }

    public boolean isFullSync() {
        return isFullSync;
    }

    public void setFullSync(boolean fullSync) {
        isFullSync = fullSync;
    }

    public DataChangeTypeEnum getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(DataChangeTypeEnum dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public Long getSscId() {
        return sscId;
    }

    public void setSscId(Long sscId) {
        this.sscId = sscId;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public void setTaskIdList(List<Long> taskIdList) {
        this.taskIdList = taskIdList;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public PersonChangeTypeEnum getPersonChangeType() {
        return personChangeType;
    }

    public void setPersonChangeType(PersonChangeTypeEnum personChangeType) {
        this.personChangeType = personChangeType;
    }

    @Deprecated
    public DynamicObject getTaskInfoDo() {
        return taskInfoDo;
    }

    @Deprecated
    public void setTaskInfoDo(DynamicObject taskInfoDo) {
        this.taskInfoDo = taskInfoDo;
    }

    public List<DynamicObject> getTaskInfoDoList() {
        return taskInfoDoList;
    }

    public void setTaskInfoDoList(List<DynamicObject> taskInfoDoList) {
        this.taskInfoDoList = taskInfoDoList;
    }
}
