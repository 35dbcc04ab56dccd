/*
 * Names two task list kinds by string code and finds one by its code.
 */
package kd.ssc.enums.approveRebuild;

/**
 * priority和downAdjust枚举类
 */
public enum  PriorityDownAdjustEnum {

    MY_TASK_LIST("1"),
    ADMIN_TASK_LIST("2");

    private String value;

    PriorityDownAdjustEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the constant whose code equals the argument, e.g. "2" gives ADMIN_TASK_LIST; any
     * other code, or null, gives null.
     */
    public static PriorityDownAdjustEnum getEnumByValue(String value){
        for(PriorityDownAdjustEnum priorityDownAdjustEnum :PriorityDownAdjustEnum.values()){
            if(priorityDownAdjustEnum.getValue().equals(value)){
                return priorityDownAdjustEnum;
            }
        }
        return null;
    }
}
