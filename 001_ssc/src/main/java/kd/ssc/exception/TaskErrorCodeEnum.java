/*
 * Defines the task error codes, each pairing a fixed code string with a bridge that supplies its
 * localized message when getMessage is called.
 */
package kd.ssc.exception;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * @Description 返回错误码的枚举
 **/
public enum TaskErrorCodeEnum {
    /**
     * C1xxx codes cover bill and task creation, C2xxx cover external-system attachment sync and
     * parameter saving, and C3xxx covers reflection. Each bridge takes the default text, a
     * resource key and a project, the same argument pattern ResManager.loadKDString uses.
     */
    C_BILLTYPE_NOTEXISTS("C1001",new MultiLangEnumBridge("业务单据不存在","TaskErrorCodeEnum_0","ssc-task-common")),
    C_TASKTYPE_NOTEXISTS("C1002",new MultiLangEnumBridge("任务类型不存在","TaskErrorCodeEnum_1","ssc-task-common")),
    C_BILLIMAGE_NOTEXISTS("C1003",new MultiLangEnumBridge("业务单据未上传影像","TaskErrorCodeEnum_2","ssc-task-common")),
    C_GETDATAENTITYTYPE_EXCEPTION("C1004",new MultiLangEnumBridge("获取元数据类型异常","TaskErrorCodeEnum_3","ssc-task-common")),
    C_BILLTASK_EXISTS("C1005",new MultiLangEnumBridge("重复创建任务","TaskErrorCodeEnum_4","ssc-task-common")),
    C_EXTERNALSYSTEM_SYNCATTA_EXCEPTION("C2001",new MultiLangEnumBridge("同步外部系统附件异常","TaskErrorCodeEnum_5","ssc-task-common")),
    C_EXTERNALSYSTEM_SAVEPARAM_EXCEPTION("C2002",new MultiLangEnumBridge("保存“外部系统扩展参数”异常。","TaskErrorCodeEnum_6","ssc-task-common")),
    C_REFLECT_EXCEPTION("C3001",new MultiLangEnumBridge("反射异常","TaskErrorCodeEnum_7","ssc-task-common"));

    private TaskErrorCodeEnum(String code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    private String code;

    private MultiLangEnumBridge bridge;

    public String getCode() {
        return code;
    }

    /**
     * The text is requested from the bridge on every call and never stored; only the code is a
     * plain field.
     */
    public String getMessage() {
        return bridge.loadKDString();
    }


}
