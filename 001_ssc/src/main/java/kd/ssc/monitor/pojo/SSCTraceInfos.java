/*
 * Saves an SSCTraceInfo as a new ssc_traceinfo object in one save call. Header fields go on the
 * main row, and each MonitorRecord becomes a row of the entryentity collection, in list order.
 */
package kd.ssc.monitor.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 监控轨迹（ssc_traceinfo）的保存
 */
public class SSCTraceInfos {

    public void saveTranceInfo(SSCTraceInfo info) {
        // A new object is created on every call, so saving the same trace twice creates two rows.
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("ssc_traceinfo");
        trace.set("billid", info.getBillId());
        trace.set("billtype", info.getBillType());
        trace.set("scenario", info.getScenario());
        trace.set("tasktypeid", info.getTaskTypeId());
        trace.set("latesttime", info.getLatestTime());
        trace.set("billno", info.getBillNo());
        trace.set("retry", info.getRetry());
        trace.set("ssc", info.getSsc());
        DynamicObjectCollection entries = trace.getDynamicObjectCollection("entryentity");
        // A null record list throws NullPointerException here; an empty list saves a header with
        // no entries.
        for (MonitorRecord record : info.getMonitorRecordList()) {
            DynamicObject entry = entries.addNew();
            entry.set("monitortime", record.getMonitorTime());
            entry.set("executemethod", record.getExecuteMethod());
            entry.set("traceid", record.getTraceId());
            entry.set("ip", record.getIp());
            entry.set("log", record.getLog());
            entry.set("executor", record.getExecutor());
        }
        // Header and entries are persisted together because the rows were added to the new
        // object's own collection first.
        SaveServiceHelper.save(new DynamicObject[]{trace});
    }
}
