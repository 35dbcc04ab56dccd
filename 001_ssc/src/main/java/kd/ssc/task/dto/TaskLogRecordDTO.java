/*
 * Log entry for one failed call: application, method, parameters, error, response code, voucher
 * and retry flag. It has getters only, so values are set through the nested Builder, which writes
 * the private fields directly; TaskLogFacadeImpl copies each getter onto a task_logrecord row.
 */
package kd.ssc.task.dto;

import java.util.Map;

/**
 * 任务日志记录：一次失败调用的应用、方法、参数和错误
 */
public class TaskLogRecordDTO {

    private String appId;
    private String errorMsg;
    private String errorStack;
    private String respCode;
    private String voucher;
    private String voucherId;
    private String method;
    /**
     * The map is kept by reference; TaskLogFacadeImpl serializes it to JSON, so entries should be
     * serializable.
     */
    private Map<String, Object> param;
    /**
     * Boxed, so three states are possible: true, false or unset (null), and null is passed on
     * unchanged when saved.
     */
    private Boolean retry;
    private String type;

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getErrorStack() {
        return errorStack;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getVoucher() {
        return voucher;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public Boolean getRetry() {
        return retry;
    }

    public String getType() {
        return type;
    }

    public static class Builder {
        /**
         * One instance exists per builder; build returns it without copying, so reusing a builder
         * after build changes the record already returned.
         */
        private final TaskLogRecordDTO dto = new TaskLogRecordDTO();

        public Builder appId(String appId) {
            dto.appId = appId;
            return this;
        }

        public Builder errorMsg(String errorMsg) {
            dto.errorMsg = errorMsg;
            return this;
        }

        public Builder errorStack(String errorStack) {
            dto.errorStack = errorStack;
            return this;
        }

        public Builder respCode(String respCode) {
            dto.respCode = respCode;
            return this;
        }

        public Builder voucher(String voucher) {
            dto.voucher = voucher;
            return this;
        }

        public Builder voucherId(String voucherId) {
            dto.voucherId = voucherId;
            return this;
        }

        public Builder method(String method) {
            dto.method = method;
            return this;
        }

        public Builder param(Map<String, Object> param) {
            dto.param = param;
            return this;
        }

        public Builder retry(Boolean retry) {
            dto.retry = retry;
            return this;
        }

        public Builder type(String type) {
            dto.type = type;
            return this;
        }

        public TaskLogRecordDTO build() {
            return dto;
        }
    }
}
