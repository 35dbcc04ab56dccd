/*
 * Form plugin for the per-employee work calendar page: a card list of group members drives which
 * person's leave and overtime rows for the selected day are shown and edited. Clicking a card
 * stores that user's id in a cache that saving, syncing, batch setting and change detection all
 * read back. Operation keys handled in afterDoOperation add half-day leave rows, check new rows,
 * open the batch-setting modal, save, or start syncing the person's day to their other user
 * groups. A sync first asks for confirmation, then rewrites employee-level date entries in one
 * calendar record, saves it and publishes one queue message per target group.
 */
package kd.ssc.task.formplugin.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class SscWorkCalendarUserEditPlugin extends SscWorkCalendarBasePlugin
        implements ListRowClickListener, ClickListener, RowClickEventListener, IConfirmCallBack {

    private static final Log log = LogFactory.getLog(SscWorkCalendarUserEditPlugin.class);
    /**
     * Callback id that links the confirm box opened in showSyncOtherGroupForm to the branch in
     * confirmCallBack that runs the sync.
     */
    private static final String CONFIRM_SYNC_OTHER_GROUP = "confirmSyncOtherGroup";
    /**
     * Leave-type keys passed from afterDoOperation to addOffTimeEntryByType; "allday" adds both
     * the morning and the afternoon row, the other two add only one.
     */
    private static final String OFFTIME_ALLDAY = "offtime_allday";
    private static final String OFFTIME_AM = "offtime_am";
    private static final String OFFTIME_PM = "offtime_pm";


    /**
     * Subscribes this plugin to row clicks on the card list, so entryRowClick runs whenever a
     * member card is chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AbstractGrid cardentry = this.getControl("cardentry");
        cardentry.addRowClickListener(this);
    }

    /**
     * 加载数据后绑定主表数据到页面的显示控件上(只加载当前模型)
     *
     */
    @Override
    public void afterBindData(EventObject e) {
        // Puts the card list on its first row once data is bound.
        super.afterBindData(e);
        AbstractGrid cardentry = this.getControl("cardentry");
        cardentry.selectRows(0);
    }

    /**
     * 点击卡片式头像列表,单击事件监听
     *
     * @param e
     */
    public void entryRowClick(RowClickEvent e){

        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

        IDataModel model = this.getModel();
        String groupId = getCurrentGroup();
        String orgId = getCurrentOrgId();

        // The clicked row index is read from the model and used to index cardentry; it is only
        // dereferenced after the collection is known to be non-empty.
        int index = getModel().getEntryCurrentRowIndex("cardentry");

        DynamicObjectCollection cols = this.getModel().getEntryEntity("cardentry");
        if (cols != null && cols.size() > 0) {
            DynamicObject selectCardRow = this.getModel().getEntryEntity("cardentry").get(index);

            // 每次选择该成员时, 将现在选择的员工放进缓存
            Long uid = ((DynamicObject) selectCardRow.get("userfield")).getLong("id");
            // The uid is cached before the date is parsed, so even when parsing fails the newly
            // clicked member stays the current one for save and sync.
            putUidToCache(uid);

            String date = getPageCache().get("selectDate");

            Date nowDate = null;

            try {
                // selectDate must be in yyyy-MM-dd form; on a parse error the method logs and
                // returns without updating the label or the entries.
                nowDate = SDF.parse(date);
            } catch (ParseException e1) {
                log.error(e1.getMessage());
                return;
            }

            List<Long> userIdList = new ArrayList<>(1);
            userIdList.add(uid);

            Label label = this.getView().getControl("datelabel");
            label.setText(date);
            //获取当前成员的时间设置
            DynamicObjectCollection timeDatas = SscWorkCalendarApi.getData(orgId, groupId, nowDate, userIdList);

            // With personal data the group or center defaults are loaded first and the personal
            // rows cleared, then the user's own settings for the day are laid over them; without
            // personal data only the defaults are shown.
            if (timeDatas != null && timeDatas.size() > 0) {
                cleanEntryEntity(model, groupId, orgId, nowDate);
                //清理个人请假和加班的设置
                WorkCalendarUtils.cleanEntryEntity(model);
                WorkCalendarUtils.setSingleDaySetOfUser(timeDatas, date, groupId, String.valueOf(uid), model);
            } else {
                cleanEntryEntity(model, groupId, orgId, nowDate);
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Each case keys on the operate key of the finished operation; unknown keys fall through
        // to default and do nothing.
        switch (operateKey) {
            case "newentryallday" :
                this.addOffTimeEntryByType(OFFTIME_ALLDAY);
                break;
            case "newentryam" :
                this.addOffTimeEntryByType(OFFTIME_AM);
                break;
            case "newentrypm" :
                this.addOffTimeEntryByType(OFFTIME_PM);
                break;
            case "newentryofftime" :

                // Only checks the rows already present in the leave grid; the same check runs on
                // the overtime grid below.
                this.validOffAndOverTime("offtimeentryentity", "offtimestart", "offtimeend");

                break;
            case "newentryovertime" :
                this.validOffAndOverTime("overtimeentryentity", "overtimestart", "overtimeend");
                break;
            case "donothing_batchset" :
                // Batch setting needs a center, a group and at least one user in that group; each
                // missing piece stops with its own error notification before any form is opened.
                String org = getCurrentOrgId().trim();
                String group = getCurrentGroup().trim();

                if (StringUtils.isEmpty(org)) {
                    this.getView().showErrorNotification
                            (ResManager.loadKDString("数据权限不足，请联系系统管理员添加权限。", "SscWorkCalendarUserEditPlugin_0", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(group)) {
                    this.getView().showErrorNotification
                            (ResManager.loadKDString("用户组为空，请检查数据权限。", "SscWorkCalendarUserEditPlugin_1", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                List<PersonInfo> personInfos = SscWorkCalendarLoadService.getUserListByGroupId(group);
                if (personInfos.size() == 0) {
                    this.getView().showErrorNotification
                            (ResManager.loadKDString("请检查用户组设置，没有可用的用户。", "SscWorkCalendarUserEditPlugin_2", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "bar_batchset");
                // Opens the batch-setting modal; its result comes back in closedCallBack under the
                // action id bar_batchset.
                this.showForm("user_workcalendarsetting", null, closeCallBack, ShowType.Modal);

                this.setUserList();
                break;
            case "donothing_save" :
                // Saving is refused while the distributed cache shows a sync-to-other-groups task
                // for this center, so a save cannot race that task.
                if (hasSyncTask()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("当前共享中心有正在进行“同步其他用户组”的任务。", "SscWorkCalendarUserSettingPlugin_15",
                                    "ssc-task-formplugin",
                                    new Object[0])));
                    return;
                }

                this.savePersonalizedData();
                // Reloads the year view so the saved personal settings appear on the calendar.
                this.loadBaseWorkCalendar(this.getCurrentYear());
                break;
            case "syncothergroup":
                // 同步其他用户组
                boolean dataChange = isDataChange();
                // Unsaved leave or overtime edits block the sync, because the sync copies the grid
                // rows but compares against stored data only through isDataChange.
                if (dataChange) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存“员工工作日历设置”。",
                            "SscWorkCalendarUserEditPlugin_12", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                if (hasSyncTask()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("当前共享中心有正在进行“同步其他用户组”的任务。", "SscWorkCalendarUserSettingPlugin_15",
                                    "ssc-task-formplugin",
                                    new Object[0])));
                    return;
                }

                showSyncOtherGroupForm();

                break;
            default:
                break;
        }

    }

    /**
     * True only when the distributed cache key holds exactly the current center's id; an empty
     * value or another center's id means no running task here.
     */
    private boolean hasSyncTask() {
        String primaryKeyStr = SscDistributeCache.get("work_calendar_sync_other_group");
        if (StringUtils.isNotEmpty(primaryKeyStr) && StringUtils.equals(primaryKeyStr, getCurrentOrgId())) {
            // 存在同步任务
            return true;
        }
        return false;
    }

    /**
     * Asks a Yes/No question; the answer comes back to confirmCallBack under
     * CONFIRM_SYNC_OTHER_GROUP.
     */
    private void showSyncOtherGroupForm() {
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_SYNC_OTHER_GROUP, (IFormPlugin) this);
        this.getView().showConfirm(ResManager.loadKDString("同步该员工当日的工作日历至其他用户组后将无法撤销，确定要同步吗？", "SscWorkCalendarUserSettingPlugin_9", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Any other callback id or a No answer leaves data untouched.
        if (CONFIRM_SYNC_OTHER_GROUP.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // 点击确定按钮， 同步员工工作日历到其他用户组
            syncOtherGroup();
            this.loadBaseWorkCalendar(this.getCurrentYear());
        }

    }

    /**
     * The publisher is created before anything else and closed in finally, so it is released on
     * the early returns as well as on exceptions, which are logged and rethrown.
     */
    private void syncOtherGroup() {
        String uid = getUidFromCache();
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            // 根据员工id查询员工工作日历用户组Id集合
            List<Long> userGroupIds = WorkCalendarServiceHelper.queryUserGroupIdByUseId(uid, this.getCurrentOrgId(), this.getCurrentGroup());

            // If the user belongs to no other group there is nothing to copy, and success is
            // reported without touching the database or the queue.
            if (CollectionUtils.isEmpty(userGroupIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin", new Object[0]));
                return;
            }

            // Messages are published only after the calendar record saved; a validation failure or
            // an empty save result returns before any publish.
            boolean syncSuccess = syncSingleUserWorkCalendar(userGroupIds);
            if (!syncSuccess) {
                return;
            }

            Date date = getSelectDate();
            for (Long userGroupId : userGroupIds) {
                // One message per target group, each covering the single selected date as both
                // start and end and naming just this user.
                pub.publish(new WorkCalendarTaskMessage(this.getCurrentOrgId(), userGroupId + "", Collections.singletonList(Long.parseLong(uid)), date, date, "user"));
            }

        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            throw e;
        } finally {
            pub.close();
        }
    }

    /**
     * Returns null when selectDate is missing or not in yyyy-MM-dd form; the error is only logged
     * at info level.
     */
    private Date getSelectDate() {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = SDF.parse(getPageCache().get("selectDate"));
        } catch (ParseException e) {
            log.info(e.getMessage());
        }
        return date;
    }

    /**
     * Steps run in a fixed order: panel data, selected user, calendar and date-entry ids, then
     * input validity; each failing check returns false before any database access.
     */
    private boolean syncSingleUserWorkCalendar(List<Long> userGroupIds) {
        Date date = getSelectDate();

        Map<String, String> panelData = getPanelData();
        if (panelData == null) {
            return Boolean.FALSE;
        }
        // The panel map is given the selected day under "date" before it is used.
        panelData.put("date", getPageCache().get("selectDate"));
        // 2、判断是否已选择员工
        if (getUidFromCache() == null) {
            return Boolean.FALSE;
        }
        String workCalendarId = getWorkCalendarId();
        String dateEntryId = getDateEntryId();
        if (StringUtils.isEmpty(workCalendarId) || StringUtils.isEmpty(dateEntryId)) {
            return Boolean.FALSE;
        }

        // 3、校验设置日历的输入有效性
        boolean off = isvalidOffTime();
        boolean over = isvalidOverTime();

        if (!off || !over) {
            return Boolean.FALSE;
        }

        // 4、查询工作日历
        String userGroupIdsJson = CollectionUtils.isEmpty(userGroupIds) ? "" : JSONObject.toJSONString(userGroupIds);
        log.info("保存工作日历展示数据-同步其他用户组start: workCalendarId = {}, userGroupIds = {}", workCalendarId, userGroupIdsJson);
        // All target groups' date entries are added to this one loaded calendar record, which is
        // saved once after the loop.
        DynamicObject workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId, "ssc_workcalendarsetting");
        if (workCalendar == null) {
            return Boolean.FALSE;
        }
        // The new entries are appended to this collection, so they share its row type.
        DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");


        for (Long userGroupId : userGroupIds) {
            // 5、组装dateEntry数据
            DynamicObject dateEntry = buildDateEntry(date, panelData, dateEntrys, userGroupId);

            // 6、查询指定用户组中指定用户的dateentry, 若存在则删除当天已经设置过的
            Map<String, Object> dynObjTypeMap = SscWorkCalendarLoadService.getDynamicObjectType(date, date, this.getCurrentOrgId());
            DynamicObjectType dateEntryType = (DynamicObjectType) dynObjTypeMap.get("dateEntryType");


            //获取time_entry
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");

            //获取当前工作日历设置的请假信息
            DynamicObjectCollection offTimeSetCols = this.getModel().getEntryEntity("offtimeentryentity");
            // A true result means a row is missing a start or end time; the tip has already been
            // shown and the whole sync stops before anything is deleted.
            boolean isoffTimeEntrysChanged = setOffTimeEntrys(timeEntrys, offTimeSetCols);
            if (isoffTimeEntrysChanged) {
               return false;
            }

            //获取当前工作日历设置的加班信息
            DynamicObjectCollection overTimeSetCols = this.getModel().getEntryEntity("overtimeentryentity");
            boolean isOverTimeEntrysChanged = setOverTimeEntrys(timeEntrys, overTimeSetCols);
            if (isOverTimeEntrysChanged) {
                return false;
            }
            // Existing employee-level entries for this user, group and day are deleted only after
            // both conversions succeeded, so an incomplete row never wipes stored data.
            deleteUserOffOrOverWorkData(date, date, dateEntryType, userGroupId);


            // When both grids are empty no new entry is added, so the sync just clears the day for
            // that user in each target group.
            if ((offTimeSetCols != null && offTimeSetCols.size() > 0)
                    || (overTimeSetCols != null && overTimeSetCols.size() > 0)) {
                dateEntrys.add(dateEntry);
            }
        }

        // 7、保存数据
        return saveWorkCalendar2Db(workCalendar);

    }

    /**
     * A non-null save result counts as success: the member list is refreshed and a success tip is
     * shown.
     */
    private boolean saveWorkCalendar2Db(DynamicObject workCalendar) {
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{workCalendar});
        if (result != null) {

            this.setUserList();
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin", new Object[0]));

            return true;
        }
        return false;
    }

    /**
     * Returns true when a row lacks a start or an end (value -1), after showing a tip; rows before
     * that one have already been appended to timeEntrys.
     */
    private boolean setOverTimeEntrys(DynamicObjectCollection timeEntrys, DynamicObjectCollection overtimeSetCols) {
        if (overtimeSetCols != null && overtimeSetCols.size() > 0) {
            for (DynamicObject obj : overtimeSetCols) {
                // Every time row is created from the collection's own type so it can be added to
                // it.
                DynamicObject timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                int overStart = obj.getInt("overtimestart");
                int overEnd = obj.getInt("overtimeend");

                // The grid's integer time values are turned into display strings, which
                // setTimeEntry stores with the overtime type.
                String overtimestart = SscWorkCalendarUtil.getTimeShow(overStart);
                String overtimeend = SscWorkCalendarUtil.getTimeShow(overEnd);

                log.info("保存工作日历展示数据-同步其他用户组: overtimestart = {}, overtimeend = {}", overtimestart, overtimeend);

                if (overStart != -1 && overEnd != -1) {
                    this.setTimeEntry(overtimestart, overtimeend, timeEntry, SscTimeType.OVERTIME.getValue());
                    timeEntrys.add(timeEntry);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择加班的开始和结束时间。",
                                    "SscWorkCalendarBasePlugin_17", "ssc-task-formplugin", new Object[0]));
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * Same contract as setOverTimeEntrys, for leave rows: true means a -1 start or end was found
     * and the tip shown; false means all rows were appended or there were none.
     */
    private boolean setOffTimeEntrys(DynamicObjectCollection timeEntrys, DynamicObjectCollection offtiemSetCols) {
        if (offtiemSetCols != null && offtiemSetCols.size() > 0) {
            for (DynamicObject obj : offtiemSetCols) {
                DynamicObject timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                int offStart = obj.getInt("offtimestart");
                int offEnd = obj.getInt("offtimeend");
                String offtimestart = SscWorkCalendarUtil.getTimeShow(offStart);
                String offtimeend = SscWorkCalendarUtil.getTimeShow(offEnd);

                log.info("保存工作日历展示数据-同步其他用户组: offtimestart = {}, offtimeend = {}", offtimestart, offtimeend);
                if (offStart != -1 && offEnd != -1) {
                    this.setTimeEntry(offtimestart, offtimeend, timeEntry, SscTimeType.OFFTIME.getValue());
                    timeEntrys.add(timeEntry);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择请假开始和结束时间。",
                                    "SscWorkCalendarBasePlugin_16", "ssc-task-formplugin", new Object[0]));
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * Builds a detached entry of the date-entry row type for the current center and cached user,
     * at employee level; the group id is set as a string and the day type comes from the panel
     * data.
     */
    private DynamicObject buildDateEntry(Date date, Map<String, String> panelData, DynamicObjectCollection dateEntrys, Long userGroupId) {
        DynamicObject dateEntry = new DynamicObject(dateEntrys.getDynamicObjectType());
        dateEntry.set("ssc", getCurrentOrgId());
        dateEntry.set("user", getUidFromCache());
        dateEntry.set("usergroup", userGroupId + "");
        dateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
        dateEntry.set("date", date);
        dateEntry.set("datetype", panelData.get("datetype"));
        return dateEntry;
    }

    private void deleteUserOffOrOverWorkData(Object startDate, Object endDate, DynamicObjectType dynamicObjectType, Long usergroup) {
        // Long.parseLong throws NumberFormatException if the center id or the cached uid is not
        // numeric, so the cache must hold a user before this runs.
        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(getCurrentOrgId()));

        filters.and(new QFilter("dateentry.usergroup", "=", usergroup));
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        // The date bounds are inclusive, so passing the same date twice matches exactly that day.
        filters.and(new QFilter("dateentry.date", ">=", startDate));
        filters.and(new QFilter("dateentry.date", "<=", endDate));
        filters.and(new QFilter("dateentry.user", "=",  Long.parseLong(getUidFromCache())));

        // Only entry ids are queried; deletion then goes through the given date-entry type, acting
        // on entry rows instead of whole calendar records.
        List<Object> dateentryids = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters}).stream().map((id) -> {
            return id.get("dateentry.id");
        }).collect(Collectors.toList());
        if (dateentryids.size() > 0){
            DeleteServiceHelper.delete(dynamicObjectType, dateentryids.toArray());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);


        // Only the batch-setting modal is handled; its return data is turned into a string, and
        // only the value "refreshData" triggers a reload.
        if ("bar_batchset".equals(closedCallBackEvent.getActionId())) {
            String returnData = this.getView().getReturnData() + "";
            if (returnData.trim().equals("refreshData")) {

                String selecteddate = this.getModel().getValue("selecteddate") + "";
                String uid = getUidFromCache();
                if (StringUtils.isEmpty(selecteddate.trim())) {
                    return;
                }
                if (StringUtils.isEmpty(uid)) {
                    return;
                }
                DynamicObjectCollection userCols = null;
                try {
                    // The cached uid is converted with NumberUtils.toLong, so a non-numeric value
                    // becomes -1 and not an exception.
                    userCols = SscWorkCalendarApi.getData(getCurrentOrgId(), getCurrentGroup(), DateUtil.parse(selecteddate, "yyyy-MM-dd"), Collections.singletonList(NumberUtils.toLong(uid, -1)));
                } catch (ParseException e) {
                    log.info(e.getMessage());
                    return;
                }
                // With data for the day the user's settings are shown; otherwise the leave and
                // overtime grids are cleared.
                if (userCols != null && userCols.size() > 0) {
                    WorkCalendarUtils.setSingleDaySetOfUser(userCols, selecteddate, getCurrentGroup(), uid, this.getModel());
                } else {
                    WorkCalendarUtils.cleanEntryEntity(this.getModel());
                }
            }


        }


    }

    /**
     * Looks at every row except the last one, and shows a tip for each row whose start or end is
     * -1; the message depends on which grid is named. Nothing is removed or blocked.
     */
    public void validOffAndOverTime(String entryEntityName, String timeStart, String timeEnd) {

        DynamicObjectCollection timeCols = this.getModel().getEntryEntity(entryEntityName);
        int len = timeCols.size();

        //校验新增的加班和请假信息是否为空
        for (int i = 0; i < len - 1; i++) {
            DynamicObject obj = timeCols.get(i);
            int ostart = obj.getInt(timeStart);
            int oend = obj.getInt(timeEnd);
            if (ostart == -1 || oend == -1) {
                if ("offtimeentryentity".equals(entryEntityName)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择请假开始时间和请假结束时间。",
                                    "SscWorkCalendarUserEditPlugin_3", "ssc-task-formplugin", new Object[0]));
                } else if ("overtimeentryentity".equals(entryEntityName)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择加班的开始时间和结束时间。",
                                    "SscWorkCalendarUserEditPlugin_4", "ssc-task-formplugin", new Object[0]));
                }

            }
        }

    }

    /**
     * Clears rows already covered by the chosen half-day first, then appends a row per half-day
     * whose start and end are both set, and finally pushes the collection back to the model and
     * view.
     */
    private void addOffTimeEntryByType(String type) {
        DynamicObjectType entryType = this.getModel().getEntryEntity("offtimeentryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("offtimeentryentity");
        Object startTimeAM = this.getModel().getValue("morning_starttime");
        Object endTimeAM = this.getModel().getValue("morning_endtime");
        Object startTimePM = this.getModel().getValue("afternoon_starttime");
        Object endTimePM = this.getModel().getValue("afternoon_endtime");
        this.dealOffTimeEntry(type, entryColl);
        // Morning row for allday or am; if either morning time is unset no row is added for it.
        if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_AM.equals(type)) && startTimeAM != null && endTimeAM != null ) {
            DynamicObject entryAM = new DynamicObject(entryType);
            entryAM.set("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]));
            entryAM.set("offtimestart", startTimeAM);
            entryAM.set("offtimeend", endTimeAM);
            entryColl.add(entryAM);
        }

        // Afternoon row for allday or pm, with the same null check on the afternoon times.
        if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_PM.equals(type)) && startTimePM != null && endTimePM != null  ) {
            DynamicObject entryPM = new DynamicObject(entryType);
            entryPM.set("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]));
            entryPM.set("offtimestart", startTimePM);
            entryPM.set("offtimeend", endTimePM);
            entryColl.add(entryPM);
        }
        this.getModel().updateEntryCache(entryColl);
        this.getView().updateView("offtimeentryentity");
    }

    /**
     * Removes leave rows that lie fully inside a half-day being re-entered, so adding that
     * half-day replaces them and does not duplicate them.
     */
    private void dealOffTimeEntry(String type, DynamicObjectCollection entryColl) {
        if (entryColl != null && entryColl.size() > 0) {
            Object startTimeAM = this.getModel().getValue("morning_starttime");
            Object endTimeAM = this.getModel().getValue("morning_endtime");
            Object startTimePM = this.getModel().getValue("afternoon_starttime");
            Object endTimePM = this.getModel().getValue("afternoon_endtime");

            //因为上下午录入到明细和设置上下午时间的录入
            //如果当前已经存在录入时间覆盖的午别.那么删除旧数据,保留新数据
            for (int rowIndex = entryColl.size() - 1; rowIndex >= 0; rowIndex--) {
                // A null cell counts as -1; against a morning range of 100 to 200, a row from 120
                // to 150 is inside and removed, while one from 90 to 150 starts earlier and stays.
                int currentOffBeginTime = this.getModel().getValue("offtimestart", rowIndex) == null ? -1 : ((int) this.getModel().getValue("offtimestart", rowIndex));
                int currentOffEndTime = this.getModel().getValue("offtimeend", rowIndex) == null ? -1 : ((int) this.getModel().getValue("offtimeend", rowIndex));
                if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_AM.equals(type)) && startTimeAM != null && endTimeAM != null) {
                    if (currentOffBeginTime >= (int) startTimeAM && currentOffEndTime <= (int) endTimeAM) {
                        entryColl.remove(rowIndex);
                    }
                }


                if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_PM.equals(type)) && startTimePM != null && endTimePM != null) {
                    if (currentOffBeginTime >= (int) startTimePM && currentOffEndTime <= (int) endTimePM) {
                        entryColl.remove(rowIndex);
                    }
                }

            }
        }
    }

    /**
     * The same map goes into createFormShowParameter and setCustomParams; creator, center, group
     * and selected-user keys are put into it after those calls. The params argument is not read.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCaption(ResManager.loadKDString("设置工作日历", "SscWorkCalendarEditPlugin_1", "ssc-task-formplugin", new Object[0]));
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(map);
        // The creator id comes from the request context and is parsed with Long.parseLong.
        map.put("creatorid", Long.parseLong(RequestContext.get().getUserId()));
        map.put("ssccenterid", getCurrentOrgId());
        map.put("groupid", getCurrentGroup());
        map.put("selecteduser", getUidFromCache());

        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the group's settings for the day; when the group has none, falls back to the
     * center-wide settings (null group), and in both cases clears the personal leave and overtime
     * grids afterwards.
     */
    private void cleanEntryEntity(IDataModel model, String groupId, String orgId, Date nowDate){
        DynamicObjectCollection groupTimeDatas = SscWorkCalendarApi.getData(orgId, groupId, nowDate, null);
        if (groupTimeDatas != null && groupTimeDatas.size() > 0) {
            this.setSingleDaySetOfGroup(groupTimeDatas, groupId);
            //清理之前的绑定数据
            WorkCalendarUtils.cleanEntryEntity(model);
        } else {
            DynamicObjectCollection sscTimeDatas = SscWorkCalendarApi.getData(orgId, null, nowDate, null);
            this.setSingleDaySetOfSSC(sscTimeDatas);
            //清理之前的绑定数据
            WorkCalendarUtils.cleanEntryEntity(model);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The form opens only if the current user has permission on at least one shared-service
        // center for this form in the calling app; otherwise opening is cancelled with a message.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "ssc_workcalendar_employee", e.getFormShowParameter().getAppId());
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "SscWorkCalendarUserEditPlugin_9", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * Fills the label cell of the first added row: textfield1 in the leave grid, textfield in the
     * overtime grid. An event with no row data leaves the index at -1 and sets nothing.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("offtimeentryentity".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = -1;
            if (null != rowDataEntities && rowDataEntities.length > 0) {
                rowIndex = rowDataEntities[0].getRowIndex();
            }
            if (rowIndex >= 0) {
                this.getModel().setValue("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]), rowIndex);
            }
        }
        if ("overtimeentryentity".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = -1;
            if (null != rowDataEntities && rowDataEntities.length > 0) {
                rowIndex = rowDataEntities[0].getRowIndex();
            }
            if (rowIndex >= 0) {
                this.getModel().setValue("textfield", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]), rowIndex);
            }
        }
    }

    /**
     * Builds a map from time-type value to "start-end" strings for each leave and overtime row; a
     * type with no rows has no key at all, which is what isDataChange compares against.
     */
    private Map<String, List<String>> buildOffTimeAndOverTimeStr() {
        IDataModel model = this.getModel();
        Map<String, List<String>> timeMap = new HashMap<>(16);
        DynamicObjectCollection offEntryEntity = model.getEntryEntity("offtimeentryentity");
        if (offEntryEntity != null && offEntryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < offEntryEntity.size(); rowIndex++) {
                // The cell value is cast straight to int, so every row must hold a time for this
                // to succeed.
                int currentOffBeginTime = ((int) model.getValue("offtimestart", rowIndex));
                int currentOffEndTime = ((int) model.getValue("offtimeend", rowIndex));
                String beginTime = SscWorkCalendarUtil.getTimeShow(currentOffBeginTime);
                String endTime = SscWorkCalendarUtil.getTimeShow(currentOffEndTime);

                timeMap.computeIfAbsent(SscTimeType.OFFTIME.getValue(), p -> new ArrayList<>()).add(StringUtils.join(new String[]{beginTime, "-", endTime}));
            }
        }

        DynamicObjectCollection overEntryEntity = model.getEntryEntity("overtimeentryentity");
        if (overEntryEntity != null && overEntryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < overEntryEntity.size(); rowIndex++) {
                int currentOverBeginTime = ((int) model.getValue("overtimestart", rowIndex));
                int currentOverEndTime = ((int) model.getValue("overtimeend", rowIndex));
                String beginTime = SscWorkCalendarUtil.getTimeShow(currentOverBeginTime);
                String endTime = SscWorkCalendarUtil.getTimeShow(currentOverEndTime);
                timeMap.computeIfAbsent(SscTimeType.OVERTIME.getValue(), p -> new ArrayList<>()).add(StringUtils.join(new String[]{beginTime, "-", endTime}));
            }
        }

        return timeMap;
    }

    /**
     * Compares the stored day for the cached user with the grids, ignoring row order: two maps
     * each holding only leave times "A-B" and "C-D", in any order, count as unchanged.
     */
    private boolean isDataChange() {
        // 判断数据库中数据是否发生变更，如果是  返回true， 否则返回false
        Map<String, List<String>> dbTimeMap = WorkCalendarUtils.getSingleDaySetOfUser(this.getCurrentOrgId(),
                this.getCurrentGroup(), this.getSelectDate(), this.getUidFromCache());

        Map<String, List<String>> currentTimeMap = buildOffTimeAndOverTimeStr();

        // A different number of types means one side has leave or overtime the other lacks.
        if (dbTimeMap.size() != currentTimeMap.size()) {
            return true;
        }
        for (Map.Entry<String, List<String>> dbEntry : dbTimeMap.entrySet()) {
            String timeType = dbEntry.getKey();
            List<String> dbTimes = dbEntry.getValue();
            List<String> currentTimes = currentTimeMap.get(timeType);
            if (CollectionUtils.isEmpty(currentTimes)) {
                return true;
            }
            if (dbTimes.size() != currentTimes.size()) {
                return true;
            }
            // Removing the grid strings from the stored list leaves something only when a stored
            // time is missing from the grid.
            dbTimes.removeAll(currentTimes);
            if (CollectionUtils.isNotEmpty(dbTimes)) {
                return true;
            }
        }
        return false;
    }
}
