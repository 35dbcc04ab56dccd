/*
 * Single application key, "hstc", for HR shared tasks, read through getValue.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 应用
 */
public enum AppTypeEnum {

    HSTC("hstc");  //人力共享任务

    private String value;

    AppTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
