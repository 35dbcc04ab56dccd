/*
 * Defines the enable flag pair with string codes, Diable "0" and Enable "1"; both the type and
 * getValue are SdkDeprecated.
 */
package kd.ssc.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum EnableStatusEnum {
    Diable("0"),  //未启用
    Enable("1");  //启用

    private String strValue;

    EnableStatusEnum(String value) {
        this.strValue = value;
    }

    @SdkDeprecated
    public String getValue() {
        return strValue;
    }
}
