/*
 * Gives each instance state a fixed integer code, read through getValue for storage and
 * comparison.
 */
package kd.ssc.task.partask.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum FlowInstEnum {
    PROCESSING(0),

    SUCCESS(1),

    FAILED(2),

    REPULSE(3);

    private int value;

    FlowInstEnum(int value) {
        this.value = value;

    }

    public int getValue() {
        return value;
    }
}
