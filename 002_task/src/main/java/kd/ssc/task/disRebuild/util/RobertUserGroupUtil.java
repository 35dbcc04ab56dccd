/*
 * Looks up the robot user groups of a sharing center and decides whether a task may go to a robot
 * group again. Group loads go through loadRobertGroups, which filters on createorg and isrobots
 * and orders by id. The two isRobort overloads run exists queries instead of loading data. Both
 * redistribution checks end in isLocalRedistribute, which reads the group's redistributionnew
 * setting.
 */
package kd.ssc.task.disRebuild.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The robot user groups of a sharing center (task_usergroup with isrobots) and whether a task may
 * go (back) to a robot: a robot group whose redistributionnew holds "0" lets its robots take part
 * in redistribution.
 */
public class RobertUserGroupUtil {

    private static final String TASK_USERGROUP = "task_usergroup";

    /**
     * Lists the fields loaded for each group, entry rows included, so callers can read
     * redistributionnew and members without reloading the group.
     */
    private static final String ROBOT_GROUP_FIELDS = "id,number,createorg,isrobots,redistributionnew,entryentity.userfield,entryentity.usestatus";

    /**
     * 共享中心的机器人组（取第一个）
     */
    public static DynamicObject getRobertGroup(long sscId) {
        DynamicObject[] groups = loadRobertGroups(sscId);
        // Groups come back ordered by id, so this returns the group with the smallest id. It
        // returns null when the center has no robot group.
        return groups.length > 0 ? groups[0] : null;
    }

    /**
     * 共享中心的全部机器人组，key为用户组ID
     */
    public static Map<Long, DynamicObject> getRobertGroupMap(long sscId) {
        // Keys are group IDs, so each group appears once. An empty map means the center has no
        // robot group.
        Map<Long, DynamicObject> groupMap = new HashMap<>(4);
        for (DynamicObject group : loadRobertGroups(sscId)) {
            groupMap.put(group.getLong("id"), group);
        }
        return groupMap;
    }

    /**
     * 用户组是否为共享中心的机器人组
     */
    public static boolean isRobort(long sscId, long groupId) {
        QFilter filter = new QFilter("id", QCP.equals, groupId).and("createorg", QCP.equals, sscId)
                .and("isrobots", QCP.equals, Boolean.TRUE);
        return QueryServiceHelper.exists(TASK_USERGROUP, new QFilter[]{filter});
    }

    /**
     * 人员是否为共享中心机器人组中的机器人
     */
    public static boolean isRobort(long sscId, long groupId, long personId) {
        // Matches when any entry row of the group holds this person, whatever that row's usestatus
        // is.
        QFilter filter = new QFilter("id", QCP.equals, groupId).and("createorg", QCP.equals, sscId)
                .and("isrobots", QCP.equals, Boolean.TRUE).and("entryentity.userfield", QCP.equals, personId);
        return QueryServiceHelper.exists(TASK_USERGROUP, new QFilter[]{filter});
    }

    /**
     * 机器人处理过的任务能否再分配给该机器人组：机器人组设置了本地机器人参与再分配
     */
    public static boolean checkRedistribution(boolean isRobot, long personId, long groupId) {
        if (!isRobot) {
            return true;
        }
        // The null check means a group that cannot be loaded counts as not allowing
        // redistribution.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, TASK_USERGROUP, ROBOT_GROUP_FIELDS);
        return group != null && isLocalRedistribute(group);
    }

    /**
     * 人工处理过的任务能否分配给机器人组：没有机器人处理结果时可以；有时需机器人组设置了本地机器人参与再分配
     */
    public static boolean checkRedistributionByLocalNode(boolean isRobot, String autoProcessResult, DynamicObject robertGroup) {
        // Returns true for a robot, or when there is no auto-process result, without looking at
        // the group. Only a non-empty result depends on the group's setting.
        if (isRobot || StringUtils.isEmpty(autoProcessResult)) {
            return true;
        }
        return robertGroup != null && isLocalRedistribute(robertGroup);
    }

    private static boolean isLocalRedistribute(DynamicObject robotGroup) {
        String redistributionNew = robotGroup.getString("redistributionnew");
        // True when the value contains the character 0 anywhere. A null or empty value gives
        // false.
        return StringUtils.isNotEmpty(redistributionNew) && redistributionNew.contains("0");
    }

    private static DynamicObject[] loadRobertGroups(long sscId) {
        QFilter filter = new QFilter("createorg", QCP.equals, sscId).and("isrobots", QCP.equals, Boolean.TRUE);
        return BusinessDataServiceHelper.load(TASK_USERGROUP, ROBOT_GROUP_FIELDS, new QFilter[]{filter}, "id");
    }
}
