/*
 * Names the source system of an exception; the value is the same as the constant's name.
 */
package kd.ssc.exception.enums;

/**
 * 发生异常的来源系统
 */
public enum SourceSystemEnum {
    NextGeneration("NextGeneration");

    private String value;

    SourceSystemEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
