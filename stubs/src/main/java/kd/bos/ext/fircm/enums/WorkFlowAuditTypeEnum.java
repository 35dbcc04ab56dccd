// Stand-in for the host platform's enum: how a workflow task was audited, for the credit management.
package kd.bos.ext.fircm.enums;

public enum WorkFlowAuditTypeEnum {
    APPROVE("approve"), REJECT("reject");

    private final String code;

    WorkFlowAuditTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
