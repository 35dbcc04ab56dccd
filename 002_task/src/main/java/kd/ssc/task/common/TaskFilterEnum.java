/*
 * Holds two zero-valued filter constants, one Long and one String.
 */
package kd.ssc.task.common;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class TaskFilterEnum {
	public static final Long NOTQUACHECKTASK=0L;
	public static final String NOTAUTOPROCESS ="0";
}
