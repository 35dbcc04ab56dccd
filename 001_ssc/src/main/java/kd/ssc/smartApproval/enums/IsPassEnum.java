/*
 * Pass or fail verdict used for predictions and insight results. Each constant carries its stored
 * code ("1" or "0"), a multi-language label and an icon path for display.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 审核是否通过（预测结果、洞察结果）
 */
public enum IsPassEnum {
    /**
     * 通过
     */
    pass("1", new MultiLangEnumBridge("通过", "IsPassEnum_0", "ssc-task-common"), "/icons/pc/state/pass_36_36.png"),
    /**
     * 不通过
     */
    unPass("0", new MultiLangEnumBridge("不通过", "IsPassEnum_1", "ssc-task-common"), "/icons/pc/state/unpass_36_36.png");

    private final String value;
    private final MultiLangEnumBridge bridge;
    private final String imageKey;

    IsPassEnum(String value, MultiLangEnumBridge bridge, String imageKey) {
        this.value = value;
        this.bridge = bridge;
        this.imageKey = imageKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label is resolved through the multi-language bridge on every call, not cached in the
     * constant.
     */
    public String getText() {
        return bridge.loadKDString();
    }

    public String getImageKey() {
        return imageKey;
    }

    /**
     * 按值取，未知值为 null
     */
    public static IsPassEnum getByValue(String value) {
        // Scans both constants in turn. A null or unknown value returns null, because equals is
        // called on the constant's own code.
        for (IsPassEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
