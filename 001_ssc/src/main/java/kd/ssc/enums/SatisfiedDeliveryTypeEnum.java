/*
 * Pairs each questionnaire delivery type code with its display name, and looks up a type by its
 * code.
 */
package kd.ssc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 满意度问卷的投放类型：问卷平台的投放类型编码与本系统显示的名称
 */
public enum SatisfiedDeliveryTypeEnum {
    /**
     * Each name is resolved once, when the enum class initialises, unlike the bridge-based enums
     * whose names load on each call.
     */
    LINK("1", ResManager.loadKDString("链接", "SatisfiedDeliveryTypeEnum_0", "ssc-task-common")),
    SMS("2", ResManager.loadKDString("短信", "SatisfiedDeliveryTypeEnum_1", "ssc-task-common")),
    EMAIL("3", ResManager.loadKDString("邮件", "SatisfiedDeliveryTypeEnum_2", "ssc-task-common")),
    WECHAT("4", ResManager.loadKDString("微信", "SatisfiedDeliveryTypeEnum_3", "ssc-task-common")),
    QRCODE("5", ResManager.loadKDString("二维码", "SatisfiedDeliveryTypeEnum_4", "ssc-task-common"));

    private String code;
    private String name;

    SatisfiedDeliveryTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The type of a platform code; an unknown code returns null.
     */
    public static SatisfiedDeliveryTypeEnum getDeliveryType(String code) {
        for (SatisfiedDeliveryTypeEnum type : values()) {
            // code is never null, so a null argument matches nothing; an unlisted code such as "6"
            // also returns null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
