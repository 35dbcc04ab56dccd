/*
 * Query helpers for the service-center work calendar (ssc_workcalendarsetting) and for user groups
 * (task_usergroup). The calendar queries filter date entries by service center and date, and pick
 * the level by whether a user group is given. The user-group methods read group entries that are
 * in use, either as a map, as a sorted list of PersonInfo with masked phones, or as plain ids.
 * Every method is static and runs its own queries with no shared state.
 */
package kd.ssc.task.formplugin.util;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.PersonInfo;

import org.apache.commons.lang3.math.NumberUtils;

public class SscWorkCalendarLoadService {
    private static Log logger = LogFactory.getLog(SscWorkCalendarLoadService.class);

    /**
     * @param params
     * 描述:加载工作日历
     * 
     * @return
     */
    public static DynamicObjectCollection loadWorkCalendar(Map<String, String> params) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The first and
        // last day of the "year" param mark an inclusive range.
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        Date dateFrom;
        Date dateTo;
        try {
            dateFrom = SDF.parse(params.get("year") + "-01-01");
            dateTo = SDF.parse(params.get("year") + "-12-31");
        } catch(ParseException e) {
            logger.error("日期格式转换异常！" + e);
            // A date that can't be parsed returns null, not an empty collection. A missing or
            // non-numeric "ssc" value instead throws NumberFormatException at parseLong.
            return null;
        }
        QFilter filters = new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(params.get("ssc")));
        filters.and(new QFilter("dateentry.date", QCP.large_equals, dateFrom));
        filters.and(new QFilter("dateentry.date", QCP.less_equals, dateTo));
        // With a user group, only that group's group-level entries are taken; without one, only
        // the service-center level.
        if(StringUtils.isNotEmpty(params.get("usergroup"))) {
            filters.and(new QFilter("dateentry.usergroup", QCP.equals, Long.valueOf(Long.parseLong(params.get("usergroup")))));
            filters.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.GROUP.getValue()));
        } else {
            filters.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.SSCCENTER.getValue()));
        }
        return QueryServiceHelper.query("ssc_workcalendarsetting",
            "id,dateentry.*",
            new QFilter[] {filters});

    }

    /**
     * @param params
     * 描述:获取某一天的时间表
     * 
     * @return
     */
    public static DynamicObjectCollection getCalendarTimeOfWorkTime(Map<String, String> params) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        Date date;
        try {
            date = SDF.parse(params.get("date"));
        } catch(ParseException e) {
            logger.error("日期格式转换异常！" + e);
            return null;
        }
        // Unlike loadWorkCalendar this has no level filter, so rows of the center and of every
        // group on that day come back, ordered by user group.
        QFilter filters = new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(params.get("ssc")));
        filters.and(new QFilter("dateentry.date", QCP.equals, date));
        // Only time entries of the work-time type are kept.
        filters.and(new QFilter("dateentry.timeentry.timetype", QCP.equals, SscTimeType.WORKTIME.getValue()));
        String select = "id,dateentry.id,dateentry.level,dateentry.ssc,dateentry.usergroup,dateentry.datetype,dateentry.timeentry.*";
        return QueryServiceHelper.query("ssc_workcalendarsetting",
            select,
            new QFilter[] {filters},
            "dateentry.usergroup asc");

    }

    /**
     * @param groupId
     * 描述:获取一个用户组里面所有用户的ID和手机号码(不带时区)
     * 
     * @return
     */
    public static Map<Long, List<String>> getUserByGroupId(String groupId) {
        Map<Long, List<String>> map = new HashMap<Long, List<String>>(16);
        // Rows that are not in use, or have no user, are skipped. Each value is a two-item list of
        // name then raw phone, keyed by user id; a repeated user keeps the last row.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
        DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
        for(DynamicObject groupUser : groupUsers) {
            List<String> subList = new ArrayList<>(3);
            DynamicObject user = (DynamicObject)groupUser.get("userfield");
            boolean status = groupUser.getBoolean("usestatus");
            if(user != null && status) {
                subList.add(user.getString("name"));
                subList.add(user.getString("phone"));
                map.put(user.getLong("id"), subList);
            }
        }
        return map;
    }

    /**
     * @param groupId
     * 描述:获取一个用户组里面所有用户的ID和手机号码
     * 
     * @return
     */
    public static List<PersonInfo> getUserListByGroupId(String groupId) {
        List<PersonInfo> userList = new ArrayList<PersonInfo>(16);
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "task_usergroup");
        DynamicObjectCollection groupUsers = group.getDynamicObjectCollection("entryentity");
        // The time-zone number comes from the group's creating org. When the org or its time zone
        // is missing, the PersonInfo time zone is never set.
        DynamicObject sscDynamic = group.getDynamicObject("createorg");
        String zoneTimeNumber = null;
        if(sscDynamic != null) {
            if(sscDynamic.getDynamicObject("timezone") != null) {
                zoneTimeNumber = sscDynamic.getDynamicObject("timezone").getString("number");
            }
        }
        for(DynamicObject groupUser : groupUsers) {
            Object userO = groupUser.get("userfield");
            boolean status = groupUser.getBoolean("usestatus");
            if(userO != null && status) {
                DynamicObject user = (DynamicObject)userO;
                PersonInfo personInfo = new PersonInfo();
                personInfo.setUid(user.getLong("id"));
                personInfo.setUserName(user.getString("name"));
                String phone = user.getString("phone");
                if(StringUtils.isNotEmpty(phone)) {
                    // Keeps the first three and last two digits, for example "12345678901" becomes
                    // "123****01". Strings with no run of at least five digits stay as they are.
                    phone = phone.replaceAll("(\\d{3})\\d*(\\d{2})", "$1****$2");
                }
                personInfo.setPhone(phone);
                if(zoneTimeNumber != null) {
                    personInfo.setTimeZoneNumber(zoneTimeNumber);
                }
                userList.add(personInfo);
            }
        }
        // Sorts by user name using Chinese collation rules, so names order as Chinese readers
        // expect rather than by char code.
        Collections.sort(userList, new Comparator<PersonInfo>() {
            @Override
            public int compare(PersonInfo o1, PersonInfo o2) {
                return Collator.getInstance(Locale.CHINA).compare(o1.getUserName(), o2.getUserName());
            }
        });
        return userList;
    }

    /**
     * 根据用户组查询用户集合
     * @param groupId
     * @return
     */
    public static List<Long> getUserIdList(String groupId) {
        // An id that can't be parsed becomes -1, which is then used as the filter value.
        QFilter qfilters = new QFilter("id", QCP.equals, NumberUtils.toLong(groupId, -1));
        DynamicObjectCollection users = QueryServiceHelper.query("task_usergroup",
                "entryentity.userfield",
                new QFilter[] {qfilters});
        // A single row whose user field reads "0" is treated as a group with no users and removed,
        // so the result is an empty list.
        if(users.size() == 1 && users.get(0).getString("entryentity.userfield").equals("0")) {
            users.remove(0);
        }
        return users.stream().mapToLong(user -> user.getLong("entryentity.userfield")).boxed().collect(Collectors.toList());
    }

    /**
     * @param sscid
     * @param startworkdate
     * @param endworkdate 描述:验证 日历中无时间表时间
     * 
     * @return
     */
    public static Set<Date> validateDateCalendar(String sscid, Date startworkdate, Date endworkdate) {
        // Result is the dates in the range that have no center-level calendar entry for this
        // service center.
        QFilter filters = getqFilter(startworkdate, endworkdate, sscid);
        DynamicObjectCollection dateEntrys = QueryServiceHelper.query("ssc_workcalendarsetting",
            "dateentry.date",
            new QFilter[] {filters});
        Set<Date> dates = dateEntrys.stream().map(entry -> entry.getDate("dateentry.date")).collect(Collectors.toSet());
        // Dates are matched by Date.equals, so the dates from findDates must equal the stored
        // entry dates to the millisecond to be removed.
        Set<Date> selectDates = new HashSet<Date>(SscWorkCalendarUtil.findDates(startworkdate, endworkdate));
        selectDates.removeAll(dates);
        return selectDates;
    }

    /**
     * @param datestart
     * @param dateend
     * @param sscId 描述:获取工作日历类型
     * 
     * @return
     */
    public static Map<String, Object> getDynamicObjectType(Object datestart, Object dateend, String sscId) {
        Map<String, Object> dynamicObjectTypes = new HashMap<String, Object>(3);
        QFilter filters = getqFilter(datestart, dateend, sscId);
        // A limit of -1 passes no row cap, so every calendar matching the filter is loaded.
        List<Object> workCalendarIds = QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting",
            new QFilter[] {filters},
            null,
            -1);
        if(workCalendarIds == null || workCalendarIds.size() == 0) {
            // Null is returned in three cases: no matching calendar, no loaded calendar, or a
            // first calendar with no date entries.
            return null;
        }
        DynamicObject[] workCalendars = BusinessDataServiceHelper.load(workCalendarIds.toArray(),
            EntityMetadataCache.getDataEntityType("ssc_workcalendarsetting"));
        if(workCalendars == null || workCalendars.length == 0) {
            return null;
        }
        // The types come from the first calendar and its first date entry. The loaded calendars
        // are also returned under "workCalendars".
        DynamicObjectCollection dateentrys = workCalendars[0].getDynamicObjectCollection("dateentry");
        if(dateentrys == null || dateentrys.size() == 0) {
            return null;
        }
        dynamicObjectTypes.put("dateEntryType", dateentrys.getDynamicObjectType());
        DynamicObjectCollection timeentrys = dateentrys.get(0).getDynamicObjectCollection("timeentry");
        dynamicObjectTypes.put("timeEntryType", timeentrys.getDynamicObjectType());
        dynamicObjectTypes.put("workCalendars", workCalendars);
        return dynamicObjectTypes;
    }

    /**
     * @param orgId 描述：获取用户组
     * 
     * @return
     */
    public static List<String> getGroup(Object orgId) {
        // orgId may be any object; its string form must parse as a long, or the call throws. Group
        // ids come back as strings.
        QFilter qFilter = new QFilter("createorg", QCP.equals, Long.parseLong(orgId + ""));
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id", new QFilter[] {qFilter});
        return groups.stream().map(group -> group.getString("id")).collect(Collectors.toList());
    }

    /**
     * @param datestart
     * @param dateend
     * @param sscId 描述:获取筛选条件
     * 
     * @return
     */
    private static QFilter getqFilter(Object datestart, Object dateend, String sscId) {
        // Shared by validateDateCalendar and getDynamicObjectType. It always uses the
        // service-center level and an inclusive date range.
        QFilter filters = new QFilter("dateentry.ssc", QCP.equals, Long.parseLong(sscId));
        filters.and(new QFilter("dateentry.level", QCP.equals, SscLevelType.SSCCENTER.getValue()));
        filters.and(new QFilter("dateentry.date", QCP.large_equals, datestart));
        filters.and(new QFilter("dateentry.date", QCP.less_equals, dateend));
        return filters;
    }

}
