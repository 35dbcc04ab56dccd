/*
 * Assigns each node state a fixed integer code from 0 to 4, read through getValue for storage or
 * comparison.
 */
package kd.ssc.task.partask.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum  InstNodeEnum {

    PROCESSING(0),

    COMPLETED(1),

    RETURN(2),

    TERMINATION(3),

    FAILED(4);   // 失败

    private int value;

    InstNodeEnum(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
