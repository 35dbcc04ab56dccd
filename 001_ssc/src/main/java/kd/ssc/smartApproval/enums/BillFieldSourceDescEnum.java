/*
 * Gives a localized description for fourteen bill-field sources, keyed by the constant's name.
 * Those names match the field names in BillFieldSourceEnum. The lookup compares the given field
 * name with each name and loads the text in the current language.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 单据字段来源的说明（算法详情中字段相关性的描述）
 */
public enum BillFieldSourceDescEnum {
    /**
     * Constant names must equal the field names exactly, including case, because the lookup uses
     * name().
     */
    fbilltypeid(new MultiLangEnumBridge("任务所属单据的类型", "BillFieldSourceDescEnum_0", "ssc-task-common")),
    frecordtype(new MultiLangEnumBridge("提交任务的单据实体", "BillFieldSourceDescEnum_1", "ssc-task-common")),
    forgid(new MultiLangEnumBridge("单据的申请组织", "BillFieldSourceDescEnum_2", "ssc-task-common")),
    fsscid(new MultiLangEnumBridge("处理任务的共享中心", "BillFieldSourceDescEnum_3", "ssc-task-common")),
    fcreatorid(new MultiLangEnumBridge("单据的创建人", "BillFieldSourceDescEnum_4", "ssc-task-common")),
    fuser(new MultiLangEnumBridge("处理任务的审核人", "BillFieldSourceDescEnum_5", "ssc-task-common")),
    ffeetype(new MultiLangEnumBridge("单据的费用类型", "BillFieldSourceDescEnum_6", "ssc-task-common")),
    fcreditlevel(new MultiLangEnumBridge("申请人的信用等级", "BillFieldSourceDescEnum_7", "ssc-task-common")),
    forgpatternid(new MultiLangEnumBridge("申请组织的组织形态", "BillFieldSourceDescEnum_8", "ssc-task-common")),
    fusertype(new MultiLangEnumBridge("申请人的用户类型", "BillFieldSourceDescEnum_9", "ssc-task-common")),
    withdrawal(new MultiLangEnumBridge("历史任务的退单原因", "BillFieldSourceDescEnum_10", "ssc-task-common")),
    breakrule(new MultiLangEnumBridge("历史任务的违规规则", "BillFieldSourceDescEnum_11", "ssc-task-common")),
    operation(new MultiLangEnumBridge("历史任务的退回操作", "BillFieldSourceDescEnum_12", "ssc-task-common")),
    fstate(new MultiLangEnumBridge("历史任务的处理状态", "BillFieldSourceDescEnum_13", "ssc-task-common"));

    private final MultiLangEnumBridge bridge;

    BillFieldSourceDescEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 字段名对应的说明，没有说明的字段为空串
     */
    public static String getDescriptionByName(String fieldName) {
        // Fields present in BillFieldSourceEnum but absent here get the empty string. Example:
        // "forgid" returns the description of the applying organization, while "famount" returns
        // "". A null name also returns "".
        for (BillFieldSourceDescEnum e : values()) {
            if (e.name().equals(fieldName)) {
                return e.bridge.loadKDString();
            }
        }
        return "";
    }
}
