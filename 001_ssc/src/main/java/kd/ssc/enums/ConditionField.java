/*
 * Maps condition field keys to a ConditionFieldType; only the task-bill priority key is listed.
 */
package kd.ssc.enums;

public enum ConditionField {

    //常用条件字段
    TASK_TASKBILL_TASKPRIORITY("task_taskbill_taskPriority", ConditionFieldType.COMMON_CONDITION);

    private String fieldKey;
    private ConditionFieldType type;

    ConditionField(String fieldKey,ConditionFieldType type) {
        this.fieldKey = fieldKey;
        this.type = type;
    }
    public ConditionFieldType getType(){
        return this.type;
    }
    public String getFieldKey() {
        return fieldKey;
    }
    /**
     * Scans the constants for an exact, case-sensitive key match; unknown or null keys fall back
     * to COMMON_CONDITION, so at present every key yields that type.
     */
    public static ConditionFieldType getTypeByFiled(String fieldKey){
        for (ConditionField value : ConditionField.values()) {
            if(value.getFieldKey().equals(fieldKey)){
                return value.getType();
            }
        }
        return ConditionFieldType.COMMON_CONDITION;
    }
}
