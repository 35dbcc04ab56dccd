/*
 * Names the three data change kinds, insert, update and delete, by lowercase key.
 */
package kd.ssc.eventSend.entity;

/**
 * 数据变更类型
 */
public enum DataChangeTypeEnum {
    INSERT("insert"),
    UPDATE("update"),
    DELETE("delete");

    private final String value;

    DataChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
