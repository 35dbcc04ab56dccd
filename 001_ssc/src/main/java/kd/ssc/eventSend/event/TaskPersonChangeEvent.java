/*
 * Notifies a configured business extension microservice when the person handling shared-service
 * tasks changes. event gathers the task rows, taken from the context for a DELETE change and
 * queried by id otherwise. taskPersonChange drops tasks that must not be reported. doBizService
 * then finds the service registered for the event's case number and the center's business type,
 * and calls it once with one parameter map per remaining task, retrying up to maxCount times. No
 * tasks, a fully filtered list or missing configuration each end in a success result, not an
 * error.
 */
package kd.ssc.eventSend.event;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.Source;
import kd.ssc.enums.TaskSourceTypeEnum;
import kd.ssc.eventSend.core.SscEventContext;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.eventSend.entity.SscEventDo;
import kd.ssc.eventSend.util.DutyManageDataHelper;
import kd.ssc.eventSend.util.SscEventResultHelper;

/**
 * @Description:任务人员变更事件
 */
public class TaskPersonChangeEvent implements SscSendEvent {
    private static final Log logger = LogFactory.getLog(TaskPersonChangeEvent.class);

    @Override
    public Map<String, Object> event(SscEventContext context) {
        Long sscId = context.getSscId();
        List<Long> taskIds = context.getTaskIdList();
        PersonChangeTypeEnum personChangeType = context.getPersonChangeType();
        SscEventDo sscEventDo = context.getSscEventDo();
        // The context must carry a person change type; a null one fails here, before any task is
        // read.
        logger.info("TaskPersonChangeEvent.event() start, taskIds = {}, personChangeType = {}", taskIds, personChangeType.getValue());
        List<DynamicObject> taskDyos;
        // For a DELETE change the rows come prebuilt from the context and are later read by the
        // same field names listed in selectFields.
        if (PersonChangeTypeEnum.DELETE == personChangeType) {
            taskDyos = context.getTaskInfoDoList();
        } else {
            String entityName = context.getTaskEntityNumber();
            QFilter idFilter = new QFilter("id", "in", taskIds);
            String selectFields = "id, sscid, billlongid, billtype.bindbill.number, personid.id, pooltype, state, source, sourcetype, tasktypeid.qualityjudge";
            taskDyos = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{idFilter});
        }
        return taskPersonChange(sscEventDo, sscId, taskDyos, personChangeType);

    }

    /**
     * Filters the rows in place and hands what is left to doBizService; an empty input, or one
     * that filters down to nothing, returns a success result with null data.
     */
    private  Map<String, Object> taskPersonChange(SscEventDo sscEventDo, Long sscId, List<DynamicObject> taskDyos, PersonChangeTypeEnum personChangeType) {
        if (CollectionUtils.isEmpty(taskDyos)) {
            logger.error("TaskPersonChangeEvent.event() end：共享任务不存在");
            return SscEventResultHelper.getSuccessResult(null);
        }

        // A null or zero center id is taken from the first task, so that task's center decides the
        // business type for the whole batch.
        if (sscId == null || sscId == 0L){
            sscId = taskDyos.get(0).getLong("sscid");
        }

        String sscType = DutyManageDataHelper.getSSCType(sscId);

        // An explicit iterator lets rows be removed during the loop; the list passed in is itself
        // shrunk.
        for (Iterator<DynamicObject> it = taskDyos.iterator(); it.hasNext(); ) {
            DynamicObject taskDyo = it.next();
            String taskProperty = taskDyo.getString("tasktypeid.qualityjudge");// 任务属性
            // A task type with qualityjudge "1" is dropped whatever the center's type.
            if ("1".equals(taskProperty)) {
                logger.info("TaskPersonChangeEvent.event() doing. taskProperty = {}：该任务属性不支持", taskProperty);
                it.remove();
                continue;
            }

            // For an HR center only MService tasks with source type HR_ACTIVITY survive; an
            // MService task of any other source type is removed and logged.
            if(SSCTypeEnum.HR.getValue().equals(sscType)){
                int source = taskDyo.getInt("source");
                String sourceType = taskDyo.getString("sourcetype");
                if (Source.MService.getValue() == source && TaskSourceTypeEnum.HR_ACTIVITY.getValue().equals(sourceType)) {
                    continue;
                }
                it.remove();
                logger.info("TaskPersonChangeEvent.event() doing. source = {}，sourceType = {}：该场景无需通知HR中台", source, sourceType);
            }
        }

        if (taskDyos.size() == 0) {
            logger.info("TaskPersonChangeEvent.event() end. taskDyos.size() == 0");
            return SscEventResultHelper.getSuccessResult(null);
        }

        return doBizService(sscEventDo, taskDyos, personChangeType, sscType);
    }

    /**
     * Returns the extension service's own result map; every path that never reaches the service
     * returns a success result with null data.
     */
    private Map<String, Object> doBizService(SscEventDo sscEventDo, List<DynamicObject> taskDyos, PersonChangeTypeEnum personChangeType, String sscType) {
        String caseNumber = sscEventDo.getEventType().getCaseNumber();
        QFilter filter1 = new QFilter("bizextcase.number", "=", caseNumber);// 根据案例编号
        QFilter filter2 = new QFilter("sscbusinesstype", "=", sscType);//共享中心业务类型
        QFilter filter3 = new QFilter("enable", "=", '1');//启用的
        DynamicObject bizExtServiceDo = QueryServiceHelper.queryOne("ssc_bizextservice", "id,servicename,methodname,cloudid.number,appid.number", new QFilter[]{filter1, filter2, filter3});
        if(bizExtServiceDo == null){
            logger.info("TaskPersonChangeEvent.event() end，sscType = {}，caseNumber = {}：未找到相关业务扩展微服务无需执行", sscType, caseNumber);
            return SscEventResultHelper.getSuccessResult(null);
        }

        String serviceName = bizExtServiceDo.getString("servicename");
        String methodName = bizExtServiceDo.getString("methodname");
        String cloudId = bizExtServiceDo.getString("cloudid.number");
        String appId = bizExtServiceDo.getString("appid.number");
        // All four settings must be non-empty; if any is empty nothing is called.
        if (!(StringUtils.isEmpty(serviceName) || StringUtils.isEmpty(methodName) || StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId))) {
            cloudId = cloudId.toLowerCase();
            List<Map<String, Object>> paramList = new ArrayList<>(taskDyos.size());
            Date now = new Date();
            for (DynamicObject taskDyo : taskDyos) {
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("billEntityType", taskDyo.getString("billtype.bindbill.number"));
                paramMap.put("billId", taskDyo.getLong("billlongid"));
                paramMap.put("taskId", taskDyo.getLong("id"));
                paramMap.put("personId", taskDyo.getLong("personid.id"));
                paramMap.put("poolType", taskDyo.getString("pooltype"));
                paramMap.put("state", taskDyo.getString("state"));
                paramMap.put("eventTime", now);
                paramMap.put("eventType", personChangeType.getValue());
                paramList.add(paramMap);
            }

            // WriteMapNullValue keeps null-valued keys in the JSON, which is set on the event
            // before the call, so it is present even when every attempt fails.
            String paramJson = JSONObject.toJSONString(paramList,
                    new SerializerFeature[]{SerializerFeature.WriteMapNullValue});
            sscEventDo.setEventDetailJson(paramJson);
            // The first successful attempt returns at once, each failure is logged, and the last
            // one is rethrown; with maxCount 3 and two failures the third result is returned. A
            // maxCount of zero or less skips the call.
            int maxCount = sscEventDo.getMaxCount();
            for (int i = 1; i <= maxCount; i++) {
                try {
                    logger.info("TaskPersonChangeEvent.event(), paramMap=" + paramJson);
                    // The whole parameter list goes as the single argument, so the service gets
                    // all tasks in one call.
                    Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService(cloudId, appId,
                            serviceName, methodName, new Object[]{paramList});
                    logger.info("TaskPersonChangeEvent.event(), resultMap=" + JSONObject.toJSONString(resultMap,
                            new SerializerFeature[]{SerializerFeature.WriteMapNullValue}));
                    return resultMap;
                } catch (Exception e) {
                    logger.error("TaskPersonChangeEvent.event() failed:", e);
                    if (i == maxCount) {
                        throw e;
                    }
                }
            }
        } else {
            logger.info("TaskPersonChangeEvent.event() end，业务扩展微服务相关配置为空");
        }
        return SscEventResultHelper.getSuccessResult(null);
    }

}
