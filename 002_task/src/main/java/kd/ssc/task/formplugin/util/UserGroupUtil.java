/*
 * Every method reads the task_usergroup data. allMyManageGroup builds on getManageGroup: it
 * gathers the managed groups over the distinct centers of the selected tasks and warns on the view
 * when a task's group falls outside them.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;

/**
 * User groups as the team-leader rights see them: the groups a user manages in a center, the
 * centers where he leads a group, and whether a group is a robot group.
 */
public class UserGroupUtil {

    private static final String TASK_USERGROUP = "task_usergroup";

    /**
     * 当前用户管理的用户组：共享中心开启组长管理时为用户任组长的组，否则为共享中心全部用户组
     */
    public static HashSet<Long> getManageGroup(String sscId, String userId) {
        // sscId and userId must be numeric text, or Long.valueOf throws.
        QFilter filter = new QFilter("createorg", QCP.equals, Long.valueOf(sscId));
        if (TeamLeaderApi.isOpenTeamleader(sscId)) {
            filter.and("entryentity.userfield", QCP.equals, Long.valueOf(userId));
            filter.and("entryentity.teamleader", QCP.equals, Boolean.TRUE);
        }
        DynamicObjectCollection groups = QueryServiceHelper.query(TASK_USERGROUP, "id", new QFilter[]{filter});
        // The set keeps each group id once, even if the query returns it more than once.
        HashSet<Long> groupIds = new HashSet<>(groups.size());
        for (DynamicObject group : groups) {
            groupIds.add(group.getLong("id"));
        }
        return groupIds;
    }

    /**
     * 用户任组长的用户组所在的共享中心
     */
    public static HashSet<String> getManageSsc(Long userId) {
        QFilter filter = new QFilter("entryentity.userfield", QCP.equals, userId);
        filter.and("entryentity.teamleader", QCP.equals, Boolean.TRUE);
        DynamicObjectCollection groups = QueryServiceHelper.query(TASK_USERGROUP, "createorg", new QFilter[]{filter});
        HashSet<String> sscIds = new HashSet<>(groups.size());
        for (DynamicObject group : groups) {
            // Center ids come back as text, the same form as the sscId that getManageGroup takes.
            sscIds.add(group.getString("createorg"));
        }
        return sscIds;
    }

    /**
     * 所选任务的用户组是否都在当前用户管理的组内，不是时提示
     */
    public static boolean allMyManageGroup(List<String> sscList, Set<Long> userGroupSet, IFormView view) {
        String userId = String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId());
        Set<Long> manageGroups = new HashSet<>();
        // Copying into a set queries each center once, even when many selected tasks share it.
        for (String sscId : new HashSet<>(sscList)) {
            manageGroups.addAll(getManageGroup(sscId, userId));
        }
        // An empty userGroupSet always passes. One unmanaged group is enough to show the tip and
        // return false.
        if (!manageGroups.containsAll(userGroupSet)) {
            view.showTipNotification(ResManager.loadKDString("所选任务存在不属于您管理的用户组的任务，请重新选择。",
                    "UserGroupUtil_0", "ssc-task-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 是否机器人组
     */
    public static boolean isRobotGroup(Long userGroupId) {
        // Null or 0 means no group and returns false without a query.
        if (userGroupId == null || userGroupId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", QCP.equals, userGroupId).and("isrobots", QCP.equals, Boolean.TRUE);
        return QueryServiceHelper.exists(TASK_USERGROUP, new QFilter[]{filter});
    }
}
