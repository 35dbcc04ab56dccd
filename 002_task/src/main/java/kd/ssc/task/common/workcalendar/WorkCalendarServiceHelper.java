/*
 * Applies per-user work-time changes to shared-center work-calendar settings and then announces
 * them on a message queue. Each public save path loads the calendar documents with center-level
 * entries in the date range, sorts their date entries by level into center, group and employee
 * maps keyed by date, then walks the center-level days. For each listed user it adds a new
 * employee entry for that day or merges the intervals into the one the user already has. Merging
 * turns "HH:mm-HH:mm" strings into minute numbers, paints them onto a 0/1 array and reads the runs
 * back out. The user-group query helpers stand apart from this flow.
 */
package kd.ssc.task.common.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * 工作日历展示数据的业务处理服务
 */
public class WorkCalendarServiceHelper {

    private static final Log log = LogFactory.getLog(WorkCalendarServiceHelper.class);

    /**
     * 更新个人工时数据 - 批量配置
     *
     * @param sscid       共享中心ID
     * @param userGroupId 用户组ID
     * @param userId      用户ID
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @param timeOp      时间操作类型
     * @param timeIntervals  需处理的时间区间
     */
    public static void updateUserWorkTime(Long sscid, Long userGroupId, Long userId, Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        // Wraps the single user in an immutable one-element list and delegates to the list
        // overload, so the same save-then-publish rules apply.
        updateUserWorkTime(sscid, userGroupId, Collections.singletonList(userId), startDate, endDate, timeOp, timeIntervals);
    }

    /**
     * 更新个人工时数据 - 批量配置
     *
     * @param sscid       共享中心ID
     * @param userGroupId 用户组ID
     * @param userIds     用户ID
     * @param startDate   开始日期
     * @param endDate     结束日期
     * @param timeOp      时间操作类型
     * @param timeIntervals 需处理的时间区间
     */
    public static void updateUserWorkTime(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        // The queue message is published only when saveDb returns true; an empty interval list, or
        // a center with no center-level entry in the range, stops here and nothing is sent.
        if(!saveDb(sscid, userGroupId, userIds, startDate, endDate, timeOp, timeIntervals)) {
            return;
        }
        sendMq(sscid, userGroupId, userIds, startDate, endDate);
    }

    /**
     * Returns false without saving when there is nothing to apply, and true after the loaded
     * documents have been saved. timeOp sets the time type written on new time entries and, in
     * updateDateEntry, decides whether the intervals are added to or cut out of what the user
     * already has.
     */
    public static boolean saveDb(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals){
        // A null or empty interval list is logged with an empty string in place of the JSON and
        // ends the call before any query runs.
        if(CollectionUtils.isEmpty(timeIntervals)){
            String timeIntervalJson = "";
            log.info("保存工作日历展示数据-批量设置 中止: sscid = {}, userGroupId = {}, userIds = {}, startDate = {}, endDate = {}, timeOp = {}, timeIntervals = {}",
                    sscid, userGroupId, userIds, startDate, endDate, timeOp, timeIntervalJson);
            return false;
        }
        String timeIntervalJson = JSONObject.toJSONString(timeIntervals);
        log.info("保存工作日历展示数据-批量设置start: sscid = {}, userGroupId = {}, userIds = {}, startDate = {}, endDate = {}, timeOp = {}, timeIntervals = {}",
                sscid, userGroupId, userIds, startDate, endDate, timeOp, timeIntervalJson);
        // 查询需要修改的数据
        DynamicObject[] workCalenObjs = loadWorkCalendarDynObjs(sscid, startDate, endDate);
        // Date-keyed lookups filled by groupByLevel: one center entry and one group entry per day,
        // and per day a map from user ID to that user's employee entry.
        Map<Date, DynamicObject> sscDateEntries = new HashMap<>(8);
        Map<Date, DynamicObject> groupDateEntries = new HashMap<>(8);
        Map<Date, Map<Long, DynamicObject>> userDateEntries = new HashMap<>(8);
        groupByLevel(workCalenObjs, sscDateEntries, groupDateEntries, userDateEntries, sscid, userGroupId, userIds);
        // With no center-level entry for this center in the range there is no day to process, so
        // nothing is saved and the caller skips the message.
        if(sscDateEntries.isEmpty()){
            log.info(String.format("sscDateEntries.size = %s, groupDateEntries.size = %s, userDateEntries.size = %s",
                    sscDateEntries.size(), groupDateEntries.size(), userDateEntries.size()));
            return false;
        }
        for (DynamicObject workCalenObj : workCalenObjs) {
            DynamicObjectCollection dateEntries = workCalenObj.getDynamicObjectCollection("dateentry");
            // The size is read before the loop because addNewDateEntry appends employee entries to
            // this same collection; entries added during the loop are never visited.
            int size = dateEntries.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dateEntry = dateEntries.get(i);
                String level = dateEntry.getString("level");
                // 共享中心层级
                if (SscLevelType.SSCCENTER.getValue().equals(level)) {
                    Date day = dateEntry.getDate("date");
                    // Both bounds are inclusive, so a day equal to startDate or endDate is
                    // processed.
                    if(day.before(startDate) || day.after(endDate)){
                        continue;
                    }

                    // Read once per day; when it is null, every listed user takes the add branch
                    // and each gets a separate new entry.
                    Map<Long, DynamicObject> userDateEntryMap = userDateEntries.get(day);
                    for (Long userId : userIds) {
                        if (userDateEntryMap == null || userDateEntryMap.get(userId) == null) {
                             // 取消请假/加班时，若用户没有请假/加班数据，那么无需任何处理
                            if(SscTimeOp.CANCLELEAVE == timeOp || SscTimeOp.CANCLEOVERTIME == timeOp){
                                log.info("日期：" + day + "，该用户没有请假或加班数据，所以无需销假或取消加班");
                                continue;
                            }
                            //若用户没有时间数据，需新增一条
                            String dateType = dateEntry.getString("datetype");
                            if (groupDateEntries.get(day) != null) {
                                dateType = groupDateEntries.get(day).getString("datetype");
                            }
                            DynamicObject userDateEntry = addNewDateEntry(dateEntries, sscid, userGroupId, userId,
                                    dateType, day, timeOp.getTimeType(), timeIntervals);
                            // Registering the new entry means that if the same day is met again in
                            // another center-level row, the user takes the update branch and is
                            // merged instead of getting a second entry.
                            userDateEntries.computeIfAbsent(day, v -> new HashMap<>(userIds.size())).put(userId, userDateEntry);
                        } else {
                            // 用户已有当天数据时，合并更新时间区间
                            updateDateEntry(userDateEntryMap.get(userId), timeOp, timeIntervals);
                        }
                    }
                }
            }
        }
        // Persists all loaded documents in one call, after every user and day has been changed in
        // memory, including documents where no day matched.
        SaveServiceHelper.save(workCalenObjs);
        log.info("保存工作日历展示数据-批量设置end: workCalenObjs size() = {}", workCalenObjs == null ? null : workCalenObjs.length);
        return true;
    }

    /**
     * Publishes one message carrying the center, group, user IDs and date range with the tag
     * "user"; callers invoke it only after their save step has returned true.
     */
    public static void sendMq(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate){
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            pub.publish(new WorkCalendarTaskMessage(String.valueOf(sscid), String.valueOf(userGroupId), userIds, startDate,  endDate, "user"));
        } catch (Exception e) {
            log.error("send mq info error.", e);
            // The error is logged and rethrown so the caller sees the failure, and the finally
            // block closes the publisher on both paths.
            throw e;
        } finally {
            pub.close();
        }
     }

    /**
     * Works in two steps: first the primary keys of settings documents that have a center-level
     * entry for this center dated within the inclusive range, then a load of those documents by
     * key. The loaded documents can carry entries the filters did not select, such as other dates
     * and levels, which is why callers check level and date again.
     */
    private static DynamicObject[] loadWorkCalendarDynObjs(Long sscid, Date startDate, Date endDate){
        // 查询符合条件的工作日历表
        QFilter[] filters = new QFilter[]{
                new QFilter("dateentry.ssc", "=", sscid),
                new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()),
                new QFilter("dateentry.date", ">=", startDate),
                new QFilter("dateentry.date", "<=", endDate)
        };
        List<Object> workCalendarIds = QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting", filters, null, -1);
        return BusinessDataServiceHelper.load(workCalendarIds.toArray(), EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
    }

    /**
     * 根据层级分组
     * @param workCalenObjs      工作日历单据数据
     * @param sscDateEntries     共享中心层级的日期数据
     * @param userGroupDateEntries    组层级的日期数据
     * @param userDateEntries    个人层级的日期数据
     * @param sscid       共享中心ID
     * @param userGroupId 用户组ID
     * @param userIds     用户ID列表
     */
    private static void groupByLevel(DynamicObject[] workCalenObjs, Map<Date, DynamicObject> sscDateEntries,
            Map<Date, DynamicObject> userGroupDateEntries, Map<Date, Map<Long, DynamicObject>> userDateEntries,
            Long sscid, Long userGroupId, List<Long> userIds){
        // Each map is keyed by the entry's date, so when two entries of the same level and owner
        // share a date the later one replaces the earlier. Center entries are kept only for sscid,
        // group entries only for userGroupId, and employee entries only when they belong to
        // userGroupId and to one of userIds.
        for (DynamicObject workCalenObj : workCalenObjs) {
            DynamicObjectCollection dateEntries = workCalenObj.getDynamicObjectCollection("dateentry");
            for (DynamicObject dateEntry : dateEntries) {
                String level = dateEntry.getString("level");
                switch (SscLevelType.getSscLevelType(level)) {
                    case SSCCENTER:
                        if (sscid == dateEntry.getLong("ssc.id")) {
                            sscDateEntries.put(dateEntry.getDate("date"), dateEntry);
                        }
                        break;
                    case GROUP:
                        if (userGroupId == dateEntry.getLong("usergroup.id")) {
                            userGroupDateEntries.put(dateEntry.getDate("date"), dateEntry);
                        }
                        break;
                    case EMPLOYEE:
                        Long userId = dateEntry.getLong("user.id");
                        if (userGroupId == dateEntry.getLong("usergroup.id") && userIds.contains(userId)) {
                            // The inner map is sized to the user count because at most one entry
                            // per listed user is kept for each date.
                            userDateEntries.computeIfAbsent(dateEntry.getDate("date"), v -> new HashMap<>(userIds.size())).put(userId, dateEntry);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Appends an employee-level date entry for one user and day, with time entries of the given
     * type built from the intervals after merging, so overlapping or touching inputs become single
     * ranges. Returns null and appends nothing when the interval list is empty.
     */
    private static DynamicObject addNewDateEntry(DynamicObjectCollection dateEntries, Long sscid, Long userGroupId,
            Long userId, final String dateType, final Date day, final String timeType, List<String> timeIntervals) {
        if(CollectionUtils.isEmpty(timeIntervals)){
            return null;
        }
        DynamicObject newDateEntry = dateEntries.addNew();
        newDateEntry.set("ssc", sscid);
        newDateEntry.set("usergroup", userGroupId);
        newDateEntry.set("user", userId);
        newDateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
        newDateEntry.set("date", day);
        newDateEntry.set("datetype", dateType);

        // 重新转换为合并后的区间
        List<Integer> minutes = getMinutes(timeIntervals);
        // min is the absolute value of the entry closest to zero; all values here are
        // non-negative, so it is the earliest minute, the offset that maps array index 0 back to a
        // time.
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = convertArray01(minutes);
        List<String> newTimeIntervals = buildNewTimeIntervals(array01, min);

        DynamicObjectCollection timeEnties = newDateEntry.getDynamicObjectCollection("timeentry");
        addNewTimeEntry(timeEnties, timeType, newTimeIntervals);
        return newDateEntry;
    }

    /**
     * Only begintimeam and endtimeam are filled, so each merged range is stored as a single
     * begin/end pair whatever the time type.
     */
    private static void addNewTimeEntry(DynamicObjectCollection timeEnties, final String timeType,
            List<String> timeIntervals) {
        for (String timeInterval : timeIntervals) {
            DynamicObject newTimeEntry = timeEnties.addNew();
            newTimeEntry.set("timetype", timeType);
            // Every interval needs a "-"; the part before it becomes the begin time and the part
            // after it the end time.
            String[] timeArr = timeInterval.split("-");
            newTimeEntry.set("begintimeam", timeArr[0]);
            newTimeEntry.set("endtimeam", timeArr[1]);
        }
    }

    /**
     * Rebuilds the user's time entries of timeOp's time type for one day: the old ranges of that
     * type and the requested ranges share one minute array, where adding ops union them and cancel
     * ops cut them out, and the old entries are replaced by the result. Entries of other time
     * types are left untouched.
     */
    private static void updateDateEntry(DynamicObject dateEntry, SscTimeOp timeOpType, List<String> timeIntervals) {
        if (CollectionUtils.isEmpty(timeIntervals)) {
            return;
        }
        DynamicObjectCollection timeEnties = dateEntry.getDynamicObjectCollection("timeentry");

        // 获取老的
        List<DynamicObject> oldData = timeEnties.stream()
                .filter(p -> timeOpType.getTimeType().equals(p.getString("timetype"))).collect(Collectors.toList());
        // Old ranges come first in the list and the requested ones last, which matters because
        // convertArray01 lets later pairs overwrite earlier ones.
        List<Integer> minutes = getMinutes(oldData, timeOpType, timeIntervals);

        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = convertArray01(minutes);

        List<String> newTimeIntervals = buildNewTimeIntervals(array01, min);

        // The old entries are removed only after the new ranges are computed, since their times
        // are read from them; if a cancellation covers everything, no entry of this type remains.
        timeEnties.removeAll(oldData);
        addNewTimeEntry(timeEnties, timeOpType.getTimeType(), newTimeIntervals);
    }

    /**
     * Converts each "HH:mm-HH:mm" string into two minutes-since-midnight numbers, begin then end;
     * "09:30-11:00" gives 570 and 660. Malformed text throws a runtime exception from array
     * indexing or parseInt.
     */
    private static List<Integer> getMinutes(List<String> timeIntervals) {
        List<Integer> minutes = new ArrayList<>(timeIntervals.size() * 2);
        for (String timeInterval : timeIntervals) {
            String[] timeArr = timeInterval.split("-");
            String[] beginArr_ = timeArr[0].split(":");
            String[] endArr_ = timeArr[1].split(":");
            minutes.add(Integer.parseInt(beginArr_[0]) * 60 + Integer.parseInt(beginArr_[1]));
            minutes.add(Integer.parseInt(endArr_[0]) * 60 + Integer.parseInt(endArr_[1]));
        }
        return minutes;
    }

    /**
     * Same conversion, but the stored old ranges go in first as positive values and the requested
     * ranges follow, negated unless the op is ASKFORLEAVE or OVERTIME. A negative pair is how
     * convertArray01 knows to clear minutes instead of setting them.
     */
    private static List<Integer> getMinutes(List<DynamicObject> oldData, SscTimeOp timeOpType,
            List<String> timeIntervals) {
        List<Integer> minutes = new ArrayList<>(oldData.size() * 2 + timeIntervals.size() * 2);
        for (DynamicObject data : oldData) {
            String[] beginArr = data.getString("begintimeam").split(":");
            String[] endArr = data.getString("endtimeam").split(":");
            minutes.add(Integer.parseInt(beginArr[0]) * 60 + Integer.parseInt(beginArr[1]));
            minutes.add(Integer.parseInt(endArr[0]) * 60 + Integer.parseInt(endArr[1]));
        }

        // 取消类操作的区间取负值，表示从已有区间中移除
        int sign = SscTimeOp.ASKFORLEAVE == timeOpType || SscTimeOp.OVERTIME == timeOpType ? 1 : -1;
        // For a cancellation, 10:00-11:00 becomes -600 and -660; a time of 00:00 stays 0, because
        // negating zero has no effect.
        for (String timeInterval : timeIntervals) {
            String[] timeArr = timeInterval.split("-");
            String[] beginArr_ = timeArr[0].split(":");
            String[] endArr_ = timeArr[1].split(":");
            minutes.add((Integer.parseInt(beginArr_[0]) * 60 + Integer.parseInt(beginArr_[1])) * sign);
            minutes.add((Integer.parseInt(endArr_[0]) * 60 + Integer.parseInt(endArr_[1])) * sign);
        }
        return minutes;
    }

    /**
     * Builds one slot per minute from the smallest to the largest absolute value in the list, then
     * writes each begin/end pair onto it in list order, both ends included. Slots that no pair
     * covers stay 0, so gaps keep ranges apart, and later pairs overwrite earlier ones. Example:
     * old 09:00-12:00 with a cancel of 10:00-11:00 gives 540, 720, -600, -660; min 540, max 720,
     * 181 slots; slots 0..180 are set to 1, then 60..120 to 0.
     */
    private static int[] convertArray01(List<Integer> minutes) {
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int max = Math.abs(minutes.stream().max(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = new int[max - min + 1];
        int size = minutes.size();
        for (int i = 0; i < size; i += 2) {
            int begin = minutes.get(i);
            int end = minutes.get(i + 1);
            // A pair writes 1 only when both ends are non-negative and 0 otherwise, so any negated
            // pair clears its minutes.
            int flag = begin >= 0 && end >= 0 ? 1 : 0;
            // Absolute values are shifted by min so the earliest minute lands on index 0; the end
            // index of Arrays.fill is exclusive, hence the +1 to include the end minute.
            Arrays.fill(array01, Math.abs(begin) - min, Math.abs(end) - min + 1, flag);
        }
        return array01;
    }

    /**
     * Scans for runs of 1 and turns each run into a "begin-end" string from its first and last
     * index plus min. Continuing the example, runs 0..59 and 121..180 map back to minutes 540..599
     * and 661..720, so the kept ranges stop one minute before the cancelled start and resume one
     * minute after its end. An array with no 1 gives an empty list.
     */
    private static List<String> buildNewTimeIntervals(int[] array01, int min) {
        List<String> newTimeIntervals = new ArrayList<String>(8);
        int fromIndex = -1;
        int toIndex = -1;
        for (int i = 0, len = array01.length; i < len; i++) {
            if (array01[i] < 1) {
                if (fromIndex > -1 && toIndex > -1) {
                    // A 0 after a run closes it; the run's first and last index plus min are its
                    // begin and end minutes, each multiplied by 60 before being handed to
                    // getTimeShow.
                    String beginTime = SscWorkCalendarUtil.getTimeShow((fromIndex + min) * 60);
                    String endTime = SscWorkCalendarUtil.getTimeShow((toIndex + min) * 60);
                    newTimeIntervals.add(beginTime + '-' + endTime);

                    fromIndex = -1;
                    toIndex = -1;
                }
            } else {
                if (fromIndex < 0) {
                    fromIndex = i;
                    toIndex = i;
                } else {
                    toIndex = i;
                }
            }
        }
        // 封装上最后一个值
        if (fromIndex > -1 && toIndex > -1) {
            // A run that reaches the end of the array has no following 0 to close it, so it is
            // emitted here.
            String beginTime = SscWorkCalendarUtil.getTimeShow((fromIndex + min) * 60);
            String endTime = SscWorkCalendarUtil.getTimeShow((toIndex + min) * 60);
            newTimeIntervals.add(beginTime + '-' + endTime);
        }
        return newTimeIntervals;
    }

    /**
     * 根据人员ID查询人员所在用户组ID集合（排除指定用户组）
     *
     * @param userId 用户ID
     * @param sscId 共享中心ID
     * @param userGroupId 需排除的用户组ID
     * @return 用户组ID集合
     */
    public static List<Long> queryUserGroupIdByUseId(String userId, String sscId, String userGroupId) {
        // All three IDs arrive as strings and are parsed with Long.parseLong, so null or
        // non-numeric text throws before any query. Returns the IDs of enabled groups of the given
        // center whose member entries include the user, leaving out userGroupId; an empty list
        // when none match.
        String selectFields = "id";
        QFilter idFilter = new QFilter("id", "!=", Long.parseLong(userGroupId));
        QFilter sscIdFilter = new QFilter("orgfield", "=", Long.parseLong(sscId));
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter userFilter = new QFilter("entryentity.userfield", "=", Long.parseLong(userId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("task_usergroup", selectFields,
                new QFilter[] {sscIdFilter, enableFilter, userFilter, idFilter});
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return new ArrayList<>();
        }
        return dynamicObjects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

     /**
      * 根据人员ID批量查询人员所在用户组ID - key:用户ID,value:用户组ID集合
      *
      * @param userIds 用户ID集合
      * @param sscId 共享中心ID
      * @return 用户ID和所在用户组ID映射
      */
     public static Map<Long,List<Long>> batchQueryUserGroupIdByUseId(List<Long> userIds, Long sscId) {
         // Each row read in the loop gives one user and one group, so the result maps each
         // requested user to the enabled groups of the center whose entries list that user; users
         // found in no group are absent from the map.
         final String selectFields = "entryentity.userfield,id";
         QFilter sscIdFilter = new QFilter("orgfield", "=", sscId);
         QFilter enableFilter = new QFilter("enable", "=", '1');
         QFilter userFilter = new QFilter("entryentity.userfield", "in", userIds);
         DynamicObjectCollection dynamicObjects =
             QueryServiceHelper.query("task_usergroup", selectFields,
             new QFilter[]{sscIdFilter, enableFilter, userFilter});
         // An empty map, not null, is returned when no row matches.
         if(dynamicObjects == null || dynamicObjects.isEmpty()){
             return new HashMap<>();
         }
         final Map<Long,List<Long>> userIdMap = new HashMap<>();
         for(DynamicObject dynObj : dynamicObjects){
             long userId = dynObj.getLong("entryentity.userfield");
             long userGroupId = dynObj.getLong("id");
             userIdMap.computeIfAbsent(userId, p -> new ArrayList<>(8)).add(userGroupId);
         }
         return userIdMap;
     }

     /**
      * 根据用户组id批量查询用户组信息
      *
      * @param userGroupIds 用户组ID集合
      * @return 用户组ID和用户组数据映射
      */
     public static Map<Long,DynamicObject> batchQueryUserGroupInfoByGroupId(List<Long> userGroupIds) {
         // Loads the group documents and indexes them by ID; IDs with no document are missing from
         // the map, and a null list throws at toArray.
         DynamicObject[] userGroupDyns = BusinessDataServiceHelper.load(userGroupIds.toArray(), EntityMetadataCache.getDataEntityType("task_usergroup"));
         Map<Long,DynamicObject> userGroupMap = new HashMap<>(8);
         for(DynamicObject dynObj : userGroupDyns){
             long userGroupId = dynObj.getLong("id");
             userGroupMap.put(userGroupId, dynObj);
         }
         return userGroupMap;
     }

    /**
     * 设置或取消请假/加班状态 每个用户分别存储\更新时间数据
     * @param sscid     共享中心ID
     * @param userGroupId   用户组ID
     * @param userIds   用户ID
     * @param startDate 请假开始日期
     * @param startTime 请假开始时间
     * @param endDate   请假结束日期
     * @param endTime   请假结束时间
     * @param timeOp    时间操作类型
     */
    public static void askForLeaveAndCancel(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, String startTime,
            Date endDate, String endTime, SscTimeOp timeOp) {
        // As with updateUserWorkTime, the message goes out only when the save step returns true.
        if(!saveDb4AskForLeaveAndCancel(sscid, userGroupId, userIds, startDate, startTime, endDate, endTime, timeOp)) {
            return;
        }
        sendMq(sscid, userGroupId, userIds, startDate, endDate);
    }

    /**
     * Handles only ASKFORLEAVE and CANCLELEAVE and, unlike saveDb, computes the intervals for each
     * day from the leave's start and end and that day's working hours. Returns false for other ops
     * or when the dates cannot be converted, true otherwise.
     */
    public static boolean saveDb4AskForLeaveAndCancel(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, String startTime,
            Date endDate, String endTime, SscTimeOp timeOp){
        if(SscTimeOp.ASKFORLEAVE != timeOp && SscTimeOp.CANCLELEAVE != timeOp){
            log.warn("saveDb4AskForLeaveAndCancel()#1. not support SscTimeOp = " + timeOp);
            return false;
        }
        Date startDate_, endDate_;
        try{
            // startDate_ and endDate_ are used for loading and for the per-day range check below.
            startDate_ = DateUtil.getCurDateForm(startDate, true);
            // DateUtil.getCurDateForm can throw ParseException; a failed conversion of either date
            // ends the call with false before anything is loaded.
            endDate_ = DateUtil.getCurDateForm(endDate, false);
        } catch (ParseException e){
            log.error("saveDb4AskForLeaveAndCancel()#2 convert date occured exception.", e);
            return false;
        }

        // If either time string is empty, both are taken from the Date arguments as HH:mm, so a
        // caller may pass the full moments in startDate and endDate instead of separate times.
        if(StringUtils.isEmpty(startTime) || StringUtils.isEmpty(endTime)){
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            startTime = sdf.format(startDate);
            endTime = sdf.format(endDate);
        }
        // 查询需要修改的数据
        DynamicObject[] workCalenObjs = loadWorkCalendarDynObjs(sscid, startDate_, endDate_);
        Map<Date, DynamicObject> sscDateEntries = new HashMap<>(8);
        Map<Date, DynamicObject> groupDateEntries = new HashMap<>(8);
        Map<Date, Map<Long, DynamicObject>> userDateEntries = new HashMap<>(8);
        groupByLevel(workCalenObjs, sscDateEntries, groupDateEntries, userDateEntries, sscid, userGroupId, userIds);
        if(sscDateEntries.isEmpty()){
            log.info(String.format("saveDb4AskForLeaveAndCancel()#sscDateEntries.size = %s, groupDateEntries.size = %s, userDateEntries.size = %s",
                    sscDateEntries.size(), groupDateEntries.size(), userDateEntries.size()));
            // Unlike saveDb, true is returned here, so the caller still publishes the message even
            // though nothing was saved.
            return true;
        }

        for (DynamicObject workCalenObj : workCalenObjs) {
            DynamicObjectCollection dateEntries = workCalenObj.getDynamicObjectCollection("dateentry");
            int size = dateEntries.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dateEntry = dateEntries.get(i);
                String level = dateEntry.getString("level");
                // 共享中心层级
                if (SscLevelType.SSCCENTER.getValue().equals(level)) {
                    Date day = dateEntry.getDate("date");
                    // The converted bounds are used here, while the raw startDate and endDate go
                    // to getTimeIntervals to place the day within the leave.
                    if(day.before(startDate_) || day.after(endDate_)){
                        continue;
                    }
                    // When present, the group entry replaces the center entry both as the source
                    // of working hours in getTimeIntervals and as the source of the day type for a
                    // new employee entry.
                    DynamicObject groupDateEntry = groupDateEntries.get(day);
                    Map<Long, DynamicObject> userDateEntryMap = userDateEntries.get(day);

                    // Intervals are recomputed per day because the first and last day of a leave
                    // are partial while the days between are whole.
                    List<String> timeIntervals = getTimeIntervals(startDate, startTime, endDate, endTime, day,
                            dateEntry, groupDateEntry, timeOp);
                    // 去除掉空的时间区间
                    timeIntervals = timeIntervals.stream().filter(p -> !"-".equals(p.trim())).collect(Collectors.toList());
                    // A bare "-" comes from joining two empty time fields, such as a day with no
                    // afternoon hours. A day left with no interval, because the leave misses its
                    // working hours or the hours fail validation, is skipped for all users.
                    if(CollectionUtils.isEmpty(timeIntervals)){
                        continue;
                    }
                    for (Long userId : userIds) {
                        if (userDateEntryMap == null || userDateEntryMap.get(userId) == null) {
                            // 取消请假时，若用户没有请假数据，那么无需任何处理
                            if(SscTimeOp.CANCLELEAVE == timeOp){
                                log.info("日期：" + day + "，该用户没有请假，所以无需销假");
                                continue;
                            }
                            // 新增一条时间记录
                            String dateType = dateEntry.getString("datetype");
                            if (groupDateEntry != null) {
                                dateType = groupDateEntry.getString("datetype");
                            }
                            DynamicObject userDateEntry = addNewDateEntry(dateEntries, sscid, userGroupId, userId,
                                    dateType, day, timeOp.getTimeType(), timeIntervals);
                            userDateEntries.computeIfAbsent(day, v -> new HashMap<>(userIds.size())).put(userId,
                                    userDateEntry);
                        }else {
                            // 用户已有当天数据时，合并更新时间区间
                            updateDateEntry(userDateEntryMap.get(userId), timeOp, timeIntervals);
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(workCalenObjs);
        log.info("保存工作日历展示数据-批量设置end saveDb4AskForLeaveAndCancel()#: workCalenObjs size() = {}", workCalenObjs == null ? null : workCalenObjs.length);
         return true;
     }

    /**
     * Returns the ranges of one day that the leave covers. For CANCLELEAVE the raw start and end
     * times are used, with 00:00 and 23:59 as the day's bounds; otherwise the leave is clipped to
     * the day's morning and afternoon working hours. Offsets that match no branch, such as a
     * negative one, give an empty list.
     */
    private static List<String> getTimeIntervals(Date startDate, String startTime, Date endDate, String endTime,
            Date curDate, DynamicObject sscDateEntry, DynamicObject groupDateEntry, SscTimeOp timeOp) {
        List<String> timeIntervals = new ArrayList<>(4);
        // The branches treat d1 of zero as the leave's start day and d2 of zero as its end day;
        // both positive marks a day strictly inside the leave.
        long d1 = DateUtil.diffDay(startDate, curDate);
        long d2 = DateUtil.diffDay(curDate, endDate);

        if(SscTimeOp.CANCLELEAVE == timeOp){
            // 根据原始的请假数据，直接进行区间判断，无需去获取系统的工作日信息
            if(d1 == 0L && d2 == 0L){
                // For a leave from 14:00 on one day to 10:00 two days later, the three days give
                // 14:00-23:59, 00:00-23:59 and 00:00-10:00.
                timeIntervals.add(startTime + "-" + endTime);
            }else if(d1 == 0L && d2 > 0L){
                timeIntervals.add(startTime + "-" + "23:59");
            }else if(d1 > 0L && d2 > 0L){
                timeIntervals.add("00:00-23:59");
            }else if(d1 > 0L && d2 == 0L){
                timeIntervals.add("00:00" + "-" + endTime);
            }
            return timeIntervals;
        }
        // 取系统的时间数据
        DynamicObjectCollection sscTimeEnties = sscDateEntry.getDynamicObjectCollection("timeentry");
        // Working hours come from the first time entry of the group's day entry when one exists,
        // otherwise from the center's; only that first time entry is read.
        DynamicObject timeEntry = sscTimeEnties.get(0);
        if (groupDateEntry != null) {
            DynamicObjectCollection gourpTimeEnties = groupDateEntry.getDynamicObjectCollection("timeentry");
            timeEntry = gourpTimeEnties.get(0);
        }
        timeEntry.getString("begintimeam");
        String begtimeam = timeEntry.getString("begintimeam");
        String endtimeam = timeEntry.getString("endtimeam");
        String begtimepm = timeEntry.getString("begintimepm");
        String endtimepm = timeEntry.getString("endtimepm");
        // 数据验证
        int begtimeam_ = StringUtils.isEmpty(begtimeam)? -1 : Integer.parseInt(begtimeam.replace(":", ""));
        // Times are compared as HHmm integers with the colon removed, which keeps clock order:
        // "09:00" becomes 900 and "13:30" becomes 1330. An empty field becomes -1.
        int endtimeam_ = StringUtils.isEmpty(endtimeam)? -1 : Integer.parseInt(endtimeam.replace(":", ""));
        int begtimepm_ = StringUtils.isEmpty(begtimepm)? -1 : Integer.parseInt(begtimepm.replace(":", ""));
        int endtimepm_ = StringUtils.isEmpty(endtimepm)? -1 : Integer.parseInt(endtimepm.replace(":", ""));
        // Rejects hours where the morning or afternoon range runs backwards or, when an afternoon
        // exists, the morning ends after it begins; such a day yields no interval.
        if(begtimeam_ > endtimeam_ || begtimepm_ > endtimepm_ || (begtimepm_ != -1 && endtimeam_ > begtimepm_)){
            log.error("getTimeIntervals()#1 data error. begtimeam_ = {}, endtimeam_ = {}, begtimepm_ = {}, endtimepm = {}",
                    begtimeam_, endtimeam_, begtimepm_, endtimepm_);
            return timeIntervals;
        }
        // The leave's own times are converted the same way, so here they must be non-empty "HH:mm"
        // text.
        int startTime_ = Integer.parseInt(startTime.replace(":", ""));
        int endTime_ = Integer.parseInt(endTime.replace(":", ""));

        // 以下的大小判断包括了D1==0 或 D2==0的情况
        if(d1 == 0L && d2 == 0L){
            // 业务逻辑判断
            if(startTime_ <= begtimeam_){
                // Same-day leave: the start time selects the outer case and the end time the inner
                // one. With hours 09:00-12:00 and 13:30-18:00, a leave of 10:00-15:00 falls in the
                // morning case, then the mid-afternoon case, giving 10:00-12:00 and 13:30-15:00. A
                // start at or after the afternoon end matches no case and yields nothing.
                if(endTime_ >= endtimepm_){
                    timeIntervals.add(begtimeam + "-" + endtimeam);
                    timeIntervals.add(begtimepm + "-" + endtimepm);
                }else if(endTime_ > begtimepm_ && endTime_ < endtimepm_){
                    timeIntervals.add(begtimeam + "-" + endtimeam);
                    timeIntervals.add(begtimepm + "-" + endTime);
                }else if(endTime_ >= endtimeam_ && endTime_ <= begtimepm_){
                    timeIntervals.add(begtimeam + "-" + endtimeam);
                }else if(endTime_ > begtimeam_ && endTime_ < endtimeam_){
                    timeIntervals.add(begtimeam + "-" + endTime);
                }
            }else if(startTime_ > begtimeam_ && startTime_ < endtimeam_){
                if(endTime_ >= endtimepm_){
                    timeIntervals.add(startTime + "-" + endtimeam);
                    timeIntervals.add(begtimepm + "-" + endtimepm);
                }else if(endTime_ > begtimepm_ && endTime_ < endtimepm_){
                    timeIntervals.add(startTime + "-" + endtimeam);
                    timeIntervals.add(begtimepm + "-" + endTime);
                }else if(endTime_ >= endtimeam_ && endTime_ <= begtimepm_){
                    timeIntervals.add(startTime + "-" + endtimeam);
                }else if(endTime_ > startTime_ && endTime_ < endtimeam_){
                    timeIntervals.add(startTime + "-" + endTime);
                }
            }else if(startTime_ >= endtimeam_ && startTime_ < begtimepm_){
                if(endTime_ >= endtimepm_){
                    timeIntervals.add(begtimepm + "-" + endtimepm);
                }else if(endTime_ > begtimepm_ && endTime_ < endtimepm_){
                    timeIntervals.add(begtimepm + "-" + endTime);
                }
            }else if(startTime_ >= begtimepm_ && startTime_ < endtimepm_){
                if(endTime_ >= endtimepm_){
                    timeIntervals.add(startTime + "-" + endtimepm);
                }else if(endTime_ > startTime_ && endTime_ < endtimepm_){
                    timeIntervals.add(startTime + "-" + endTime);
                }
            }
        }else if(d1 == 0L && d2 > 0L){
            // First day of a multi-day leave: the leave runs past the end of working hours, so
            // only the start clips. With the hours above, a start of 12:30 lies in the lunch gap
            // and leaves just 13:30-18:00.
            if(startTime_ <= begtimeam_){
                timeIntervals.add(begtimeam + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endtimepm);
            }else if(startTime_ > begtimeam_ && startTime_ < endtimeam_){
                timeIntervals.add(startTime + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endtimepm);
            }else if(startTime_ >= endtimeam_ && startTime_ < begtimepm_){
                timeIntervals.add(begtimepm + "-" + endtimepm);
            }else if(startTime_ >= begtimepm_ && startTime_ < endtimepm_){
                timeIntervals.add(startTime + "-" + endtimepm);
            }
        }else if(d1 > 0L && d2 > 0L){
            // A whole working day inside the leave keeps both ranges unchanged.
            timeIntervals.add(begtimeam + "-" + endtimeam);
            timeIntervals.add(begtimepm + "-" + endtimepm);
        }else if(d1 > 0L && d2 == 0L){
            // Last day: only the end clips, and an end at or before the morning start leaves this
            // day with no interval through the empty branch.
            if(endTime_ <= begtimeam_){
            }else if(endTime_ > begtimeam_ && endTime_ < endtimeam_){
                timeIntervals.add(begtimeam + "-" + endTime);
            }else if(endTime_ >= endtimeam_ && endTime_ < begtimepm_){
                timeIntervals.add(begtimeam + "-" + endtimeam);
            }else if(endTime_ >= begtimepm_ && endTime_ <= endtimepm_){
                timeIntervals.add(begtimeam + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endTime);
            }else if(endTime_ > endtimepm_){
                timeIntervals.add(begtimeam + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endtimepm);
            }
        }
        // Ranges keep their "HH:mm" text, so they can go straight into getMinutes when the day is
        // saved.
        return timeIntervals;
    }


}
