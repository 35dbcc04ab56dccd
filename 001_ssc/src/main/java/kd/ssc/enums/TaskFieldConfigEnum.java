/*
 * Lists the task-pool display fields by key with localized names, and collects the keys of the
 * base fields into one set.
 */
package kd.ssc.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 任务字段配置：业务单据字段映射分录中任务池显示字段的取值。
 */
public enum TaskFieldConfigEnum {

    ORG("10", new MultiLangEnumBridge("组织", "TaskFieldConfigEnum_0", "ssc-task-common")),
    APPLIER("11", new MultiLangEnumBridge("申请人", "TaskFieldConfigEnum_1", "ssc-task-common"));

    /**
     * 基础字段：人力共享中心只提供这些字段。
     */
    public static final Set<String> baseFieldsSet = new HashSet<>(Arrays.asList(ORG.getFieldKey(), APPLIER.getFieldKey()));

    private String fieldKey;
    private MultiLangEnumBridge bridge;

    TaskFieldConfigEnum(String fieldKey, MultiLangEnumBridge bridge) {
        this.fieldKey = fieldKey;
        this.bridge = bridge;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return bridge.loadKDString();
    }
}
