/*
 * Builds an in-memory work calendar for one share center and uses it to measure working minutes.
 * The constructor queries monthly work-period rows, filtered by scope ("user", "group" or "ssc").
 * For each sscid/group/user/month it keeps only the row with the highest id. It then expands each
 * row's JSON into per-day entries whose day is rewritten as a yyyyMMdd integer, grouped under a
 * key sscid[-group][-user]. It also reads the center's time-zone number. calWorkTime,
 * getWorkMinutesOfSomeDay and getNextWorkTime walk those day lists in order, trimming copies of
 * each day's hhmm periods with getStartDayWorkPeriod and getEndDayWorkPeriod, and sum or search
 * minutes.
 */
package kd.ssc.task.common.workcalendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.DailyWorkPeriod;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.ObjectCloneUtil;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

public class CalWorkDateUtil {

    private static final Log log = LogFactory.getLog(CalWorkDateUtil.class);

    /**
     * Keyed by "sscid", "sscid-group", "sscid-user" or "sscid-group-user", depending on which ids
     * are positive. Each list is in ascending month order, and each entry's day holds a yyyyMMdd
     * integer, not a day of the month.
     */
    private Map<String, List<DailyWorkPeriod>> userDailyWorkPeriodMap;

    /**
     * Passed to DateUtil.changeTimeZone by calWorkTime. It is an empty string when the center has
     * no time zone or no org row is found.
     */
    private String timeZoneNumber;

    /**
     * 创建工厂方法方便使用
     *
     * @param shareCenterId 共享中心
     * @param neededDate 需要查询的日期
     * @param calcDate 计算日期（默认为当前时间）
     * @param type 类型（user,group,ssc）
     *
     * @return CalWorkDateUtil
     */
    public static CalWorkDateUtil getInstance(long shareCenterId, Date neededDate, Date calcDate, String type) {
        return new CalWorkDateUtil(shareCenterId, neededDate, calcDate, type);
    }

    /**
     * 构造器初始化
     *
     * @param shareCenterId 共享中心
     * @param neededDate 需要查询的日期
     * @param calcDate 计算日期（默认为当前时间）
     * @param type type
     *
     */
    public CalWorkDateUtil(long shareCenterId, Date neededDate, Date calcDate, String type) {
        // Both database queries run here, calendar first, so every later calculation reads the
        // state built at construction time.
        iniCalendar(shareCenterId, neededDate, calcDate, type);
        // 获取时区参数
        initTimeZone(shareCenterId);
    }

    /**
     * 1.初始化共享中心工作日历
     * 2.获取共享中心或人员的工作期间配置
     *
     * @param centerId shareCenterId
     * @param neededDate 需要查询的日期
     * @param calcDate 计算日期（默认为当前时间）
     * @param type type
     *
     */
    private void iniCalendar(long centerId, Date neededDate, Date calcDate, String type) {
        // 获取所需的月份字符串
        QFilter filter = new QFilter("monthofyear", "in", WorkCalendarTaskUtil.getMonthOfYear(neededDate, calcDate));
        // sscid
        filter.and(new QFilter("sscId", "=", centerId));
        // type must not be null or this throws. A value other than the three listed adds no scope
        // filter, so every row for the center and months is loaded. The "user" scope requires a
        // positive group as well, so user rows with group 0 are not loaded.
        if (type.equals("user")) {
            filter.and(new QFilter("user", ">", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        } else if (type.equals("group")) {
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", ">", 0));
        } else if (type.equals("ssc")) {
            filter.and(new QFilter("user", "=", 0));
            filter.and(new QFilter("usergroup", "=", 0));
        }
        // 查询所需的所有数据集合
        DynamicObjectCollection monthlyWorkPeriods = QueryServiceHelper.query("ssc_userworkperiod",
                "id,sscid,usergroup,user,monthofyear,monthlyworkperiod_tag", filter.toArray(), "monthofyear asc");
        // 同一共享中心、用户组、用户的同一月份数据只保留一份（保留id最大的）
        Collection<DynamicObject> sortedDistinctWorkPeriods =
        monthlyWorkPeriods.stream().collect(Collectors.toMap(k -> k.getString("sscid") + "-" + k.getLong("usergroup") + "-"
                + k.getLong("user") + "-" + k.getLong("monthofyear"), v -> v, (e1, e2) -> //
        {
            // Merge rule for two rows with the same sscid-group-user-month key: the larger id
            // wins, and on equal ids the second row is kept.
            if (e1.getLong("id") > e2.getLong("id")) {
                return e1;
            } else {
                return e2;
            }
        })).values() //
			.stream().sorted(Comparator.comparingLong(a -> a.getLong("monthofyear"))) //
			.collect(Collectors.toList());
        // 构造共享中心/用户组/用户与其每日工作期间的关系
        userDailyWorkPeriodMap = new HashMap<>(16);
        // One builder serves both the map keys and the day numbers. It must be cleared with
        // setLength(0) after each use, or later keys and days would be concatenated onto earlier
        // text.
        StringBuilder sBuilder = new StringBuilder();
        // toMap's values carry no order, so they were re-sorted by monthofyear above. Each key's
        // list is therefore appended chronologically, which the day loops below depend on.
        sortedDistinctWorkPeriods.forEach(monthlyPeriod -> {
            // 获取共享中心、用户组、用户和月份
            long sscId = monthlyPeriod.getLong("sscid");
            long userGroup = monthlyPeriod.getLong("usergroup");
            long userId = monthlyPeriod.getLong("user");
            Long monthOfYear = monthlyPeriod.getLong("monthofyear");
            // 获取日数据
            List<DailyWorkPeriod> monthlyWorkPeriod = SerializationUtils
                .fromJsonStringToList(monthlyPeriod.getString("monthlyworkperiod_tag"), DailyWorkPeriod.class);
            // 内存Map中维护key为sscid[-usergroup][-userId]的每日工作期间合集
            sBuilder.append(sscId);
            // Example: sscid 100 with group 7 and user 5 gives "100-7-5"; with group 0 and user 5
            // it gives "100-5". getDailyWorkPeriods must build keys the same way.
            if (userGroup > 0) {
                sBuilder.append('-').append(userGroup);
            }
            if (userId > 0) {
                sBuilder.append('-').append(userId);
            }
            String mapKey = sBuilder.toString();
            sBuilder.setLength(0);
            // The first row seen for a key creates its list; later months for the same key append
            // to it.
            if (!userDailyWorkPeriodMap.containsKey(mapKey)) {
                userDailyWorkPeriodMap.put(mapKey, new ArrayList<>(10));
            }
            // 用月份和日拼成八位数的日期（yyyyMMdd），更新到每日工作期间中
            monthlyWorkPeriod.forEach(dailyPeriod -> {
                // A day below 10 gets a leading zero, so day 5 appends "05" and day 15 appends
                // "15". The month number followed by two day digits then parses as one int in
                // yyyyMMdd form.
                int day = dailyPeriod.getDay();
                sBuilder.append(monthOfYear);
                if (dailyPeriod.getDay() < 10) {
                    sBuilder.append('0');
                }
                sBuilder.append(day);
                day = Integer.parseInt(sBuilder.toString());
                // The deserialized object is changed in place, and the cached entry's day is the
                // combined number from here on.
                dailyPeriod.setDay(day);
                userDailyWorkPeriodMap.get(mapKey).add(dailyPeriod);
                sBuilder.setLength(0);
            });
        });
    }

    /**
     * 获取时区
     *
     * @param shareCenterId 共享中心id
     */
    private void initTimeZone(long shareCenterId) {
        // 获取时区
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "timezone.number as timezone_number",
                new QFilter[] {new QFilter("id", "=", shareCenterId)});
        // queryOne yields null when no org matches the id; timeZoneNumber then stays null and is
        // normalised to "" just below.
        if (dynamicObject != null) {
            timeZoneNumber = dynamicObject.getString("timezone_number");
        }
        if (timeZoneNumber == null) {
            timeZoneNumber = "";
        }
        if (StringUtils.isBlank(timeZoneNumber)) {
            // Only logs; the blank value is still used for conversion later.
            log.info(String.format("当前共享中心（%s）未设置时区。使用系统时区。", shareCenterId));
        }
    }

    /**
     * 计算有效工作时间
     *
     * @param simpleJob 工单的简单类
     * @param receiveTime 接收时间
     * @param now 截止时间
     *
     * @return long 最终有效工作分钟数
     */
    public long calWorkTime(SimpleJob simpleJob, Date receiveTime, Date now) {

        // 判断起止时间是否有效
        if (receiveTime == null || now == null || receiveTime.after(now)) {
            // A null bound or a start after the end returns 0. Equal start and end pass this
            // check.
            log.error("时间不符合");
            return 0L;
        }

        // Null when no calendar was loaded under the job's exact sscid/group/user key, for example
        // when the constructor ran with a different type.
        List<DailyWorkPeriod> dailyWorkPeriods = getDailyWorkPeriods(simpleJob);
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            log.info("没有取到工作日历");
            return 0L;
        }
        // 转换为共享中心时区
        receiveTime = DateUtil.changeTimeZone(receiveTime, timeZoneNumber);
        now = DateUtil.changeTimeZone(now, timeZoneNumber);
        // 解析起始时间，拆分年月日，小时数和分钟数
        String startDate = DateUtil.format(receiveTime, "yyyyMMdd HHmm");
        // "yyyyMMdd HHmm" is split on the space. The time part becomes an int such as 930 for
        // "0930", the same shape as period start/end values like 905.
        int startDay = Integer.parseInt(startDate.split(" ")[0]);
        int startTime = Integer.parseInt(startDate.split(" ")[1]);
        // 解析结束时间，拆分年月日，小时数和分钟数
        String endDate = DateUtil.format(now, "yyyyMMdd HHmm");
        int endDay = Integer.parseInt(endDate.split(" ")[0]);
        int endTime = Integer.parseInt(endDate.split(" ")[1]);
        // 遍历每天的工作期间
        long totalWorkMinutes = 0L;
        // Days outside the range are skipped, but the whole list is still scanned. Both boundary
        // days are inclusive.
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            int day = dailyWorkPeriod.getDay();
            // 工作日不在范围内则跳过
            if (startDay > day || day > endDay) {
                continue;
            }
            // 复制一天内的多个上下班时间段，避免修改原数据
            // 形如：[{"start": 905,"end": 1150}, {"start": 1350,"end": 1850}]
            List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }
            // 是起始日，则去除起始时间之前的值
            if (day == startDay) {
                // Null comes back when the start time is after the day's last period end; that day
                // then contributes nothing.
                workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
            }
            // 是结束日，则去除结束时间之后的值
            if (workPeriodsBak == null) {
                continue;
            }
            // When start and end fall on the same day, both trims apply in turn to the same copy.
            if (day == endDay) {
                workPeriodsBak = getEndDayWorkPeriod(endTime, workPeriodsBak);
            }
            if (workPeriodsBak == null) {
                continue;
            }
            // 遍历剩下的每一项，并累加时间
            totalWorkMinutes += workPeriodsBak.stream().mapToInt(
                period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + ""))
                .sum();
        }
        return totalWorkMinutes;
    }

    /**
     * 根据工单的共享中心、用户组和人员，获取对应的每日工作期间
     *
     * @param simpleJob simpleJob
     *
     * @return List<DailyWorkPeriod> 每日工作期间的集合
     */
    public List<DailyWorkPeriod> getDailyWorkPeriods(SimpleJob simpleJob) {
        StringBuilder sBuilder = new StringBuilder();
        long sscId = simpleJob.getShareCenterId();
        long userGroup = simpleJob.getUserGroupId();
        long userId = simpleJob.getPersonId();
        sBuilder.append(sscId);
        if (userGroup > 0) {
            sBuilder.append('-').append(userGroup);
        }
        if (userId > 0) {
            sBuilder.append('-').append(userId);
        }
        // Returns the list held in the map itself, so a caller that modifies it changes what later
        // calls see.
        return userDailyWorkPeriodMap.get(sBuilder.toString());
    }

    /**
     * 根据起始时间，过滤开始日的工作期间
     *
     * @param startTime 起始时间
     * @param workPeriods 工作期间
     *
     * @return List<Map < String, Integer>> 起始时间晚于最后一个区间结束时返回null
     */
    public List<Map<String, Integer>> getStartDayWorkPeriod(int startTime, List<Map<String, Integer>> workPeriods) {

        // Sorts the caller's list in place. The list must be non-empty, since get(0) below throws
        // otherwise; callers skip empty lists before calling.
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            @Override
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                // 按起始值升序
                return o1.get("start").compareTo(o2.get("start"));
            }
        });

        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        // 大于最后一个区间的结束值
        if (startTime > lastPeriodsOfDay.get("end")) {
            return null;
        }
        // 不早于第一个区间的起始值
        if (startTime >= firstPeriodsOfDay.get("start")) {
            // 调整区间
            int len = workPeriods.size();
            // Example: startTime 1200 on 905-1150 and 1350-1850. The first period ends before 1200
            // and is removed, with i stepped back and len refreshed so the next element is not
            // skipped. 1350-1850 starts later and stays. With startTime 1000, the first period
            // becomes 1000-1150 instead.
            for (int i = 0; i < len; i++) {
                Map<String, Integer> period = workPeriods.get(i);
                int start = period.get("start");
                int end = period.get("end");
                if (startTime > end) {
                    // 删除
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                } else if (startTime >= start) {
                    // 设置起始值
                    workPeriods.get(i).put("start", startTime);
                }
            }
        }
        return workPeriods;
    }

    /**
     * 获取结束日的工作期间
     *
     * @param endTime 结束时间
     * @param workPeriods 工作期间
     *
     * @return List<Map < String, Integer>> 结束时间早于第一个区间起始时返回null
     */
    private List<Map<String, Integer>> getEndDayWorkPeriod(int endTime, List<Map<String, Integer>> workPeriods) {
        // Sorts in place like getStartDayWorkPeriod and has the same non-empty precondition.
        Collections.sort(workPeriods, new Comparator<Map<String, Integer>>() {
            @Override
            public int compare(Map<String, Integer> o1, Map<String, Integer> o2) {
                // 按起始值升序
                return o1.get("start").compareTo(o2.get("start"));
            }
        });

        Map<String, Integer> firstPeriodsOfDay = workPeriods.get(0);
        Map<String, Integer> lastPeriodsOfDay = workPeriods.get(workPeriods.size() - 1);
        // 小于第一个区间的起始值
        if (endTime < firstPeriodsOfDay.get("start")) {
            return null;
        }
        // 不晚于最后一个区间的结束值
        if (endTime <= lastPeriodsOfDay.get("end")) {
            // 调整区间
            int len = workPeriods.size();
            // Example: endTime 1200 keeps 905-1150 whole and removes 1350-1850. With endTime 1000,
            // the first period becomes 905-1000 and the second is removed. An end time after the
            // last period skips this loop entirely.
            for (int i = 0; i < len; i++) {
                Map<String, Integer> period = workPeriods.get(i);
                int start = period.get("start");
                int end = period.get("end");
                if (endTime < start) {
                    // 删除
                    workPeriods.remove(period);
                    i--;
                    len = workPeriods.size();
                } else if (endTime <= end) {
                    // 设置结束值
                    workPeriods.get(i).put("end", endTime);
                }
            }
        }
        return workPeriods;
    }

    /**
     * 某起始日，计算其后n日内的有效工作时间
     *
     * @param dailyWorkPeriods 每日工作期间
     * @param startTime        起始日期
     * @param dayNum           后n日内
     * @return int 有效工作时间
     */
    public int getWorkMinutesOfSomeDay(List<DailyWorkPeriod> dailyWorkPeriods, Date startTime, int dayNum) {
        // Unlike calWorkTime, startTime is formatted as given, without changeTimeZone.
        int totalWorkMinutes = 0;
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            return totalWorkMinutes;
        }
        // 解析起始时间，拆分年月日，小时数和分钟数
        String startDate = DateUtil.format(startTime, "yyyyMMdd HHmm");
        int day = Integer.parseInt(startDate.split(" ")[0]);
        int time = Integer.parseInt(startDate.split(" ")[1]);
        // 保留dayNum天的工作日
        int size = dailyWorkPeriods.size();
        // The day budget is the smaller of dayNum and the list size. A dayNum of 0 or less makes
        // every entry skip, giving 0.
        if (size > dayNum) {
            size = dayNum;
        }
        // 遍历每天的工作期间
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            int theDay = dailyWorkPeriod.getDay();
            // 早于起始日或已满dayNum天则跳过
            if (day > theDay || size < 1) {
                continue;
            }
            // The budget is decremented before the empty and trimming checks. A day with no
            // periods, or a start day past its last period, still uses up one of the n days.
            size--;
            List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }
            // 是起始日，则去除起始时间之前的值
            if (day == theDay) {
                workPeriodsBak = getStartDayWorkPeriod(time, workPeriodsBak);
            }
            if (workPeriodsBak == null) {
                continue;
            }
            // 遍历剩下的每一项，并累加时间
            int dailyWorkTime = workPeriodsBak.stream().mapToInt(
                period -> WorkCalendarTaskUtil.getMinutes(period.get("start") + "", period.get("end") + ""))
                .sum();
            totalWorkMinutes += dailyWorkTime;
        }
        return totalWorkMinutes;
    }

    /**
     * 通过起始时间和等待时间，计算两者之间有效工作时间内，给定起始时间往后等待的有效时间点结束时间
     *
     * @param dailyWorkPeriods 每日工作期间
     * @param startDate   起始时间
     * @param waitMin      等待分钟数
     * @return Date 返回下一个有效工作时间
     */
    public Date getNextWorkTime(List<DailyWorkPeriod> dailyWorkPeriods, Date startDate, int waitMin) {
        // 没有工作日历则直接返回
        if (dailyWorkPeriods == null || dailyWorkPeriods.isEmpty()) {
            return startDate;
        }
        int totalWorkMinutes = 0;

        // 解析起始时间，拆分年月日，小时数和分钟数
        String date = DateUtil.format(startDate, "yyyyMMdd HHmm");
        int startDay = Integer.parseInt(date.split(" ")[0]);
        int startTime = Integer.parseInt(date.split(" ")[1]);

        String theDay = "";
        // Remembers the period in which the running total first exceeds waitMin, together with its
        // day in theDay.
        Map<String, Integer> thePeriod = new HashMap<>(2);
        // Cleared once the target period is found, so the outer loop stops at its next pass.
        boolean flag = true;
        for (DailyWorkPeriod dailyWorkPeriod : dailyWorkPeriods) {
            if (!flag) {
                break;
            }
            int day = dailyWorkPeriod.getDay();
            //时间在起始日前跳过
            if (day < startDay) {
                continue;
            }
            List<Map<String, Integer>> workPeriodsBak = clonePeriod(dailyWorkPeriod.getWorkPeriods());
            if (workPeriodsBak.isEmpty()) {
                continue;
            }
            // 是起始日，则去除起始时间之前的值
            if (day == startDay) {
                workPeriodsBak = getStartDayWorkPeriod(startTime, workPeriodsBak);
            }
            if (workPeriodsBak == null) {
                continue;
            }
            for (Map<String, Integer> period : workPeriodsBak) {
                // 遍历剩下的每一项，并累加时间,当累加时间超过等待时间时截止
                int dailyWorkTime = WorkCalendarTaskUtil.getMinutes(period.get("start") + "",
                    period.get("end") + "");
                totalWorkMinutes += dailyWorkTime;
                // The test is strict. If a period brings the total exactly to waitMin, the search
                // continues. The next period then overshoots by its full length, so the result is
                // that period's start rather than the earlier period's end.
                if (totalWorkMinutes > waitMin) {
                    theDay = day + "";
                    thePeriod = period;
                    flag = false;
                    break;
                }
            }
        }
        // A blank theDay means the calendar never accumulated more than waitMin minutes, and
        // startDate is returned below.
        if (StringUtils.isNotBlank(theDay)) {
            // 计算超出等待有效时间数
            int overMin = totalWorkMinutes - waitMin;
            // 取出结束时间,往前推超出时间
            String time = WorkCalendarTaskUtil
                .getTimes(thePeriod.get("end") + "", overMin, "down") + "";
            // 补齐至4位
            while (time.length() < 4) {
                time = '0' + time;
            }
            // theDay already holds the eight yyyyMMdd digits, so appending four time digits gives
            // the twelve-digit yyyyMMddHHmm text parsed next.
            theDay = theDay + time;
                    /* 按照指定pattern解析   */
            try {
                return DateUtil.parse(theDay, "yyyyMMddHHmm");
            } catch (ParseException e) {
                log.error("kd.ssc.task.common.workcalendar.CalWorkDateUtil.getNextWorkTime,时间格式转换异常", e);
                // On a parse failure the start time is returned unchanged, the same as when no
                // period was found.
                return startDate;

            }
        }
        return startDate;
    }

    /**
     * 复制时间段
     *
     * @param workPeriods 工作期间
     * @return List<Map < String, Integer>> 不会影响传入的workPeriods的值
     */
    private List<Map<String, Integer>> clonePeriod(List<Map<String, Integer>> workPeriods) {
        List<Map<String, Integer>> workPeriodsBak = new ArrayList<>(10);
        // Each period map is cloned into a new list, so removals and puts by the trimming methods
        // never reach the DailyWorkPeriod held in the map. A null workPeriods would throw here.
        workPeriods.forEach(period -> workPeriodsBak.add((Map<String, Integer>) ObjectCloneUtil.cloneObject(period)));
        return workPeriodsBak;
    }

}
