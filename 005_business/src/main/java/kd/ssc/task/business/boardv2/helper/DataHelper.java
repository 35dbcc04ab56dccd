/*
 * Loads or creates per-period board statistic records for a center, its user groups and its users,
 * and computes duty minutes and task load from query data sets. Each record is found by a
 * "selectfilter" key: the center id, then a period string picked by timeDim, then a user group or
 * user id where one applies, all joined with no separator. The list loaders query existing keys,
 * load those records and remove each match from the caller's collection, then build new in-memory
 * objects for the ids or dates still left in it. The cache readers match keys with like / not like
 * patterns and can sort the result by a numeric field. The duty-time methods treat each '1' in a
 * bitset string as one minute and add the minutes up per user group or per work group.
 */
package kd.ssc.task.business.boardv2.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.boardv2.pojo.ChartData;
import kd.ssc.task.business.boardv2.pojo.MulSeriesData;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数据帮助类
 */
public class DataHelper {

    /**
     * 获取 som_task_ssc 实体
     *
     * @param sscId
     * @param timeDim
     * @return
     */
    public static DynamicObject getSscCurDyo(long sscId, String timeDim) {
        // timeDim "1" picks the current day and "3" the current year; any other value, null
        // included, falls to the current month. The chosen period string is appended straight
        // after the center id.
        String selectFilter;
        if ("1".equalsIgnoreCase(timeDim)) { //按天查询
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
            selectFilter = sscId + DateHelper.getCurYear();
        } else { //按月查询
            selectFilter = sscId + DateHelper.getCurMonth();
        }
        QFilter qFilter = new QFilter("selectfilter", "=", selectFilter);
        DynamicObject sscCurDyo;
        // When no record has this key, a new object is filled with the same key, querydate set to
        // now and the given timeDim; nothing here saves it, so the caller must persist it.
        if (QueryServiceHelper.exists("som_task_ssc", qFilter.toArray())) {
            sscCurDyo = BusinessDataServiceHelper.loadSingle("som_task_ssc", qFilter.toArray());
        } else {
            sscCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_ssc");
            sscCurDyo.set("sscid_id", sscId);
            sscCurDyo.set("querydate", new Date());
            sscCurDyo.set("timedim", timeDim);
            sscCurDyo.set("selectfilter", selectFilter);
        }
        return sscCurDyo;
    }

    /**
     * 获取 som_task_ssc 实体
     *
     * @param sscId
     * @param dateCol
     * @param timeDim
     * @return
     */
    public static List<DynamicObject> getSscCurDyo(long sscId, Collection<String> dateCol, String timeDim) {
        // Each string in dateCol is used twice: appended to the center id to form a key, and
        // parsed back with the pattern matching timeDim (yyyy-MM-dd, yyyy or yyyy-MM). So every
        // date must already be in that pattern.
        List<DynamicObject> sscCurDyoList = new ArrayList<>(dateCol.size());
        List<String> selectFilters = new ArrayList<>(dateCol.size());
        for (String date : dateCol) {
            selectFilters.add(sscId + date);
        }
        // The pattern must match the date strings in dateCol, because loaded records are matched
        // back to them by formatting their querydate with this same pattern.
        SimpleDateFormat dateFormat;
        if ("1".equalsIgnoreCase(timeDim)) { //按天查询
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
            dateFormat = new SimpleDateFormat("yyyy");
        } else { //按月查询
            dateFormat = new SimpleDateFormat("yyyy-MM");
        }
        QFilter qFilter = new QFilter("selectfilter", "in", selectFilters);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("som_task_ssc", qFilter.toArray(), null, -1); //一次性取出所有经服务数据
        if (!ids.isEmpty()) {
            // All matching records come back in one batch load, not one query per date.
            DynamicObject[] sscCurDyoArr = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("som_task_ssc"));
            for (DynamicObject dyo : sscCurDyoArr) {
                //移除已存在数据的日期
                dateCol.remove(dateFormat.format(dyo.getDate("querydate")));
            }
            sscCurDyoList.addAll(Arrays.asList(sscCurDyoArr));
        }
        // Only dates with no stored record reach this loop and get a new object. A date that fails
        // to parse has its ParseException ignored, so querydate stays unset, but timedim and
        // selectfilter are still filled in.
        for (String date : dateCol) {
            DynamicObject sscCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_ssc");
            sscCurDyo.set("sscid_id", sscId);
            try {
                sscCurDyo.set("querydate", dateFormat.parse(date));
            } catch (ParseException e) {
            }
            sscCurDyo.set("timedim", timeDim);
            sscCurDyo.set("selectfilter", sscId + date);
            sscCurDyoList.add(sscCurDyo);
        }
        return sscCurDyoList;
    }

    /**
     * 从缓存中获取 som_task_ssc 实体
     *
     * @param sscId
     * @param timeDim
     * @return
     */
    public static DynamicObject getSscCurDyoFromCache(long sscId, String timeDim) {
        String selectFilter;
        if ("1".equalsIgnoreCase(timeDim)) { //按天查询
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
            selectFilter = sscId + DateHelper.getCurYear();
        } else { //按月查询
            selectFilter = sscId + DateHelper.getCurMonth();
        }
        QFilter qFilter = new QFilter("selectfilter", "=", selectFilter);
        return BusinessDataServiceHelper.loadSingleFromCache("som_task_ssc", qFilter.toArray());
    }

    /**
     * 从缓存中获取 som_task_ssc 实体
     *
     * @param selectFilter
     * @param selectFilterNotLike
     * @return
     */
    public static List<DynamicObject> getSscCurDyoFromCache(String selectFilter, String selectFilterNotLike,
            String selectFields, String orderByColumn, String sc) {
        // Both patterns go to the filter unchanged, so the caller must supply its own % wildcards.
        // Only the fields in selectFields are loaded.
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter)
                .and(new QFilter("selectfilter", "not like", selectFilterNotLike));
        List<DynamicObject> resultList = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_ssc", selectFields, qFilter.toArray()).values());
        if (StringUtils.isNotBlank(orderByColumn)) {
            resultList = resultList.stream().sorted(Comparator.comparingDouble(item -> NumberUtils.toDouble(item.getString(orderByColumn), 0.0)))
                    .collect(Collectors.toList());
            if ("desc".equalsIgnoreCase(sc)) {
                // "desc" in any letter case reverses the ascending list. Rows with equal values
                // also come out in reverse order. A blank orderByColumn skips sorting and keeps
                // the order the cache map returned.
                Collections.reverse(resultList);
            }
        }
        return resultList;
    }

    /**
     * 从缓存中获取 som_task_ssc 实体
     *
     * @param selectFilter
     * @param selectFilterNotLike
     * @return
     */
    public static List<DynamicObject> getSscCurDyoFromCache(String selectFilter, String selectFilterNotLike) {
        // Same like / not like filter as the overload above, but it loads all fields and does no
        // sorting.
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter)
                .and(new QFilter("selectfilter", "not like", selectFilterNotLike));
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_ssc", qFilter.toArray()).values());
    }

    /**
     * 获取 som_task_group 实体
     *
     * @param sscId
     * @param userGroupIds
     * @param timeDim
     * @return
     */
    public static List<DynamicObject> getGroupCurDyo(long sscId, Collection<Long> userGroupIds, String timeDim) {
        // Group keys put the user group id after the period string. For example, center 5, period
        // P and group 12 give "5P12".
        List<DynamicObject> groupCurDyoList = new ArrayList<>(userGroupIds.size());
        List<String> selectFilters = new ArrayList<>(userGroupIds.size());
        for (Long userGroupId : userGroupIds) {
            if ("1".equalsIgnoreCase(timeDim)) { //按天查询
                selectFilters.add(sscId + DateHelper.getCurDay() + userGroupId);
            } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
                selectFilters.add(sscId + DateHelper.getCurYear() + userGroupId);
            } else { //按月查询
                selectFilters.add(sscId + DateHelper.getCurMonth() + userGroupId);
            }
        }
        QFilter qFilter = new QFilter("selectfilter", "in", selectFilters);
        // One query fetches the keys for all requested groups at once. An empty userGroupIds gives
        // an empty "in" list.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("som_task_group", qFilter.toArray(), null, -1);
        if (!ids.isEmpty()) {
            DynamicObject[] groupCurDyoArr = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("som_task_group"));
            for (DynamicObject dyo : groupCurDyoArr) {
                // getLong gives a primitive that is boxed to Long, so remove(Object) matches the
                // Long elements of userGroupIds. The caller's collection is changed in place.
                userGroupIds.remove(dyo.getLong("usergroup_id"));
            }
            groupCurDyoList.addAll(Arrays.asList(groupCurDyoArr));
        }
        // Each user group left without a stored record gets a new object with querydate set to
        // now. Its key is rebuilt with the same rule used for the lookup.
        for (Long userGroupId : userGroupIds) {
            DynamicObject groupCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_group");
            groupCurDyo.set("sscid_id", sscId);
            groupCurDyo.set("usergroup_id", userGroupId);
            groupCurDyo.set("querydate", new Date());
            groupCurDyo.set("timedim", timeDim);
            if ("1".equalsIgnoreCase(timeDim)) { //按天查询
                groupCurDyo.set("selectfilter", sscId + DateHelper.getCurDay() + userGroupId);
            } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
                groupCurDyo.set("selectfilter", sscId + DateHelper.getCurYear() + userGroupId);
            } else { //按月查询
                groupCurDyo.set("selectfilter", sscId + DateHelper.getCurMonth() + userGroupId);
            }
            groupCurDyoList.add(groupCurDyo);
        }
        return groupCurDyoList;
    }

    /**
     * 从缓存中获取 som_task_group 实体
     *
     * @param sscId
     * @param timeDim
     * @return
     */
    public static List<DynamicObject> getGroupCurDyoFromCache(long sscId, String timeDim) {
        // For day the not-like pattern stays at its initial value. For year and month it shuts out
        // keys that carry a longer period starting with the same text.
        String selectFilter;
        String selectFilterNotLike = "";
        if ("1".equalsIgnoreCase(timeDim)) { //按天查询
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
            selectFilter = sscId + DateHelper.getCurYear();
            // A year key is a prefix of keys whose period continues with "-" (for example a month
            // under that year), so "like year%" alone would also match them; "not like year-%"
            // drops them.
            selectFilterNotLike = sscId + DateHelper.getCurYear() + "-%";
        } else { //按月查询
            selectFilter = sscId + DateHelper.getCurMonth();
            selectFilterNotLike = sscId + DateHelper.getCurMonth() + "-%";
        }
        // The trailing % lets the key go on with any user group id. The usergroup_id != 0 test
        // leaves out records with no user group.
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter + '%')
                .and(new QFilter("selectfilter", "not like", selectFilterNotLike))
                .and("usergroup_id", "!=", 0L);
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_group", qFilter.toArray()).values());
    }

    /**
     * 从缓存中获取 som_task_group 实体
     *
     * @param sscId
     * @param timeDim
     * @param selectFields
     * @param orderByColumn
     * @param sc
     * @return
     */
    public static List<DynamicObject> getGroupCurDyoFromCache(long sscId, String timeDim,
            String selectFields, String orderByColumn, String sc) {
        // Same key filtering as the two-argument overload, plus field selection and optional
        // numeric sort. The sort rules are those of the selectfilter overload above.
        String selectFilter;
        String selectFilterNotLike = "";
        if ("1".equalsIgnoreCase(timeDim)) { //按天查询
            selectFilter = sscId + DateHelper.getCurDay();
        } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
            selectFilter = sscId + DateHelper.getCurYear();
            selectFilterNotLike = sscId + DateHelper.getCurYear() + "-%";
        } else { //按月查询
            selectFilter = sscId + DateHelper.getCurMonth();
            selectFilterNotLike = sscId + DateHelper.getCurMonth() + "-%";
        }
        QFilter qFilter = new QFilter("selectfilter", "like", selectFilter + '%')
                .and(new QFilter("selectfilter", "not like", selectFilterNotLike))
                .and("usergroup_id", "!=", 0L);
        List<DynamicObject> resultList = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("som_task_group", selectFields, qFilter.toArray()).values());
        if (StringUtils.isNotBlank(orderByColumn)) {
            resultList = resultList.stream().sorted(Comparator.comparingDouble(item -> NumberUtils.toDouble(item.getString(orderByColumn), 0.0)))
                    .collect(Collectors.toList());
            if ("desc".equalsIgnoreCase(sc)) {
                Collections.reverse(resultList);
            }
        }
        return resultList;
    }

    /**
     * 从缓存中获取 Map<usergroup_id, som_task_group> 实体
     *
     * @param sscId
     * @param timeDim
     * @return
     */
    public static Map<Object, DynamicObject> getGroupCurDyoMapFromCache(long sscId, String timeDim) {
        // The key is the raw usergroup_id value. If two records share a user group, the later one
        // in the list replaces the earlier.
        List<DynamicObject> groupCurDyoList = getGroupCurDyoFromCache(sscId, timeDim);
        Map<Object, DynamicObject> resultMap = new HashMap<>(groupCurDyoList.size());
        for (DynamicObject dyo : groupCurDyoList) {
            resultMap.put(dyo.get("usergroup_id"), dyo);
        }
        return resultMap;
    }

    /**
     * 获取 som_task_user 实体
     *
     * @param sscId
     * @param userIds
     * @param timeDim
     * @return
     */
    public static List<DynamicObject> getUserCurDyo(long sscId, Collection<Long> userIds, String timeDim) {
        // Same lookup-or-create flow as getGroupCurDyo, with the user id in place of the group id.
        // The caller's userIds collection is likewise reduced to the users that had no stored
        // record.
        List<DynamicObject> userCurDyoList = new ArrayList<>(userIds.size());
        List<String> selectFilters = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            if ("1".equalsIgnoreCase(timeDim)) { //按天查询
                selectFilters.add(sscId + DateHelper.getCurDay() + userId);
            } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
                selectFilters.add(sscId + DateHelper.getCurYear() + userId);
            } else { //按月查询
                selectFilters.add(sscId + DateHelper.getCurMonth() + userId);
            }
        }
        QFilter qFilter = new QFilter("selectfilter", "in", selectFilters);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("som_task_user", qFilter.toArray(), null, -1);
        if (!ids.isEmpty()) {
            DynamicObject[] userCurDyoArr = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("som_task_user"));
            for (DynamicObject dyo : userCurDyoArr) {
                // Removing the boxed user_id from userIds leaves only users that need a new
                // record.
                userIds.remove(dyo.getLong("user_id"));
            }
            userCurDyoList.addAll(Arrays.asList(userCurDyoArr));
        }
        for (Long userId : userIds) {
            DynamicObject userCurDyo = BusinessDataServiceHelper.newDynamicObject("som_task_user");
            userCurDyo.set("sscid_id", sscId);
            userCurDyo.set("user_id", userId);
            userCurDyo.set("querydate", new Date());
            userCurDyo.set("timedim", timeDim);
            if ("1".equalsIgnoreCase(timeDim)) { //按天查询
                userCurDyo.set("selectfilter", sscId + DateHelper.getCurDay() + userId);
            } else if ("3".equalsIgnoreCase(timeDim)) { //按年查询
                userCurDyo.set("selectfilter", sscId + DateHelper.getCurYear() + userId);
            } else { //按月查询
                userCurDyo.set("selectfilter", sscId + DateHelper.getCurMonth() + userId);
            }
            userCurDyoList.add(userCurDyo);
        }
        return userCurDyoList;
    }

    /**
     * 计算用户组分钟数
     *
     * @param dataSet
     * @return
     */
    public static Map<Long, Integer> calculateGroupDutyTime(DataSet dataSet) {
        //每个用户组分钟数
        Map<Long, Integer> groupDutyTimeMap = new HashMap<>(16);
        // A null or empty data set returns an empty map.
        if (dataSet != null && !dataSet.isEmpty()) {
            for (Row row : dataSet) {
                Long userGroupId = row.getLong("groupid");
                String dutyTimeBitSet = row.getString("dutytimebitset");
                // Each '1' in the bitset counts as one minute. A null bitset string throws
                // NullPointerException inside indexOf.
                int minute = countOccurrences(dutyTimeBitSet, '1');
                // The group total starts at 0 and grows by each row's count. For example, group 7
                // with rows "0110" and "1000" ends at 2 + 1 = 3.
                groupDutyTimeMap.put(userGroupId, groupDutyTimeMap.computeIfAbsent(userGroupId, key -> 0) + minute);
            }
        }
        return groupDutyTimeMap;
    }

    /**
     * 计算工作组任务负荷
     *
     * @param monthTaskSumDataSet
     * @param workGroupMap
     * @return
     */
    public static Map<Object, BigDecimal> calculateGroupTaskLoad(DataSet monthTaskSumDataSet, Map<Object, DynamicObject> workGroupMap) {
        //每个任务组的任务负荷
        Map<Object, BigDecimal> workGroupTaskLoadMap = new HashMap<>(workGroupMap.size());
        // With a null or empty data set the result is empty, not a map of zeros per work group.
        if (monthTaskSumDataSet != null && !monthTaskSumDataSet.isEmpty()) {
            //每个用户组的任务负荷
            Map<Object, BigDecimal> userGroupTaskLoadMap = new HashMap<>(16);
            for (Row row : monthTaskSumDataSet) {
                // Only one coefficient is kept per user group, and a later row for the same user
                // group overwrites an earlier one.
                userGroupTaskLoadMap.put(row.get("usergroup"), row.getBigDecimal("coefficient"));
            }
            //计算工作组任务负荷
            for (Map.Entry<Object, DynamicObject> workGroupEntry : workGroupMap.entrySet()) {
                // A work group's load is the sum of the coefficients of the user groups in its
                // entry rows.
                DynamicObjectCollection groups = workGroupEntry.getValue().getDynamicObjectCollection("entryentity");
                BigDecimal bigDecimal = new BigDecimal(0);
                for (DynamicObject group : groups) {
                    // computeIfAbsent adds a zero for a user group missing from the data set, so
                    // it contributes nothing. For example, coefficients 1.5 and 2 plus a missing
                    // group give 3.5.
                    bigDecimal = bigDecimal.add(userGroupTaskLoadMap.computeIfAbsent(group.get("usergroup_id"), key -> new BigDecimal(0)));
                }
                workGroupTaskLoadMap.put(workGroupEntry.getKey(), bigDecimal);
            }
        }
        return workGroupTaskLoadMap;
    }

    /**
     * 计算工作组分钟数
     *
     * @param dataSet
     * @param workGroupMap
     * @return
     */
    public static Map<Object, Integer> calculateGroupDutyTime(DataSet dataSet, Map<Object, DynamicObject> workGroupMap) {
        //每个任务组分钟数
        Map<Object, Integer> workGroupDutyTimeMap = new HashMap<>(workGroupMap.size());
        // With a null or empty data set the result is empty, even for work groups that exist.
        if (dataSet != null && !dataSet.isEmpty()) {
            // Map<groupid, Map<userid, Map<daten, Set<Integer for index>>> userGroupDutyTimeMap
            Map<Object, Map<Object, Map<String, Set<Integer>>>> userGroupDutyTimeMap =
                    new HashMap<>(workGroupMap.size());
            for (Row row : dataSet) {
                Object userGroupId = row.get("groupid");
                Object userId = row.get("userid");
                // Dates are cut to the day, so all rows for the same group, user and day merge
                // into one set of minute positions.
                String dateStr = DateUtil.format(row.getDate("daten"), "yyyy-MM-dd");
                String dutyTimeBitSet = row.getString("dutytimebitset");
                //分钟set
                Map<Object, Map<String, Set<Integer>>> userDutyTimeMap =
                        userGroupDutyTimeMap.computeIfAbsent(userGroupId, key -> new HashMap<>(16));
                Map<String, Set<Integer>> dateDutyTimeMap = userDutyTimeMap.computeIfAbsent(userId, key -> new HashMap<>(16));
                // Positions are kept in a set rather than counted, so a minute flagged in several
                // rows for the same group, user and day is counted once.
                Set<Integer> dutyTimeSet = dateDutyTimeMap.computeIfAbsent(dateStr, key -> new LinkedHashSet<>(360));
                //记录index
                dutyTimeSet.addAll(recordIndex(dutyTimeBitSet, '1'));
            }
            //计算工作组人力工时
            for (Map.Entry<Object, DynamicObject> workGroupEntry : workGroupMap.entrySet()) {
                DynamicObjectCollection groups = workGroupEntry.getValue().getDynamicObjectCollection("entryentity");
                //一个工作组所有用户人力工时set
                //Map<userid, Map<daten, Set<Integer for index>>> userGroupDutyTimeMap
                Map<Object, Map<String, Set<Integer>>> workGroupUserDutyTimeMap =
                        new HashMap<>(16);
                // Minutes are merged per user and day across every user group of the work group. A
                // user who sits in two of its user groups is not counted twice for the same
                // minute.
                for (DynamicObject group : groups) {
                    Object userGroupId = group.get("usergroup_id");
                    Map<Object, Map<String, Set<Integer>>> userDutyTimeMap = userGroupDutyTimeMap.get(userGroupId);
                    if (userDutyTimeMap != null) {
                        for (Map.Entry<Object, Map<String, Set<Integer>>> userDutyTimeEntry : userDutyTimeMap.entrySet()) {
                            //一个工作组所有用户人力工时set
                            //Map<daten, Set<Integer for index>>
                            Map<String, Set<Integer>> dateDutyTimeMap = workGroupUserDutyTimeMap.computeIfAbsent(userDutyTimeEntry.getKey(), key -> new HashMap<>(16));
                            for (Map.Entry<String, Set<Integer>> dateDutyTimeEntry : userDutyTimeEntry.getValue().entrySet()) {
                                Set<Integer> dutyTimeSet = dateDutyTimeMap.computeIfAbsent(dateDutyTimeEntry.getKey(), key -> new LinkedHashSet<>(360));
                                // Union example: user U has positions {1,2} through group A and
                                // {2,3} through group B on the same day. The union {1,2,3} gives 3
                                // minutes rather than 4.
                                dutyTimeSet.addAll(dateDutyTimeEntry.getValue());
                            }
                        }
                    }
                }
                // The total is the number of distinct positions summed over every user and day. A
                // work group whose user groups have no rows gets 0.
                int minute = 0;
                for (Map<String, Set<Integer>> dateDutyTimeMap : workGroupUserDutyTimeMap.values()) {
                    for (Set<Integer> dutyTimeSet : dateDutyTimeMap.values()) {
                        minute += dutyTimeSet.size();
                    }
                }
                //记录工作组人力工时
                workGroupDutyTimeMap.put(workGroupEntry.getKey(), minute);
            }
        }
        return workGroupDutyTimeMap;
    }

    /**
     * 记录字符串index
     *
     * @param str
     * @param ch
     * @return
     */
    public static Set<Integer> recordIndex(String str, char ch) {
        // The initial capacity of 360 only sizes the set; it does not limit how many positions are
        // stored.
        Set<Integer> set = new LinkedHashSet<>(360);
        int index = 0;
        // Each hit is recorded, then the search restarts one position after it. For example,
        // "0101" with '1' gives {1, 3}. A null str throws NullPointerException.
        while ((index = str.indexOf(ch, index)) != -1) {
            set.add(index++);
        }
        return set;
    }

    /**
     * 统计字符串中指定字符的个数
     *
     * @param str
     * @param ch
     * @return
     */
    public static int countOccurrences(String str, char ch) {
        int count = 0;
        // Same indexOf scan as recordIndex, but it only counts hits. For example, "0110" with '1'
        // gives 2.
        for (int index = 0; (index = str.indexOf(ch, index)) != -1; index++) {
            count++;
        }
        return count;
    }

    /**
     * 获取共享中心工作组
     *
     * @param sscId
     * @return
     */
    public static Map<Object, DynamicObject> getWorkGroupFromCache(long sscId) {
        //获取共享中心工作组
        QFilter filter = new QFilter("createorg", "=", sscId).and("enable", "=", '1');
        // The filter takes only enabled work groups created by this center. The returned map is
        // the one the cache load gives, and calculateGroupTaskLoad and calculateGroupDutyTime use
        // it.
        return BusinessDataServiceHelper.loadFromCache("task_workgroup", filter.toArray());
    }

    /**
     * 组织平均分排行
     *
     * @param sscId
     * @param c3008
     * @return
     */
    public static Map<Long, BigDecimal> getOrgAvgScoreRank(Long sscId, ChartData c3008) {
        Map<Long, BigDecimal> resultMap = new LinkedHashMap<>(10);
        // With no related organisations, the method returns an empty map and adds nothing to
        // c3008.
        Set<Long> showOrg = new HashSet<>(OrgRelationQueryHelper.getFromOrgList(sscId, false));
        if (!showOrg.isEmpty()) {
            QFilter qFilter = new QFilter("company", "in", showOrg);
            // The query takes at most 10 rows, highest avgscore first. The data set is closed by
            // try-with-resources.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataHelper.getOrgAvgScoreRank()", "ssc_creditboardavgscore",
                    "company,company.name companyName,avgscore", qFilter.toArray(), "avgscore desc", 10)) {
                // Rank goes up by one per row, so equal scores still get different ranks. Because
                // resultMap is a LinkedHashMap, it keeps the same rank order.
                int rank = 1;
                for (Row row : dataSet) {
                    // The map stores the score rounded half-up to a whole number, while the chart
                    // row shows it to one decimal place. For example, 87.45 is stored as 87 and
                    // shown as "87.5".
                    resultMap.put(row.getLong("company"), row.getBigDecimal("avgscore").setScale(0, BigDecimal.ROUND_HALF_UP));
                    //图表数据
                    MulSeriesData mulSeriesData = new MulSeriesData();
                    // Each ranked organisation is added as its own series holding one row: rank,
                    // company name and score text.
                    c3008.addSeries(mulSeriesData);
                    mulSeriesData.addData(new Object[]{
                            rank++,
                            row.getString("companyName"),
                            row.getBigDecimal("avgscore").setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                    });
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据用户组查询工作组id
     *
     * @param userGroupId
     * @return
     */
    public static Long getWorkgroupId(Long userGroupId) {
        // The filter matches work groups whose entry rows include this user group.
        QFilter filter = new QFilter("entryentity.usergroup", "=", userGroupId);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("task_workgroup", filter.toArray(), null, 1);
        // Only the first key is read, since the query is limited to one. When no work group
        // contains the user group, 0L is returned.
        return objects.size() > 0 ? (Long) objects.get(0) : 0L;
    }


}
