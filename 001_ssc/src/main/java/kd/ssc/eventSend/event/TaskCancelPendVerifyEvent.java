/*
 * Checks a cancel-pend request by finding the enabled business extension service set up for this
 * event's case number and the caller's centre type. It then calls that service remotely with the
 * same parameters and returns its reply.
 */
package kd.ssc.eventSend.event;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.eventSend.core.SscEventContext;
import kd.ssc.eventSend.util.SscEventResultHelper;

/**
 * 取消挂起校验事件：由共享中心业务类型配置的业务扩展微服务校验任务能否取消挂起
 */
public class TaskCancelPendVerifyEvent implements SscSendEvent {
    private static final Log logger = LogFactory.getLog(TaskCancelPendVerifyEvent.class);

    @Override
    public Map<String, Object> event(SscEventContext context) {
        Map<String, Object> paramMap = context.getParamMap();
        String caseNumber = context.getSscEventDo().getEventType().getCaseNumber();
        // sscType comes from the caller's parameter map; without a map it is null.
        String sscType = paramMap == null ? null : (String) paramMap.get("sscType");
        QFilter caseFilter = new QFilter("bizextcase.number", "=", caseNumber);
        QFilter typeFilter = new QFilter("sscbusinesstype", "=", sscType);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        // queryOne returns the matching row with the service, method, cloud and app numbers that
        // the remote call needs.
        DynamicObject bizExtServiceDo = QueryServiceHelper.queryOne("ssc_bizextservice",
                "id,servicename,methodname,cloudid.number,appid.number", new QFilter[]{caseFilter, typeFilter, enableFilter});
        // 没有配置校验服务时视为校验通过
        if (bizExtServiceDo == null || StringUtils.isEmpty(bizExtServiceDo.getString("servicename"))
                || StringUtils.isEmpty(bizExtServiceDo.getString("methodname"))
                || StringUtils.isEmpty(bizExtServiceDo.getString("cloudid.number"))
                || StringUtils.isEmpty(bizExtServiceDo.getString("appid.number"))) {
            logger.info("TaskCancelPendVerifyEvent.event() end, taskId = {}：未找到相关业务扩展微服务无需校验", context.getTaskId());
            return SscEventResultHelper.getSuccessResult(null);
        }
        // The cloud number is lowercased before dispatch, while the app number is passed as
        // stored. The whole paramMap is the only argument, and the service's map is returned as
        // the check's result.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                bizExtServiceDo.getString("cloudid.number").toLowerCase(), bizExtServiceDo.getString("appid.number"),
                bizExtServiceDo.getString("servicename"), bizExtServiceDo.getString("methodname"), new Object[]{paramMap});
    }
}
