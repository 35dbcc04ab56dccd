/*
 * Holds error code strings, each built by putting the "SSC_" prefix before a number, e.g.
 * EVENT_EXCEPTION is "SSC_1004".
 */
package kd.ssc.enums.approveRebuild;

public class ErrCodeConstant {
    private static final String CODE_PRE = "SSC_";

    /**
     * All of these are compile-time constants, so other classes embed the text when they are built
     * and must be recompiled after a value here changes.
     */
    public static final String DEFAULT_ERR = CODE_PRE + "400";

    public static final String PARAM_EMPTY = CODE_PRE + "1001";
    public static final String SYSTEM_EXCEPTION = CODE_PRE + "1002";
    public static final String GETLOCK_FAILURE = CODE_PRE + "1003";
    public static final String EVENT_EXCEPTION = CODE_PRE + "1004";  //发送事件异常

    public static final String BUSINESS_VERIFY = CODE_PRE + "2001";
    public static final String TASK_EMPTY = CODE_PRE + "2002";  //当前任务不存在
    public static final String PERSON_ERR = CODE_PRE + "2003";
    public static final String BILLOP_PARAM_EMPTY = CODE_PRE + "2004";
    public static final String BILLOP_ERR = CODE_PRE + "2005";

    public static final String BATCH_BUSINESS_ERR = CODE_PRE + "3001";
}
