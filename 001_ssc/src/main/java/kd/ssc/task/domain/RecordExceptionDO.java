/*
 * Mutable record of one caught exception: application id, method, error message and stack trace.
 * Fields are set through setters or through the nested Builder, and build returns the same
 * instance the builder wrote into.
 */
package kd.ssc.task.domain;

/**
 * 一条异常记录（task_recordexcept）
 */
public class RecordExceptionDO {

    private String appId;

    private String method;

    private String errorMsg;

    private String errorStack;

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    public static class Builder {

        /**
         * The builder fills one instance created up front, so later builder calls also change a
         * record already returned by build. It has no setter for method; set that with setMethod
         * on the built record.
         */
        private final RecordExceptionDO record = new RecordExceptionDO();

        public Builder appId(String appId) {
            record.setAppId(appId);
            return this;
        }

        public Builder errorMsg(String errorMsg) {
            record.setErrorMsg(errorMsg);
            return this;
        }

        public Builder errorStack(String errorStack) {
            record.setErrorStack(errorStack);
            return this;
        }

        public RecordExceptionDO build() {
            return record;
        }
    }
}
