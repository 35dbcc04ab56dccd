/*
 * Finds the enabled business-extension service for the event's case number and the shared center's
 * business type. If that service is fully configured, it forwards the changed tasks to it through
 * a remote business-service call. DutyManageDataHelper supplies the center's business type. When
 * no usable service is found, the event returns a success result from SscEventResultHelper, so a
 * missing configuration is not a failure. When the call is made, the map it returns becomes the
 * event result.
 */
package kd.ssc.eventSend.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.eventSend.core.SscEventContext;
import kd.ssc.eventSend.util.DutyManageDataHelper;
import kd.ssc.eventSend.util.SscEventResultHelper;

/**
 * 任务同步事件：把变更的任务通知共享中心业务类型配置的业务扩展微服务
 */
public class TaskSyncDataEvent implements SscSendEvent {
    private static final Log logger = LogFactory.getLog(TaskSyncDataEvent.class);

    @Override
    public Map<String, Object> event(SscEventContext context) {
        String caseNumber = context.getSscEventDo().getEventType().getCaseNumber();
        // sscType is null when the center has no duty configuration, and it is still used as the
        // filter value.
        String sscType = DutyManageDataHelper.getSSCType(context.getSscId());
        QFilter caseFilter = new QFilter("bizextcase.number", "=", caseNumber);
        QFilter typeFilter = new QFilter("sscbusinesstype", "=", sscType);
        // The enable flag is compared as the char '1'.
        QFilter enableFilter = new QFilter("enable", "=", '1');
        DynamicObject bizExtServiceDo = QueryServiceHelper.queryOne("ssc_bizextservice",
                "id,servicename,methodname,cloudid.number,appid.number", new QFilter[]{caseFilter, typeFilter, enableFilter});
        // The call needs the service name, method name, cloud number and app number. A row missing
        // any of these is treated the same as no row.
        if (bizExtServiceDo == null || StringUtils.isEmpty(bizExtServiceDo.getString("servicename"))
                || StringUtils.isEmpty(bizExtServiceDo.getString("methodname"))
                || StringUtils.isEmpty(bizExtServiceDo.getString("cloudid.number"))
                || StringUtils.isEmpty(bizExtServiceDo.getString("appid.number"))) {
            logger.info("TaskSyncDataEvent.event() end, sscType = {}：未找到相关业务扩展微服务无需同步", sscType);
            return SscEventResultHelper.getSuccessResult(null);
        }
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entityNumber", context.getTaskEntityNumber());
        paramMap.put("dataChangeType", context.getDataChangeType().getValue());
        paramMap.put("isFullSync", context.isFullSync());
        paramMap.put("sscId", context.getSscId());
        paramMap.put("taskIds", context.getTaskIdList());
        // The cloud number is lower-cased before dispatch, while the app number is passed as
        // stored. The parameters travel as one map argument. The returned object is cast to a map
        // without a check, so a service returning another type raises ClassCastException here.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                bizExtServiceDo.getString("cloudid.number").toLowerCase(), bizExtServiceDo.getString("appid.number"),
                bizExtServiceDo.getString("servicename"), bizExtServiceDo.getString("methodname"), new Object[]{paramMap});
    }
}
