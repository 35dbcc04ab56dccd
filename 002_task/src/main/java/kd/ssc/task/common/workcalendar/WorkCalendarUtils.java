/*
 * Builds data for a work calendar form: the date type of each day for the calendar control, combo
 * items for the centers and user groups the current user may pick, and one user's leave and
 * overtime entries for a day. The two combo lists query bos_org and task_usergroup under
 * permission filters and wrap each row through comboItem. getSingleDaySetOfUser reads that user's
 * day rows through SscWorkCalendarApi.getData at employee level. setSingleDaySetOfUser clears both
 * model entries and refills them from rows the caller passes in.
 */
package kd.ssc.task.common.workcalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;

/**
 * 工作日历页面的公共方法：日历控件数据、共享中心与用户组下拉、个人请假/加班分录
 */
public class WorkCalendarUtils {

    /**
     * Entry keys shared by cleanEntryEntity and setSingleDaySetOfUser, so clearing and filling act
     * on the same entries.
     */
    private static final String OFFTIME_ENTRY = "offtimeentryentity";
    private static final String OVERTIME_ENTRY = "overtimeentryentity";

    /**
     * 日历控件的数据：每天一项 {date: yyyy-MM-dd, datetype}；同一天后出现的行（用户组层级）覆盖先出现的行（共享中心层级）
     */
    public static List<Map<String, String>> parseWorkCalendarData(DynamicObjectCollection workCalendars) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Map<String, String>> days = new LinkedHashMap<>();
        // A null collection is treated as empty, and rows without a date are skipped.
        for (DynamicObject row : workCalendars == null ? new DynamicObjectCollection() : workCalendars) {
            Date date = row.getDate("dateentry.date");
            if (date == null) {
                continue;
            }
            Map<String, String> day = new HashMap<>(2);
            day.put("date", format.format(date));
            day.put("datetype", row.getString("dateentry.datetype"));
            // The map is keyed by the formatted day. Re-putting an existing day keeps its first
            // position but replaces its value. The list is therefore ordered by each day's first
            // appearance and carries the last row's datetype.
            days.put(day.get("date"), day);
        }
        return new ArrayList<>(days.values());
    }

    /**
     * 当前用户有权限的共享中心（超级用户为全部共享中心）
     */
    public static List<ComboItem> setShareCenter(String entityName, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        // Only organizations flagged fisscc "1" are listed.
        QFilter filter = new QFilter("fisscc", QCP.equals, "1");
        if (!PermissionServiceHelper.isSuperUser(userId)) {
            HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityName, "47150e89000000ac");
            // Super users and users with all-org permission get every such center. Others are
            // limited to the ids the permission service returns.
            if (!permOrgs.hasAllOrgPerm()) {
                filter.and(new QFilter("id", QCP.in, permOrgs.getHasPermOrgs()));
            }
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] {filter});
        List<ComboItem> items = new ArrayList<>(orgs.length);
        for (DynamicObject org : orgs) {
            // The combo value is the org id as a string, and the caption is its name.
            items.add(comboItem(org.getString("name"), org.getString("id")));
        }
        return items;
    }

    /**
     * 共享中心下的用户组：超级用户为全部用户组，其他用户为其担任组长的用户组
     */
    public static List<ComboItem> setGroup(Object orgId, Long userId) {
        // orgId goes through string concatenation before parsing, so a Long or a numeric String
        // both work. A null becomes "null" and throws NumberFormatException.
        QFilter filter = new QFilter("createorg", QCP.equals, Long.parseLong(orgId + ""));
        if (!PermissionServiceHelper.isSuperUser(userId)) {
            // Non-super users only get groups filtered on their own member entry and the
            // team-leader flag. Super users get every group of the center.
            filter.and(new QFilter("entryentity.userfield", QCP.equals, userId));
            filter.and(new QFilter("entryentity.teamleader", QCP.equals, Boolean.TRUE));
        }
        // Sorted by id so the drop-down order is stable.
        DynamicObjectCollection groups = QueryServiceHelper.query("task_usergroup", "id,name", new QFilter[] {filter}, "id");
        List<ComboItem> items = new ArrayList<>(groups.size());
        for (DynamicObject group : groups) {
            items.add(comboItem(group.getString("name"), group.getString("id")));
        }
        return items;
    }

    /**
     * 清空个人的请假、加班分录
     */
    public static void cleanEntryEntity(IDataModel model) {
        model.deleteEntryData(OFFTIME_ENTRY);
        model.deleteEntryData(OVERTIME_ENTRY);
    }

    /**
     * 把用户当天的请假、加班时间段（存放在上午字段，按时间类型区分）填入个人的请假、加班分录
     */
    public static void setSingleDaySetOfUser(DynamicObjectCollection userCols, String date, String groupId, String uid,
            IDataModel model) {
        // Cleared first so that repeated calls replace the entries instead of appending to them.
        cleanEntryEntity(model);
        for (DynamicObject row : userCols) {
            // only the user's own rows of the group
            if (!uid.equals(row.getString("dateentry.user")) || !groupId.equals(row.getString("dateentry.usergroup"))) {
                continue;
            }
            String timeType = row.getString("dateentry.timeentry.timetype");
            String begin = row.getString("dateentry.timeentry.begintimeam");
            String end = row.getString("dateentry.timeentry.endtimeam");
            // Rows of any other time type are skipped. The index returned by createNewEntryRow
            // addresses the new row for both setValue calls.
            if (SscTimeType.OFFTIME.getValue().equals(timeType)) {
                int index = model.createNewEntryRow(OFFTIME_ENTRY);
                model.setValue("offtimestart", SscWorkCalendarUtil.getTimeShow(begin), index);
                model.setValue("offtimeend", SscWorkCalendarUtil.getTimeShow(end), index);
            } else if (SscTimeType.OVERTIME.getValue().equals(timeType)) {
                int index = model.createNewEntryRow(OVERTIME_ENTRY);
                model.setValue("overtimestart", SscWorkCalendarUtil.getTimeShow(begin), index);
                model.setValue("overtimeend", SscWorkCalendarUtil.getTimeShow(end), index);
            }
        }
    }

    /**
     * 数据库中用户当天的请假、加班时间段：时间类型 -> ["HH:mm-HH:mm", ...]
     */
    public static Map<String, List<String>> getSingleDaySetOfUser(String orgId, String groupId, Date date, String uid) {
        // Only the leave and overtime types that actually occur get a key, so callers see an
        // absent key rather than an empty list.
        Map<String, List<String>> timeMap = new HashMap<>(4);
        List<Long> userIds = new ArrayList<>(1);
        // uid must be numeric. Passing a list makes getData take its employee-level branch, which
        // also needs groupId.
        userIds.add(Long.valueOf(uid));
        for (DynamicObject row : SscWorkCalendarApi.getData(orgId, groupId, date, userIds)) {
            String timeType = row.getString("dateentry.timeentry.timetype");
            if (SscTimeType.OFFTIME.getValue().equals(timeType) || SscTimeType.OVERTIME.getValue().equals(timeType)) {
                // Each value joins the stored begin and end with "-", in row order. A null bound
                // appears as the text "null".
                timeMap.computeIfAbsent(timeType, k -> new ArrayList<>()).add(
                        row.getString("dateentry.timeentry.begintimeam") + "-" + row.getString("dateentry.timeentry.endtimeam"));
            }
        }
        return timeMap;
    }

    /**
     * The caption is wrapped as a LocaleString built from the plain name.
     */
    private static ComboItem comboItem(String caption, String value) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(caption));
        item.setValue(value);
        return item;
    }
}
