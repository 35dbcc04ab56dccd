/*
 * Shared constants for satisfaction evaluation: five rating labels loaded through ResManager, the
 * field list for reading an evaluation record with its entry rows, and keys for buttons and for
 * rating, reason and text controls. Many keys are prefixes or suffixes joined to a number, so
 * RATE_AP_PREFIX plus 1 plus RATE_NUM_SUFFIX gives "rateap1value", the same as RATEAP_VALUE1.
 */
package kd.ssc.task.satisfactionevaluation.common;

import kd.bos.dataentity.resource.ResManager;

public class EvaluateCommonFields {
    //评分
    public static final String VERY_BAD = ResManager.loadKDString("非常差","EvaluateCommonFields_0","ssc-task-formplugin",new Object[0]);
    /**
     * Labels run from lowest to highest rating and are loaded once, when the class is initialized.
     */
    public static final String BAD = ResManager.loadKDString("较差","EvaluateCommonFields_1","ssc-task-formplugin",new Object[0]);
    public static final String NORMAL = ResManager.loadKDString("一般","EvaluateCommonFields_2","ssc-task-formplugin",new Object[0]);
    public static final String SATISFIED = ResManager.loadKDString("满意","EvaluateCommonFields_3","ssc-task-formplugin",new Object[0]);
    public static final String VERY_SATISFIED = ResManager.loadKDString("非常满意","EvaluateCommonFields_4","ssc-task-formplugin",new Object[0]);

    /**
     * Comma-separated with no spaces; the entryentity-qualified names are read from each entry
     * row.
     */
    public static final String SELECT_FIELD = "id,evaluativedimension,opinion,isattachments,entryentity.sscuser,entryentity.stars,entryentity.unsatisfiedreason,entryentity.othertext";// 查询字段
    public static final String ENTIRETY_CONTROL = "dimension1";

    public static final String BTN_CLOSE = "btn_close";
    public static final String BTN_CANCEL = "btn_cancel";
    public static final String BTN_OK = "btn_ok";

    public static final String ENTRY_KEY = "entryentity";
    /**
     * Same form as DIMENSION_PREFIX followed by a number, here 11.
     */
    public static final String SSC_STAFF_CONTROL = "dimension11";
    public static final String RATE1 = "rateap1";
    public static final String REASON_PREFIX1 = "reason1";
    public static final String RATEAP_VALUE1 = "rateap1value";
    public static final String TEXT1 = "text1";

    public static final String DIMENSION_FLEX_PREFIX = "dimensionflex";
    public static final String TEXT_PREFIX = "text";
    public static final String RATE_AP_PREFIX = "rateap";
    public static final String RATE_NUM_SUFFIX = "value";
    public static final String REASON_PREFIX = "reason";
    public static final String DIMENSION_PREFIX = "dimension";
    /**
     * Kept as a string of digits, not a number.
     */
    public static final String OTHER_ID_STR = "2121868488917593088";

    public static final String USER_FLEX_PREFIX = "flexuser";
    public static final String USER_PREFIX = "user";
    public static final String USER_RATE_PREFIX = "userrate";
    public static final String USER_REASON_PREFIX = "userreason";
    public static final String USER_TEXT_PREFIX = "usertext";

    public static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

    /**
     * HH is the 24-hour clock, so afternoon times show as 13 to 23.
     */
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

}
