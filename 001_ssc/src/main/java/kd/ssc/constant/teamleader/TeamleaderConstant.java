/*
 * Holds two admin role identifiers, the error-page and user-group form keys, the entry key and the
 * field names for the group-leader setting.
 */
package kd.ssc.constant.teamleader;

/**
 * TASK_USERGROUP repeats the value of EntityName.ENTITY_USERGROUP.
 */
public class TeamleaderConstant {
    // 影像管家管理员角色ID
    public static final String SSCADMINROLEID = "HXLFBW8ZGNH";

    //智能影像管理员角色ID
    public static final String SOMADMINROLEID = "/JFEAD2U2A1R";

    //错误协助界面
    public static final String ERRORPAGE = "task_errorpage";
    //非影像管家（云之家）处理
    public static final String NO_SSC_ERROR_PAGE = "task_nossc_errorpage";
    //用户组表单
    public static final String TASK_USERGROUP = "task_usergroup";
    //分录实体标识
    public static final String  ENTRYENTITY = "entryentity";
    //启用字段名
    public static final String IS_TEAMLEADEROPEN = "usegrouptl";

    public static final String GROUP_LEADER_CTL = "groupleaderctl";

}
