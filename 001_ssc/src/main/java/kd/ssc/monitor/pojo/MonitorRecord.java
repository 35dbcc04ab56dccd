/*
 * One execution step of a monitoring trace. It is built with the Builder, and SSCTraceInfos copies
 * it into an entry row of ssc_traceinfo. An executor that is never set stays 0; other unset fields
 * stay null.
 */
package kd.ssc.monitor.pojo;

import java.util.Date;

/**
 * 监控轨迹中的一次执行记录
 */
public class MonitorRecord {

    private Date monitorTime;
    private String executeMethod;
    private String traceId;
    private String ip;
    private String log;
    private long executor;

    public static Builder builder() {
        return new Builder();
    }

    public Date getMonitorTime() {
        return monitorTime;
    }

    public String getExecuteMethod() {
        return executeMethod;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getIp() {
        return ip;
    }

    public String getLog() {
        return log;
    }

    public long getExecutor() {
        return executor;
    }

    /**
     * All setters write into one instance and build returns that same object, so a builder must
     * not be reused for a second record.
     */
    public static class Builder {
        private final MonitorRecord record = new MonitorRecord();

        public Builder monitorTime(Date monitorTime) {
            record.monitorTime = monitorTime;
            return this;
        }

        public Builder executeMethod(String executeMethod) {
            record.executeMethod = executeMethod;
            return this;
        }

        public Builder traceId(String traceId) {
            record.traceId = traceId;
            return this;
        }

        public Builder ip(String ip) {
            record.ip = ip;
            return this;
        }

        public Builder log(String log) {
            record.log = log;
            return this;
        }

        public Builder executor(long executor) {
            record.executor = executor;
            return this;
        }

        public MonitorRecord build() {
            return record;
        }
    }
}
