/*
 * Catalogues the thirty-one bill fields the algorithm models can use. Each has a numeric code held
 * as a string, a field name and a localized label. Lookups work by code, by field name or by the
 * label in the current language. getMappedType derives the mapping flag from the code. For each of
 * the first fourteen, BillFieldSourceDescEnum holds a longer description under the same name.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 算法模型使用的单据字段来源：编码、字段名、名称
 */
public enum BillFieldSourceEnum {
    /**
     * Codes run from "0" to "30" in declaration order. Each constant's name equals its fieldName.
     */
    fbilltypeid("0", "fbilltypeid", new MultiLangEnumBridge("单据类型", "BillFieldSourceEnum_0", "ssc-task-common")),
    frecordtype("1", "frecordtype", new MultiLangEnumBridge("单据实体", "BillFieldSourceEnum_1", "ssc-task-common")),
    forgid("2", "forgid", new MultiLangEnumBridge("申请组织", "BillFieldSourceEnum_2", "ssc-task-common")),
    fsscid("3", "fsscid", new MultiLangEnumBridge("共享中心", "BillFieldSourceEnum_3", "ssc-task-common")),
    fcreatorid("4", "fcreatorid", new MultiLangEnumBridge("单据创建人", "BillFieldSourceEnum_4", "ssc-task-common")),
    fuser("5", "fuser", new MultiLangEnumBridge("处理人", "BillFieldSourceEnum_5", "ssc-task-common")),
    ffeetype("6", "ffeetype", new MultiLangEnumBridge("费用类型", "BillFieldSourceEnum_6", "ssc-task-common")),
    fcreditlevel("7", "fcreditlevel", new MultiLangEnumBridge("信用等级", "BillFieldSourceEnum_7", "ssc-task-common")),
    forgpatternid("8", "forgpatternid", new MultiLangEnumBridge("组织形态", "BillFieldSourceEnum_8", "ssc-task-common")),
    fusertype("9", "fusertype", new MultiLangEnumBridge("用户类型", "BillFieldSourceEnum_9", "ssc-task-common")),
    withdrawal("10", "withdrawal", new MultiLangEnumBridge("退单原因", "BillFieldSourceEnum_10", "ssc-task-common")),
    breakrule("11", "breakrule", new MultiLangEnumBridge("违规规则", "BillFieldSourceEnum_11", "ssc-task-common")),
    operation("12", "operation", new MultiLangEnumBridge("退回操作", "BillFieldSourceEnum_12", "ssc-task-common")),
    fstate("13", "fstate", new MultiLangEnumBridge("任务状态", "BillFieldSourceEnum_13", "ssc-task-common")),
    famount("14", "famount", new MultiLangEnumBridge("单据金额", "BillFieldSourceEnum_14", "ssc-task-common")),
    fcurrency("15", "fcurrency", new MultiLangEnumBridge("币别", "BillFieldSourceEnum_15", "ssc-task-common")),
    fcompanyid("16", "fcompanyid", new MultiLangEnumBridge("公司", "BillFieldSourceEnum_16", "ssc-task-common")),
    fdeptid("17", "fdeptid", new MultiLangEnumBridge("部门", "BillFieldSourceEnum_17", "ssc-task-common")),
    fapplierid("18", "fapplierid", new MultiLangEnumBridge("申请人", "BillFieldSourceEnum_18", "ssc-task-common")),
    fbizdate("19", "fbizdate", new MultiLangEnumBridge("业务日期", "BillFieldSourceEnum_19", "ssc-task-common")),
    fcreatetime("20", "fcreatetime", new MultiLangEnumBridge("创建时间", "BillFieldSourceEnum_20", "ssc-task-common")),
    fsubmittime("21", "fsubmittime", new MultiLangEnumBridge("提交时间", "BillFieldSourceEnum_21", "ssc-task-common")),
    fpriority("22", "fpriority", new MultiLangEnumBridge("优先级", "BillFieldSourceEnum_22", "ssc-task-common")),
    fattachcount("23", "fattachcount", new MultiLangEnumBridge("附件数", "BillFieldSourceEnum_23", "ssc-task-common")),
    fimagecount("24", "fimagecount", new MultiLangEnumBridge("影像数", "BillFieldSourceEnum_24", "ssc-task-common")),
    fpaymode("25", "fpaymode", new MultiLangEnumBridge("付款方式", "BillFieldSourceEnum_25", "ssc-task-common")),
    fpayee("26", "fpayee", new MultiLangEnumBridge("收款人", "BillFieldSourceEnum_26", "ssc-task-common")),
    fproject("27", "fproject", new MultiLangEnumBridge("项目", "BillFieldSourceEnum_27", "ssc-task-common")),
    fcostcenter("28", "fcostcenter", new MultiLangEnumBridge("成本中心", "BillFieldSourceEnum_28", "ssc-task-common")),
    fcontract("29", "fcontract", new MultiLangEnumBridge("合同", "BillFieldSourceEnum_29", "ssc-task-common")),
    fdescription("30", "fdescription", new MultiLangEnumBridge("事由", "BillFieldSourceEnum_30", "ssc-task-common"));

    /**
     * Compared by exact string equality in getBillFieldSource, so "01" would not match "1".
     */
    private final String code;
    private final String fieldName;
    private final MultiLangEnumBridge bridge;

    BillFieldSourceEnum(String code, String fieldName, MultiLangEnumBridge bridge) {
        this.code = code;
        this.fieldName = fieldName;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getFieldName() {
        return fieldName;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * 映射类型：单据类型、单据实体、申请组织（编码 0 至 2）由任务带出，为已映射；其余字段未映射
     */
    public BillFieldMappedTypeEnum getMappedType() {
        // Example: fsscid has code "3", and 3 <= 2 is false, so it is UnMapped; forgid with "2"
        // gives Mapped. A constant whose code is not a number would make this throw
        // NumberFormatException.
        return Integer.parseInt(code) <= 2 ? BillFieldMappedTypeEnum.Mapped : BillFieldMappedTypeEnum.UnMapped;
    }

    /**
     * Returns null for an unknown or null code, so callers must check the result.
     */
    public static BillFieldSourceEnum getBillFieldSource(String code) {
        for (BillFieldSourceEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 字段名对应的名称；未知字段原样返回
     */
    public static String getBillFieldSourceName(String fieldName) {
        // Matches fieldName rather than the constant name, though the two are equal for every
        // constant. Example: "fcurrency" returns the localized currency label, while "foo" comes
        // back as "foo".
        for (BillFieldSourceEnum e : values()) {
            if (e.fieldName.equals(fieldName)) {
                return e.bridge.loadKDString();
            }
        }
        return fieldName;
    }

    /**
     * 按名称取字段来源，没有时为 null
     */
    public static BillFieldSourceEnum getBillFieldSourceByName(String name) {
        // The label is loaded in the current language on each iteration, so text saved under
        // another language does not match and null is returned. Duplicate labels would resolve to
        // the first constant in declaration order; the default texts shown are all distinct.
        for (BillFieldSourceEnum e : values()) {
            if (e.bridge.loadKDString().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
