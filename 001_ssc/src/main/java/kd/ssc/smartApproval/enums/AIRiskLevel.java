/*
 * Three risk levels, each with a localized label, an icon path and a hex text color for display.
 * getText resolves the label in the current language on every call.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 智能审核助手的风险等级：背景图、文字、文字颜色
 */
public enum AIRiskLevel {
    /**
     * Declared from LOW to HIGH, so the ordinal rises with the risk.
     */
    LOW(new MultiLangEnumBridge("低风险", "AIRiskLevel_0", "ssc-task-common"), "/icons/pc/state/risk_low.png", "#1BA854"),
    MIDDLE(new MultiLangEnumBridge("中风险", "AIRiskLevel_1", "ssc-task-common"), "/icons/pc/state/risk_middle.png", "#FF991C"),
    HIGH(new MultiLangEnumBridge("高风险", "AIRiskLevel_2", "ssc-task-common"), "/icons/pc/state/risk_high.png", "#FB2323");

    private final MultiLangEnumBridge bridge;
    private final String backgroundImgKey;
    private final String color;

    AIRiskLevel(MultiLangEnumBridge bridge, String backgroundImgKey, String color) {
        this.bridge = bridge;
        this.backgroundImgKey = backgroundImgKey;
        this.color = color;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    public String getBackgroundImgKey() {
        return backgroundImgKey;
    }

    public String getColor() {
        return color;
    }
}
