/*
 * Holds the performance-scheme entity keys, the string codes stored in their selector fields and
 * the field names the scheme uses, plus a helper that joins field names into one comma-separated
 * select list. The field names come in four parallel families (PO, CP, LR and CC), each with an
 * achieve id, a weight, an entry entity, a unit and a target-type key, so a new family needs all
 * five.
 */
package kd.ssc.constant.achieve;

public class AchieveConstant {

    // 实体
    // 绩效方案 ssc_achievescheme
    public static final String SSC_ACHIEVESCHEME = "ssc_achievescheme";
    // 排班 ssc_userondutytime
    public static final String SSC_USERONDUTYTIME = "ssc_userondutytime";
    // 跨组统计人员选择 ssc_usertimeselect
    public static final String SSC_USERTIMESELECT = "ssc_usertimeselect";
    // 考核周期 ssc_assessperiod
    public static final String SSC_ASSESSPERIOD = "ssc_assessperiod";
    // 在线工作量 ssc_workloadonline
    public static final String SSC_WORKLOADONLINE = "ssc_workloadonline";
    // 人效达成 ssc_achieveevalute
    public static final String SSC_ACHIEVEEVALUTE = "ssc_achieveevalute";
    // 目标查询 ssc_achievetarget
    public static final String SSC_ACHIEVETARGET = "ssc_achievetarget";
    // 质检人效
    public static final String SSC_TASKEFFECTQUALITY = "ssc_taskeffectquality";
    // 个人日报绩效
    public static final String SSC_EMPLOYEEACHIEVERPT = "ssc_employeeachieverpt";
    // 额外积分录入
    public static final String SSC_EXTRAPOINT = "ssc_extrapoints";
    // 绩效异常闭环
    public static final String SSC_ACHIEVEEXCEPTION = "ssc_achieveexception";
    //绩效计算日志明细
    public static final String SSC_ACHIEVELOGDETAIL = "ssc_achievelogdetail";

    // 考核对象
    public static final String GROUP = "1";
    /**
     * The assess-object codes are GROUP "1", USER "2" and ROLE "3", stored as strings, so compare
     * them with equals.
     */
    public static final String USER = "2";
    public static final String ROLE = "3";

    // 考核周期
    public static final String MONTH = "1";
    /**
     * The period codes MONTH to YEAR reuse "1" to "4" and overlap the object codes, so a code
     * means nothing without its field: "1" is GROUP as an object but MONTH as a period.
     */
    public static final String QUARTER = "2";
    public static final String HALFYEAR = "3";
    public static final String YEAR = "4";

    // 质检绩效方案 关联字段
    public static final String GROUP_IDS = "groupids";
    public static final String USER_IDS = "userids";
    public static final String ROLE_IDS = "roleids";
    public static final String WORKGROUPS = "workgroups";
    public static final String PO_ACHIEVE = "poachieveid";
    public static final String CP_ACHIEVE = "cpachieveid";
    public static final String LR_ACHIEVE = "lrachieveid";
    public static final String CC_ACHIEVE = "ccachieveid";
    public static final String PO_WEIGHT = "poweight";
    public static final String CP_WEIGHT = "cpweight";
    public static final String LR_WEIGHT = "lrweight";
    public static final String CC_WEIGHT = "ccweight";
    public static final String ASSESSOBJECT = "assessobject";
    public static final String ASSESSNAME = "assessname";
    //分录实体
    public static final String PO_ACHIEVE_ENTRY = "entryentity_po";
    public static final String CP_ACHIEVE_ENTRY = "entryentity_cp";
    public static final String LR_ACHIEVE_ENTRY = "entryentity_lr";
    public static final String CC_ACHIEVE_ENTRY = "entryentity_cc";
    //绩效关联单位
    public static final String PO_ACHIEVE_UNIT = "pounitid";
    public static final String CP_ACHIEVE_UNIT = "cpunitid";
    public static final String LR_ACHIEVE_UNIT = "lrunitid";
    public static final String CC_ACHIEVE_UNIT = "ccunitid";
    //排班标准周期分录
    public static final String PEROID_MONTH = "assess_month";
    /**
     * There is one assess_ entry key per period, matching the four period codes above by name.
     */
    public static final String PEROID_QUARTER = "assess_quarter";
    public static final String PEROID_HALFYEAR = "assess_halfyear";
    public static final String PEROID_YEAR = "assess_year";
    /**
     * UNTIID holds unitid, the bare form of the family unit keys such as pounitid.
     */
    public static final String UNTIID = "unitid";
    public static final String PO_ACHIEVE_TARGETTYPE = "potargettype";
    public static final String CP_ACHIEVE_TARGETTYPE = "cptargettype";
    public static final String LR_ACHIEVE_TARGETTYPE = "lrtargettype";
    public static final String CC_ACHIEVE_TARGETTYPE = "cctargettype";

    /**
     * Joins the given names with commas in argument order; for example,
     * buildSelectField(GROUP_IDS, USER_IDS) gives "groupids,userids". A null element becomes the
     * text null, and a null array throws NullPointerException.
     */
    public static String buildSelectField(String... field) {
        return String.join(",", field);
    }
}
