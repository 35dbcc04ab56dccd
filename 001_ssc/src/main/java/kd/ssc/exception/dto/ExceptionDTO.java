/*
 * Carries one exception record, which ExceptionHelperUtil reads when it writes
 * task_exceptionrecord. Fields are set only through the Builder. The builder writes into one
 * instance, so build returns that same object every time, and builder calls made after build still
 * change it.
 */
package kd.ssc.exception.dto;

import java.util.Date;

/**
 * 一条异常记录（task_exceptionrecord）的内容
 */
public class ExceptionDTO {

    /**
     * billId, billType and exceptionCode together are the key used to find an existing record to
     * update.
     */
    private String billId;
    private String billType;
    private String exceptionCode;
    /**
     * The full text goes to a tag field, and a copy cut to 200 characters goes to the short field.
     */
    private String requestParam;
    /**
     * Stored only cut to 200 characters, with no full copy kept.
     */
    private String failureMsg;
    private String failureReason;
    private Date failureTime;
    private String interfaceType;
    private String sourceSystem;
    /**
     * A string flag, for example a NotCompensateEnum value "1" or "0".
     */
    private String isCompensate;

    public static Builder builder() {
        return new Builder();
    }

    public String getBillId() {
        return billId;
    }

    public String getBillType() {
        return billType;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public String getFailureMsg() {
        return failureMsg;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public Date getFailureTime() {
        return failureTime;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public String getIsCompensate() {
        return isCompensate;
    }

    /**
     * Use one builder per DTO, because every setter mutates the same instance.
     */
    public static class Builder {
        private final ExceptionDTO dto = new ExceptionDTO();

        public Builder billId(String billId) {
            dto.billId = billId;
            return this;
        }

        public Builder billType(String billType) {
            dto.billType = billType;
            return this;
        }

        public Builder exceptionCode(String exceptionCode) {
            dto.exceptionCode = exceptionCode;
            return this;
        }

        public Builder requestParam(String requestParam) {
            dto.requestParam = requestParam;
            return this;
        }

        public Builder failureMsg(String failureMsg) {
            dto.failureMsg = failureMsg;
            return this;
        }

        public Builder failureReason(String failureReason) {
            dto.failureReason = failureReason;
            return this;
        }

        public Builder failureTime(Date failureTime) {
            dto.failureTime = failureTime;
            return this;
        }

        public Builder interfaceType(String interfaceType) {
            dto.interfaceType = interfaceType;
            return this;
        }

        public Builder sourceSystem(String sourceSystem) {
            dto.sourceSystem = sourceSystem;
            return this;
        }

        public Builder isCompensate(String isCompensate) {
            dto.isCompensate = isCompensate;
            return this;
        }

        /**
         * Returns the shared instance, not a copy.
         */
        public ExceptionDTO build() {
            return dto;
        }
    }
}
