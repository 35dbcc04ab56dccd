/*
 * Mapping flag for bill fields, stored as "1" and "0". BillFieldSourceEnum.getMappedType picks one
 * value per field.
 */
package kd.ssc.smartApproval.enums;

/**
 * 单据字段的映射类型（字段映射配置的第二个表格）
 */
public enum BillFieldMappedTypeEnum {
    /**
     * 已映射
     */
    Mapped("1"),
    /**
     * 未映射
     */
    UnMapped("0");

    private final String value;

    BillFieldMappedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
