/*
 * Lists the calculation factor fields, each with a string key and a multilingual display name, and
 * finds a field by its key.
 */
package kd.ssc.enums.achieve;

import kd.ssc.enums.MultiLangEnumBridge;

public enum CalFactorFieldConfigEnum {

    ACHIEVE_ACCESS_TIME("0",new MultiLangEnumBridge("绩效考核时间","CalFactorFieldConfigEnum_0","ssc-task-common")),
    ACHIEVE_USER("1",new MultiLangEnumBridge("用户","CalFactorFieldConfigEnum_1","ssc-task-common")),
    ACHIEVE_SSC("2",new MultiLangEnumBridge("共享中心","CalFactorFieldConfigEnum_2","ssc-task-common")),
    ACHIEVE_WORK_GROUP("3",new MultiLangEnumBridge("工作组","CalFactorFieldConfigEnum_3","ssc-task-common"));


    private String fieldKey;
    private MultiLangEnumBridge bridge;

    CalFactorFieldConfigEnum(String fieldKey,MultiLangEnumBridge bridge) {
        this.fieldKey = fieldKey;
        this.bridge = bridge;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Asks the bridge for the text on every call; no name is stored in the enum.
     */
    public String getFieldName() {
        return bridge.loadKDString();
    }

    /**
     * Scans all four constants in order and returns null when no key matches, including for a null
     * key, so callers must check the result.
     */
    public static CalFactorFieldConfigEnum getFactorFieldConfig(String fieldKey) {
        for(CalFactorFieldConfigEnum type : CalFactorFieldConfigEnum.values()){
            if(type.getFieldKey().equals(fieldKey)){
                return type;
            }
        }
        return null;
    }
}
