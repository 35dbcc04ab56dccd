/*
 * Decides whether a task's matched handler is a robot and answers questions about robot user
 * groups. prepareData loads the user groups flagged isrobots, filtered by CommonFilterUtil on the
 * member field, and fills three things: the set of robot user ids, each group's members and each
 * group's owning shared service center. It then reads one app parameter per center to learn
 * whether robots there distribute to on-duty staff. After that, match, isRobort, isRobortGroup,
 * getOneRobort and isRobotsDistriOnDuty answer from memory. isRobotsDistriOnDuty needs prepareData
 * to have run, since the center map is created there.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.ssc.task.common.CommonFilterUtil;

public class RobortRepulseRule {

    private static final Log log = LogFactory.getLog(RobortRepulseRule.class);

    private static final String TASK_USERGROUPMETA = "task_usergroup";


    /**
     * Union of members across all robot groups; match and isRobort test against it.
     */
    private HashSet<Long> rebortSet = new HashSet<>(16);
    /**
     * 机器人分组
     */
    private HashMap<Long, HashSet<Long>> rebortGroupSet = new HashMap<>(16);

    private HisTaskDisRule hisTaskDisRule = null;

    private boolean printLog;

    /**
     * 为了避免每一个任务去加载分组，需要预先构建好需要的信息，如果每一个任务去加载，会使得加载次数非常的多
     */
    public void prepareData() {
        //先构建rebortSet
        rebortSet = buildRobotGroupInfo();
        // Must follow buildRobotGroupInfo, because it reads the group-to-center map that call
        // builds.
        buildDistriOnDutyParam();
    }

    public RobortRepulseRule(HisTaskDisRule hisTaskDisRule) {
        this.hisTaskDisRule = hisTaskDisRule;
    }

    /**
     * 建立机器人分组信息
     *
     * @return resultSet
     */
    private HashSet<Long> buildRobotGroupInfo() {
        HashSet<Long> resultSet = new HashSet<Long>();
        // The center map and the returned set are rebuilt on each call, but rebortGroupSet is not
        // cleared, so members from earlier calls stay merged into each group's set.
        robotGroup2Ssc = new HashMap<>();

        //获取可用的元数据
        QFilter enableUserFilter = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");

        QFilter robotFilter = new QFilter("isrobots", "=", true);
        DynamicObject[] userGroups = BusinessDataServiceHelper.load(TASK_USERGROUPMETA,
                "id,number,entryentity.userfield,createorg", new QFilter[]{enableUserFilter, robotFilter});

        for (DynamicObject userGroup : userGroups) {
            Long groupId = userGroup.getLong("id");
            DynamicObjectCollection groupUserCollection = userGroup.getDynamicObjectCollection("entryentity");
            HashSet<Long> groupUserSet = rebortGroupSet.get(groupId);
            if (groupUserSet == null) {
                groupUserSet = new HashSet<>();
            }
            for (DynamicObject user : groupUserCollection) {
                Long userId = user.getLong("userfield.id");
                groupUserSet.add(userId);
                resultSet.add(userId);
            }
            rebortGroupSet.put(groupId, groupUserSet);

            // 记录机器人分组所在的共享中心
            Long sscId = userGroup.getDynamicObject("createorg").getLong("id");
            // Groups owned by the same center map to the same center id, and these values become
            // the org list for the parameter load.
            robotGroup2Ssc.put(groupId, sscId);
        }
        return resultSet;
    }

    /**
     * 判断当前任务的处理人是机器人
     *
     * @param task 任务
     * @return boolean 是否是机器人
     */
    public boolean match(DynamicObject task) {
        boolean result = false;
        // getMatchPerson is read only after matched(task) returns true for this task; a task with
        // no match is never treated as robot-handled.
        if (hisTaskDisRule.matched(task)) {
            long person = hisTaskDisRule.getMatchPerson();
            if (isRobort(person)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 判断当前用户是否是机器人，
     *
     * @param person 任务处理人id
     * @return boolean
     */
    public boolean isRobort(long person) {
        boolean result = false;
        result =rebortSet.contains(person);
        logInfo("currTask dealUser: " + person);
        logInfo("matchResult: " + result);
        return result;
    }

    /**
     * 判断是否是机器人组
     *
     * @param group 机器人组
     * @return boolean
     */
    public boolean isRobortGroup(long group) {
        return rebortGroupSet.containsKey(group);
    }

    /**
     * 获取机器人组的一个人员id
     *
     * @param userGroupId 机器人组
     * @return long
     */
    long getOneRobort(long userGroupId) {
        HashSet<Long> hashSet = rebortGroupSet.get(userGroupId);
        // Precondition: the group must be present, which isRobortGroup checks, and must have at
        // least one member. Which member comes back follows HashSet iteration order.
        return hashSet.iterator().next();
    }


    private void logInfo(String msg) {
        // Messages are written only after setPrintLog(true), at error level.
        if (printLog) {
            log.error(msg);
        }
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    private HashMap<Long, Long> robotGroup2Ssc;                    // 所有机器人组，所在的共享中心
    private HashMap<Long, Boolean> robotsDistriOnDuty;              // 共享中心，是否开启了值班

    /**
     * 批量构建机器人分配到值班人的参数
     */
    private void buildDistriOnDutyParam() {
        robotsDistriOnDuty = new HashMap<>();
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> map = SystemParamServiceHelper
                .loadBatchAppParameterByOrgFromCache(param, new ArrayList<>(robotGroup2Ssc.values()));
        // Keys are org ids as strings. A missing robotsdistrionduty value counts as false, and so
        // does any value whose text is not true. An entry that fails to parse is logged and
        // skipped, so isRobotsDistriOnDuty then defaults that center to false.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            try {
                robotsDistriOnDuty.put(Long.valueOf(entry.getKey()),
                        Boolean.valueOf(entry.getValue().getOrDefault("robotsdistrionduty", false).toString()));
            } catch (Exception e) {
                log.error("Error on get system param [robotsdistrionduty] for org {}", entry.getKey());
            }
        }
    }

    /**
     * 聚合属性：机器人分配到值班人
     *
     * @param groupId 机器人组
     * @return 是否分配到值班人
     */
    public boolean isRobotsDistriOnDuty(long groupId) {
        // Example: group 11, owned by center 5 whose parameter is true, gives true; an unknown
        // group, or a center with no entry, gives false.
        if (!robotGroup2Ssc.containsKey(groupId)) {
            return false;
        }
        return robotsDistriOnDuty.getOrDefault(robotGroup2Ssc.get(groupId), false);
    }


}
