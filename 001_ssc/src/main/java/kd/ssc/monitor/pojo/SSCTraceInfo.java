/*
 * One bill's monitoring trace for a scenario: bill, bill type, task type, shared center, latest
 * time, retry flag and the list of MonitorRecord steps. It is built through the Builder and saved
 * by SSCTraceInfos, which writes the header fields and one entry per record.
 */
package kd.ssc.monitor.pojo;

import java.util.Date;
import java.util.List;

/**
 * 单据在一个异常场景下的监控轨迹
 */
public class SSCTraceInfo {

    private long billId;
    private long billType;
    /**
     * scenario is the only boxed id, so it can be null. billId, billType, taskTypeId and ssc
     * default to 0. ScenarioLocator returns 0, not null, when nothing matches.
     */
    private Long scenario;
    private long taskTypeId;
    private Date latestTime;
    private String billNo;
    private String retry;
    private long ssc;
    /**
     * The list is stored as given, not copied. SSCTraceInfos iterates it, so it must be set, even
     * if empty, before saving.
     */
    private List<MonitorRecord> monitorRecordList;

    public static Builder builder() {
        return new Builder();
    }

    public long getBillId() {
        return billId;
    }

    public long getBillType() {
        return billType;
    }

    public Long getScenario() {
        return scenario;
    }

    public long getTaskTypeId() {
        return taskTypeId;
    }

    public Date getLatestTime() {
        return latestTime;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getRetry() {
        return retry;
    }

    public long getSsc() {
        return ssc;
    }

    public List<MonitorRecord> getMonitorRecordList() {
        return monitorRecordList;
    }

    /**
     * Setters mutate one shared instance, so build after further calls reflects those calls too.
     */
    public static class Builder {
        private final SSCTraceInfo info = new SSCTraceInfo();

        public Builder billId(long billId) {
            info.billId = billId;
            return this;
        }

        public Builder billType(long billType) {
            info.billType = billType;
            return this;
        }

        public Builder scenario(Long scenario) {
            info.scenario = scenario;
            return this;
        }

        public Builder taskTypeId(long taskTypeId) {
            info.taskTypeId = taskTypeId;
            return this;
        }

        public Builder latestTime(Date latestTime) {
            info.latestTime = latestTime;
            return this;
        }

        public Builder billNo(String billNo) {
            info.billNo = billNo;
            return this;
        }

        public Builder retry(String retry) {
            info.retry = retry;
            return this;
        }

        public Builder ssc(long ssc) {
            info.ssc = ssc;
            return this;
        }

        public Builder monitorRecordList(List<MonitorRecord> monitorRecordList) {
            info.monitorRecordList = monitorRecordList;
            return this;
        }

        public SSCTraceInfo build() {
            return info;
        }
    }
}
