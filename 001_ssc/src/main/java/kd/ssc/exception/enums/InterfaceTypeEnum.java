/*
 * Names the interface where an exception happened; the value equals the constant's name.
 */
package kd.ssc.exception.enums;

/**
 * 发生异常的接口
 */
public enum InterfaceTypeEnum {
    SSCTask("SSCTask");

    private String value;

    InterfaceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
