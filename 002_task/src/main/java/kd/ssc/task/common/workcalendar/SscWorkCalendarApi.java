/*
 * Reads work calendar rows for one calendar day and turns them into either raw time settings at
 * one level or the users of a group who are on work at a moment. getData chooses the center, group
 * or employee level from which arguments are given. queryUserOnWork loads the enabled members of
 * each group and the group's center, then queries every row of those centers for the day. It folds
 * the rows into per-center, per-group and per-user coverage flags and combines them per user.
 * getPersonWorkList applies queryUserOnWork to one group at the current time.
 */
package kd.ssc.task.common.workcalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.util.DateUtil;

/**
 * Reads the work calendar (ssc_workcalendarsetting): the time settings of a center, a user group
 * or its users on a day, and who of a group is on work at a moment.
 */
public class SscWorkCalendarApi {

    private static final String WORKCALENDAR = "ssc_workcalendarsetting";

    /**
     * Both queries share this field list, so every row carries its level, its center, group and
     * user keys, its date type and the am and pm time ranges of one time entry.
     */
    private static final String SELECT_FIELDS = "id,dateentry.id,dateentry.level,dateentry.ssc,dateentry.usergroup,"
            + "dateentry.user,dateentry.date,dateentry.datetype,dateentry.timeentry.timetype,"
            + "dateentry.timeentry.begintimeam,dateentry.timeentry.endtimeam,"
            + "dateentry.timeentry.begintimepm,dateentry.timeentry.endtimepm";

    /**
     * 获取某天的时间设置：传入用户时取用户层级，传入用户组时取用户组层级，否则取共享中心层级
     */
    public static DynamicObjectCollection getData(String orgId, String groupId, Date date, List<Long> userIds) {
        // Long.parseLong throws NumberFormatException on a null or non-numeric orgId. Every branch
        // is limited to one center and one day.
        QFilter filter = new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(orgId));
        filter.and(getDayFilter(date));
        // userIds is checked before groupId, so a non-null list, even an empty one, takes the
        // employee branch. That branch also parses groupId, so groupId must not be null there.
        if (userIds != null) {
            filter.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.EMPLOYEE.getValue()));
            filter.and(new QFilter("dateentry.usergroup", QCP.equals, Long.parseLong(groupId)));
            filter.and(new QFilter("dateentry.user", QCP.in, userIds));
        } else if (groupId != null) {
            filter.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.GROUP.getValue()));
            filter.and(new QFilter("dateentry.usergroup", QCP.equals, Long.parseLong(groupId)));
        } else {
            filter.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.SSCCENTER.getValue()));
        }
        return QueryServiceHelper.query(WORKCALENDAR, SELECT_FIELDS, new QFilter[]{filter});
    }

    /**
     * 用户组中使用状态的用户及其此刻是否在岗
     */
    public static List<PersonInfo> getPersonWorkList(String orgId, String groupId) {
        // Sets the work status on the returned PersonInfo objects in place. The same list comes
        // back with every person marked on or off.
        List<PersonInfo> persons = SscWorkCalendarLoadService.getUserListByGroupId(groupId);
        Long group = Long.valueOf(groupId);
        // queryUserOnWork leaves out groups with no one on work, hence getOrDefault with an empty
        // set, which marks everyone off. A non-numeric groupId fails in Long.valueOf before any
        // query runs.
        Set<Long> onWork = queryUserOnWork(Collections.singleton(group), new Date()).getOrDefault(group, Collections.emptySet());
        for (PersonInfo person : persons) {
            person.setWorkStatus(onWork.contains(person.getUid()));
        }
        return persons;
    }

    /**
     * 查询用户组中在给定时刻在岗的用户
     * 用户组当天的工作时间（无用户组设置时取共享中心的）或用户自己的加班时间覆盖该时刻，且用户没有请假覆盖该时刻
     *
     * @return 用户组ID - 在岗用户ID；没有在岗用户的组不在其中
     */
    public static Map<Long, Set<Long>> queryUserOnWork(Set<Long> groupIds, Date date) {
        Map<Long, Set<Long>> onWork = new HashMap<>(8);
        // A null or empty set returns an empty mutable map without querying.
        if (groupIds == null || groupIds.isEmpty()) {
            return onWork;
        }
        // The moment is reduced to "HH:mm" in the JVM default time zone, for example "09:30".
        // Coverage then relies on string order, which matches clock order only for zero-padded
        // values.
        String time = new SimpleDateFormat("HH:mm").format(date);
        // The query flattens the member entries, so a group's id appears once per member row. That
        // is why the maps below are filled with computeIfAbsent and put.
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup",
                "id,createorg,entryentity.userfield,entryentity.usestatus", new QFilter[]{new QFilter("id", QCP.in, groupIds)});
        Map<Long, Set<Long>> groupUsers = new HashMap<>(8);
        Map<Long, Long> groupSsc = new HashMap<>(8);
        for (DynamicObject group : groups) {
            long groupId = group.getLong("id");
            groupSsc.put(groupId, group.getLong("createorg"));
            // A group gets a key even when none of its members is enabled. It then ends with no
            // on-work users and is left out of the result.
            Set<Long> users = groupUsers.computeIfAbsent(groupId, k -> new HashSet<>());
            if (group.getBoolean("entryentity.usestatus")) {
                users.add(group.getLong("entryentity.userfield"));
            }
        }
        // The set removes duplicate centers, so groups of the same center cost one calendar query
        // together.
        Set<Long> sscIds = new HashSet<>(groupSsc.values());
        // One query returns every level's rows of the day for these centers. Rows of other groups
        // or users come back too and are simply never looked up.
        QFilter filter = new QFilter("dateentry.ssc", QCP.in, sscIds).and(getDayFilter(date));
        DynamicObjectCollection rows = QueryServiceHelper.query(WORKCALENDAR, SELECT_FIELDS, new QFilter[]{filter});
        // 共享中心层级、用户组层级的工作时间覆盖该时刻否；用户层级的加班、请假
        Map<Long, Boolean> sscWork = new HashMap<>(4);
        Map<Long, Boolean> groupWork = new HashMap<>(8);
        Map<String, Boolean> userOvertime = new HashMap<>(8);
        Map<String, Boolean> userLeave = new HashMap<>(8);
        String leaveType = SscTimeOp.ASKFORLEAVE.getTimeType();
        for (DynamicObject row : rows) {
            String level = row.getString("dateentry.level");
            String timeType = row.getString("dateentry.timeentry.timetype");
            boolean covers = covers(row, time);
            if (SscLevelType.SSCCENTER.getValue().equals(level)) {
                // merge with logicalOr makes a center on work if any non-leave row covers the
                // time. A leave row adds false and never clears an earlier true, so rows for
                // 09:00-12:00 work (covering) and leave (covering) give true.
                sscWork.merge(row.getLong("dateentry.ssc"), covers && !leaveType.equals(timeType), Boolean::logicalOr);
            } else if (SscLevelType.GROUP.getValue().equals(level)) {
                groupWork.merge(row.getLong("dateentry.usergroup"), covers && !leaveType.equals(timeType), Boolean::logicalOr);
            } else if (SscLevelType.EMPLOYEE.getValue().equals(level)) {
                // The key joins group and user, so a user in two groups keeps separate overtime
                // and leave flags per group.
                String key = row.getLong("dateentry.usergroup") + "_" + row.getLong("dateentry.user");
                // Employee-level rows split into leave and everything else; any non-leave time
                // type counts as extra working time.
                if (leaveType.equals(timeType)) {
                    userLeave.merge(key, covers, Boolean::logicalOr);
                } else {
                    userOvertime.merge(key, covers, Boolean::logicalOr);
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : groupUsers.entrySet()) {
            long groupId = entry.getKey();
            // Any group-level row for the day replaces the center setting entirely, even one that
            // does not cover the time. With neither setting, baseWork is null, which the check
            // below treats as false.
            Boolean baseWork = groupWork.containsKey(groupId) ? groupWork.get(groupId) : sscWork.get(groupSsc.get(groupId));
            Set<Long> users = new HashSet<>();
            for (Long userId : entry.getValue()) {
                String key = groupId + "_" + userId;
                // A worked case: with group work false and overtime 18:00-20:00, a moment of 19:00
                // makes work true. A leave row also covering 19:00 then excludes the user.
                boolean work = Boolean.TRUE.equals(baseWork) || Boolean.TRUE.equals(userOvertime.get(key));
                if (work && !Boolean.TRUE.equals(userLeave.get(key))) {
                    users.add(userId);
                }
            }
            if (!users.isEmpty()) {
                onWork.put(groupId, users);
            }
        }
        return onWork;
    }

    /**
     * A row covers the moment if either its am or its pm range does.
     */
    private static boolean covers(DynamicObject row, String time) {
        return within(time, row.getString("dateentry.timeentry.begintimeam"), row.getString("dateentry.timeentry.endtimeam"))
                || within(time, row.getString("dateentry.timeentry.begintimepm"), row.getString("dateentry.timeentry.endtimepm"));
    }

    /**
     * A missing or empty bound means that half of the day has no range and covers nothing.
     */
    private static boolean within(String time, String begin, String end) {
        if (begin == null || end == null || begin.isEmpty() || end.isEmpty()) {
            return false;
        }
        // The range is half-open: "09:00" is inside 09:00-12:00 and "12:00" is not.
        return time.compareTo(begin) >= 0 && time.compareTo(end) < 0;
    }

    /**
     * Builds [midnight, next midnight) for the date's day. Adding one DAY_OF_MONTH rolls over
     * month ends, so Jan 31 is followed by Feb 1.
     */
    private static QFilter getDayFilter(Date date) {
        Calendar calendar = DateUtil.dayStart(date);
        Date dayStart = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new QFilter("dateentry.date", QCP.large_equals, dayStart).and(new QFilter("dateentry.date", QCP.less_than, calendar.getTime()));
    }
}
