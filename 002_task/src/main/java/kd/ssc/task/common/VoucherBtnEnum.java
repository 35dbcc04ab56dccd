/*
 * Maps each voucher action button to a numeric-string code, a form control key and a
 * multi-language caption, and lets callers look up the caption by code.
 */
package kd.ssc.task.common;

import kd.ssc.enums.MultiLangEnumBridge;

public enum VoucherBtnEnum {
    /**
     * 预览
     */
    PREVIEW_VOUCHER("1", "viewvoucherbtn", new MultiLangEnumBridge("预览凭证", "VoucherBtnEnum_0", "ssc-task-formplugin")),
    /**
     * 查看
     */
    CHECK_VOUCHER("2", "checkvoucherbtn", new MultiLangEnumBridge("查看凭证", "VoucherBtnEnum_1", "ssc-task-formplugin")),
    /**
     * 生成
     */
    SAVE_VOUCHER("3", "savevoucherbtn", new MultiLangEnumBridge("生成凭证", "VoucherBtnEnum_2", "ssc-task-formplugin")),
    /**
     * 删除
     */
    DELETE_VOUCHER("4", "deletevoucherbtn",  new MultiLangEnumBridge("删除凭证", "VoucherBtnEnum_3", "ssc-task-formplugin"));

    private String code;

    private String value;

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    VoucherBtnEnum(String code, String value, MultiLangEnumBridge bridge){
        this.code = code;
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Holds the caption resource; getDesc resolves it through loadKDString on each call rather
     * than storing a resolved string.
     */
    private MultiLangEnumBridge bridge;

    public String getDesc() {
        return bridge.loadKDString();
    }

    /**
     * Scans the constants in declaration order and returns the first caption whose code equals the
     * argument. Because equals is called on the constant's code, a null argument matches nothing,
     * and so does an unknown code such as "5"; both yield the empty string rather than null.
     */
    public static String getDescByCode(String code) {
        for (VoucherBtnEnum voucherBtnEnum : VoucherBtnEnum.values()) {
            if (voucherBtnEnum.getCode().equals(code)) {
                return voucherBtnEnum.getDesc();
            }
        }
        return "";
    }


}
