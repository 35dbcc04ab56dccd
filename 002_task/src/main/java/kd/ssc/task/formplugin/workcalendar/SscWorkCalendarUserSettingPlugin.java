/*
 * Backs a member-settings dialog that records leave and overtime for one or more members of a user
 * group in a shared service centre's work calendar; the centre id, group id and preselected user
 * arrive as custom show parameters. Date edits are checked in propertyChanged, which fills the
 * leave time drop-downs from the centre calendar and sets the offFlag/overFlag page-cache flags.
 * On a successful "confirm", getPanelData validates and collects the input. The data is then
 * either written at once through WorkCalendarServiceHelper, or, after a Yes/No confirm, handed to
 * a modal syncing form opened on the parent view. The isUpdate field decides whether closing asks
 * about unsaved changes.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * @Description 组员设置--设置插件
 *
 */
public class SscWorkCalendarUserSettingPlugin extends AbstractFormPlugin {


    /**
     * Page-cache keys, also passed on to the syncing form; validateDate stores "1" under a key
     * when the chosen range is fully set up in the centre calendar and null otherwise.
     * syncSingleUserWorkCalendarSetting writes leave or overtime only when its key holds a value.
     */
    private static final String offFlag="offFlag";
    private static final String overFlag="overFlag";

    /**
     * Stays true until the dialog closes itself after saving, syncing or a Yes on the exit prompt,
     * so beforeClosed skips the unsaved-changes prompt on those paths.
     */
    private boolean isUpdate = true;

    /**
     * Callback id of the sync confirm; it matches the literal used in showSyncOtherGroupForm,
     * which is how confirmCallBack routes the Yes answer.
     */
    private static final String SYNC_OTHER_GROUP = "syncOtherGroup";

    private static final Log log = LogFactory.getLog(SscWorkCalendarUserSettingPlugin.class);


    /**
     * Fills the member drop-down first, then disables the "syncothergroup" switch for users who
     * lack the sync permission, so only permitted users can choose the sync path.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setUser();

        boolean hasPermission = checkSyncOtherGroupPermission();
        if(!hasPermission){
            getView().setEnable(Boolean.FALSE,"syncothergroup");
        }

    }

    /**
     * Runs before "confirm" and only checks leave and overtime ranges; completeness is left to
     * getPanelData, which runs after the operation succeeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if ("confirm".equals(operateKey)){
            //判断自由的设置的请假 结束时间早于开始时间
            Date offstartdate = (Date)this.getModel().getValue("offstartdate");
            Date offenddate = (Date)this.getModel().getValue("offenddate");
            String offStarTime=(String)this.getModel().getValue("offstarttime");
            String offEndTime=(String)this.getModel().getValue("offendtime");

            //如果出现有些日期或者时间为空则直接return 不用进行年限的判断 后续的方法会进行其他条件的判断
            if (offstartdate==null||offenddate==null|| StringUtils.isEmpty(offStarTime)|| StringUtils.isEmpty(offEndTime)){
                return;
            }

            // Leave dates and times live in separate fields, so each date is cut to its day and
            // joined with its time text before comparing, e.g. day 5 with "09:00" and day 5 with
            // "08:30" gives a start after the end.
            SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date offstartdate_ ;
            Date offenddate_ ;
            try {
                offstartdate_ = longFormat.parse(shortFormat.format(offstartdate) + " " + offStarTime);
                offenddate_ = longFormat.parse(shortFormat.format(offenddate) + " " + offEndTime);
            } catch (ParseException e) {
                log.error("beforeDoOperation()#1. ParseException.", e);
                this.getView().showErrorNotification(ResManager.loadKDString("日期转换异常，请联系管理员。", "SscWorkCalendarUserSettingPlugin_16", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A reversed range cancels the operation, but the one-year check below still runs and
            // may add a second tip.
            if (offstartdate_.after(offenddate_)){
                args.setCancel(true);
                this.getView().showTipNotification( ResManager.loadKDString
                        ("开始时间不应大于结束时间。", "SscWorkCalendarUserSettingPlugin_1",
                                "ssc-task-formplugin", new Object[0] ) );
            }


            /**
             * 需求：控制请假/加班日期选择范围
             */
            boolean isOffMoreThanYear=DateUtil.diffYear(offstartdate_,offenddate_)>=1L;
            // Overtime has no separate time fields here, so its year check uses the bare dates and
            // is skipped when either end is empty.
            Date overworkstartdate = (Date)this.getModel().getValue("overworkstartdate");
            Date overworkenddate = (Date)this.getModel().getValue("overworkenddate");
            boolean isOverMoreThanYear=(overworkstartdate==null||overworkenddate==null) ? false : DateUtil.diffYear(overworkstartdate,overworkenddate)>=1;
            if (isOffMoreThanYear||isOverMoreThanYear){
                args.setCancel(true);
                this.getView().showTipNotification( ResManager.loadKDString("请假或加班选择的时间范围不能超过1年。", "SscWorkCalendarUserSettingPlugin_17",
                                "ssc-task-formplugin", new Object[0] ) );
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("confirm".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()){
            // The distributed cache holds the id of the centre that has a sync to other groups
            // running; if it is this form's centre, nothing is saved or synced.
            String primaryKeyStr = SscDistributeCache.get("work_calendar_sync_other_group");
            if (StringUtils.isNotEmpty(primaryKeyStr) && StringUtils.equals(primaryKeyStr,getSscCenter()) ){
                getView().showTipNotification(String.format(ResManager.loadKDString("当前共享中心有正在进行“同步其他用户组”的任务。", "SscWorkCalendarUserSettingPlugin_15", "ssc-task-formplugin", new Object[0])));
                return;
            }

            // getPanelData shows its own tip and returns null when the input is incomplete or
            // inconsistent, so a null just stops here.
            Boolean syncOtherGroup = (Boolean) this.getModel().getValue("syncothergroup");
            Map<String, Object> panelData = getPanelData();
            if (panelData == null) {
                return;
            } else {
                //同步其他用户组
                if (syncOtherGroup ){
                    showSyncOtherGroupForm();
                }else {
                saveUserWorkCalendarSetting(panelData);}
            }
        }
    }



    /**
     * 保存组员的工作日历设置
     */
    private void saveUserWorkCalendarSetting(Map<String, Object> panelData) {
        // Throws KDBizException when no member is selected, before any calendar write happens.
        List<Long> userIds = getSelectUserIds();
        Long userGroupId = Long.parseLong(getGroup());
        syncSingleUserWorkCalendarSetting(userIds, userGroupId, panelData);
        // The success tip and the "refreshData" return value go to the parent view; sendFormAction
        // pushes that update to it before this dialog closes.
        IFormView parentView = this.getView().getParentView();
        parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin", new Object[0]));
        parentView.setReturnData("refreshData");
        this.getView().sendFormAction(parentView);
        // Cleared so the close below does not trigger the unsaved-changes prompt in beforeClosed.
        this.isUpdate = false;
        this.getView().close();
    }

    private void showSyncOtherGroupForm() {

        // Passing this plugin as listener routes the Yes/No answer to confirmCallBack under the
        // "syncOtherGroup" id.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("syncOtherGroup", this);
        this.getView().showConfirm(ResManager.loadKDString("同步该员工当日的工作日历至其他用户组后将无法撤销，确定要同步吗？", "SscWorkCalendarUserSettingPlugin_9", "ssc-task-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBack);

    }

    /*
     *同步单个用户请假/加班信息
     */
    private void syncSingleUserWorkCalendarSetting(List<Long> userIds, Long userGroupId,  Map<String, Object> panelData){
        // Leave and overtime are written independently: each only when its page-cache flag is set
        // by validateDate and both of its dates are in panelData, so a form may write either, both
        // or neither.
        Long sscId = Long.parseLong(getSscCenter());
        if (this.getPageCache().get("offFlag")!=null) {
            Date offStartDate = (Date) panelData.get("offstartdate");
            Date offEndDate = (Date) panelData.get("offenddate");
            if (offStartDate != null && offEndDate != null) {
                String offStartTime = (String) panelData.get("offstarttime");
                String offEndTime = (String) panelData.get("offendtime");
                WorkCalendarServiceHelper.askForLeaveAndCancel(sscId, userGroupId, userIds, offStartDate, offStartTime, offEndDate,
                        offEndTime, SscTimeOp.ASKFORLEAVE);

            }
        }
        if (this.getPageCache().get("overFlag")!=null) {
            Date overworkStartDate = (Date) panelData.get("overworkstartdate");
            Date overworkEndDate = (Date) panelData.get("overworkenddate");
            if (overworkStartDate != null && overworkEndDate != null) {
                String overworkTimeStart = (String) panelData.get("overworktimestart");
                String overworkTimeEnd = (String) panelData.get("overworktimeend");
                // Overtime start and end times are joined into one "start-end" interval string,
                // passed as a single-element list.
                String timeInterval = StringUtils.join(new String[]{overworkTimeStart, "-", overworkTimeEnd});
                List<String> timeIntervals = Collections.singletonList(timeInterval);
                WorkCalendarServiceHelper.updateUserWorkTime(sscId, userGroupId, userIds, overworkStartDate, overworkEndDate, SscTimeOp.OVERTIME,timeIntervals);

            }
        }
    }

    /**
     * Reacts to date edits. Leave dates reload the matching time drop-down from the centre
     * calendar; overtime dates are only validated. Both paths store the calendar check result in
     * the page cache through validateDate.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName)
        {
            case "offstartdate":
            case "offenddate":

            Object offstartdate = this.getModel().getValue("offstartdate");
            Object offenddate = this.getModel().getValue("offenddate");
            String date;
            String timePropName;
            // Only the edited end is handled: a filled start or end selects its date and time
            // field, while a cleared one empties its time options and stops.
            if (offstartdate != null && propName.equals("offstartdate")) {
                date = DateUtil.format(offstartdate, "yyyy-MM-dd");
                timePropName = "offstarttime";
            } else if (offenddate != null && propName.equals("offenddate")) {
                date = DateUtil.format(offenddate, "yyyy-MM-dd");
                timePropName = "offendtime";
            } else if (offstartdate == null && propName.equals("offstartdate")) {
                timePropName = "offstarttime";
                this.setOffTime(new ArrayList<>(), timePropName);
                return;
            } else if (offenddate == null && propName.equals("offenddate")) {
                timePropName = "offendtime";
                this.setOffTime(new ArrayList<>(), timePropName);
                return;
            } else
                return;
            // Time options are emptied before any check, so a date that fails below leaves its
            // time field blank.
            this.setOffTime(new ArrayList<>(), timePropName);
            try {
                // Today is cut to midnight by a format/parse round trip, so any time on the
                // current day passes; only earlier days are rejected.
                Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                if (DateUtil.parse(date, "yyyy-MM-dd").getTime() < now.getTime()) {
                    this.getView().showTipNotification(ResManager.loadKDString
                            ("开始时间应大于等于当前时间。", "SscWorkCalendarUserSettingPlugin_0",
                                    "ssc-task-formplugin", new Object[0] ) );
                    return;
                }
            } catch (ParseException ex) {
                log.info(ex.getMessage());
                return;
            }
            // Range checks need both ends; with one end set, the code goes straight to loading
            // time options for the edited date.
            if (offstartdate != null && offenddate != null) {
                if (((Date) offstartdate).getTime() > ((Date) offenddate).getTime()) {

                    this.getView().showTipNotification( ResManager.loadKDString
                            ("开始时间不应大于结束时间。", "SscWorkCalendarUserSettingPlugin_1",
                                    "ssc-task-formplugin", new Object[0] ) );
                    return;
                }
                boolean success = validateDate((Date) offstartdate, (Date) offenddate, offFlag);
                if (!success) {
                    return;
                }
                // With "syncothergroup" on, a leave range longer than seven days stops here, after
                // validateDate has already set the flag.
                boolean b = syncDateIsValid((Date)offstartdate,(Date)offenddate);
                if (!b){
                    return;
                }
            }

            List<String> times = new ArrayList<>(10);
            Map<String, String> params = new HashMap<>(2);
            params.put("ssc", this.getSscCenter());
            params.put("date", date);
            // Rows of the centre's calendar for the edited date, possibly one per user group; none
            // means the day is not set up, so the leave flag is cleared.
            DynamicObjectCollection timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
            if (timeDatas == null || timeDatas.size() == 0) {

                this.getView().showErrorNotification( ResManager.loadKDString
                        ("当前选择的日期在共享中心工作日历中未设置，请联系管理员设置。", "SscWorkCalendarUserSettingPlugin_8",
                                "ssc-task-formplugin", new Object[0] ) );
                this.getPageCache().put(offFlag,null);
                return;
            }
            // The row for this form's group is preferred; without one, the first row returned is
            // used.
            DynamicObject groupData = timeDatas.get(0);
            for (DynamicObject timeData : timeDatas) {
                if (timeData.getString("dateentry.usergroup").equals(this.getGroup())) {
                    groupData = timeData;
                    break;
                }
            }
            // The day type decides the offered times: a start field offers begin times and an end
            // field offers end times for the worked half or halves. For example, a full workday
            // start offers the morning and afternoon begin times.
            switch (SscDateType.getSscDateType(groupData.getString("dateentry.datetype"))) {

                case HOLIDAY:
                // No leave is needed on these days, so the edited date itself is cleared along
                // with its time options.
                case RESTDATE:

                    this.getView().showTipNotification( ResManager.loadKDString
                            ("休息日/节假日无需请假。", "SscWorkCalendarUserSettingPlugin_2",
                                    "ssc-task-formplugin", new Object[0] ) );
                    this.getModel().setValue(propName, null);
                    this.setOffTime(new ArrayList<>(), timePropName);
                    return;
                case HALFWORKDATEAM:
                    if (propName.equals("offstartdate"))
                        times.add(groupData.getString("dateentry.timeentry.begintimeam"));
                    else
                        times.add(groupData.getString("dateentry.timeentry.endtimeam"));
                    this.setOffTime(times, timePropName);
                    return;
                case HALFWORKDATEPM:
                    if (propName.equals("offstartdate"))
                        times.add(groupData.getString("dateentry.timeentry.begintimepm"));
                    else
                        times.add(groupData.getString("dateentry.timeentry.endtimepm"));
                    this.setOffTime(times, timePropName);
                    return;
                case WORKDATE:
                    if (propName.equals("offstartdate")) {
                        times.add(groupData.getString("dateentry.timeentry.begintimeam"));
                        times.add(groupData.getString("dateentry.timeentry.begintimepm"));
                    } else {
                        times.add(groupData.getString("dateentry.timeentry.endtimeam"));
                        times.add(groupData.getString("dateentry.timeentry.endtimepm"));
                    }
                    this.setOffTime(times, timePropName);
                    return;
                default:
                    return;
            }
            case "overworkstartdate":
            case "overworkenddate":
                Object overworkstartdate = this.getModel().getValue("overworkstartdate");
                Object overworkenddate = this.getModel().getValue("overworkenddate");
                // Overtime needs both ends before any check runs. A reversed range shows a tip and
                // clears the overtime flag here.
                if ((overworkstartdate == null && propName.equals("overworkstartdate")) || (overworkenddate == null && propName.equals("overworkenddate")))
                    break;
                if (overworkstartdate == null || overworkenddate == null) {

                    break;
                }
                // Same midnight-based rule as for leave: only an overtime start on an earlier day
                // is refused.
                try {
                    Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                    if (((Date) overworkstartdate).getTime() < now.getTime()) {

                        this.getView().showTipNotification( ResManager.loadKDString
                                ("开始时间应大于等于当前时间。", "SscWorkCalendarUserSettingPlugin_0",
                                        "ssc-task-formplugin", new Object[0] ) );
                        return;
                    }
                } catch (ParseException ex) {
                    log.info(ex.getMessage());
                    return;
                }
                if (((Date) overworkstartdate).getTime() > ((Date) overworkenddate).getTime()) {
                    this.getView().showTipNotification( ResManager.loadKDString
                            ("开始时间不应大于结束时间。", "SscWorkCalendarUserSettingPlugin_1",
                                    "ssc-task-formplugin", new Object[0] ) );
                    this.getPageCache().put(overFlag,null);
                    return;
                }
                // The sync length limit is checked before validateDate, so an over-long range
                // leaves the overtime flag as it was.
                boolean valid = syncDateIsValid((Date)overworkstartdate,(Date)overworkenddate);
                if (!valid){
                    return;
                }
                // The result is ignored here; its only effect is setting or clearing overFlag for
                // the later save.
                validateDate((Date) overworkstartdate, (Date) overworkenddate, overFlag);
        }
    }

    /**
     * Cancels the close and asks instead when the model has changes and isUpdate is still true; a
     * Yes comes back through confirmCallBack with the "exit" id.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getModel().getDataChanged() && isUpdate){
            ConfirmCallBackListener close = new ConfirmCallBackListener("exit");
            this.getView().showConfirm(ResManager.loadKDString( "检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "SscWorkCalendarUserSettingPlugin_13",
                    "ssc-task-formplugin", new Object[0]),MessageBoxOptions.YesNo,close);
            e.setCancel(true);
        }
    }

    /**
     * A Yes on "exit" clears isUpdate before closing, so beforeClosed does not ask again. A Yes on
     * the sync confirm starts the sync; a No on either does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){

        String callBackId = evt.getCallBackId();
        if("exit".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            this.isUpdate = false;
            this.getView().close();
        }else if(SYNC_OTHER_GROUP.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes){
                syncOtherGroup();
        }
    }

    /**
     * Revalidates the input because time has passed since the confirm was shown, then hands it to
     * the syncing form and closes this dialog without prompting.
     */
    private void syncOtherGroup() {

        Map<String, Object> panelData = getPanelData();
        if (panelData == null){
            return;
        }else {
            List<Long> selectUserIds = getSelectUserIds();
            showProgressForm(panelData, selectUserIds);
            this.isUpdate=false;
            this.getView().close();
        }

    }

    /**
     * Validates the leave and overtime input in a fixed order and returns the values to save. It
     * returns null after showing a tip at the first failure, and at least one of leave or overtime
     * must be present. Leave entries are keyed "offstartdate", "offenddate", "offstarttime" and
     * "offendtime"; overtime entries carry dates plus times converted by
     * SscWorkCalendarUtil.getTimeShow.
     */
    private Map<String, Object> getPanelData() {
        Map<String, Object> panelData = new HashMap<>(16);
        Object offstartdate = this.getModel().getValue("offstartdate");
        Object offenddate = this.getModel().getValue("offenddate");
        String offstarttime= this.getModel().getValue("offstarttime") + "";
        String offendtime=this.getModel().getValue("offendtime") + "";
        // Leave dates must be both set or both empty, which lets later code cast offenddate
        // whenever offstartdate is set.
        if ((offstartdate != null && offenddate == null) || (offstartdate == null && offenddate != null)) {

            getView().showTipNotification(ResManager.loadKDString("请假时间不完整，请检查“请假开始时间”或“请假结束时间”。", "SscWorkCalendarUserSettingPlugin_3", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        if (offstartdate != null && (StringUtils.isEmpty(offstarttime) || StringUtils.isEmpty(offendtime))) {

            getView().showTipNotification(ResManager.loadKDString("请假时间不完整，请检查“请假开始时间”或“请假结束时间”。", "SscWorkCalendarUserSettingPlugin_3", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        Object overworkenddate = this.getModel().getValue("overworkenddate");
        Object overworkstartdate = this.getModel().getValue("overworkstartdate");
        int overworktimestart = (int) this.getModel().getValue("overworktimestart");
        int overworktimeend = (int) this.getModel().getValue("overworktimeend");
        // Overtime time fields are integers: an end date with an end time of zero or less is
        // refused, and so is no end date while the start time is zero or more.
        if ((overworkenddate != null && overworktimeend<=0)
                || (overworkenddate==null && overworktimestart >= 0)
                ) {
            getView().showTipNotification(ResManager.loadKDString("加班时间不完整，请检查“加班日期”或“加班时间”。", "SscWorkCalendarUserSettingPlugin_4", "ssc-task-formplugin", new Object[0]));
            return null;
        }

        if (offstartdate == null && overworkstartdate == null) {

            getView().showTipNotification(ResManager.loadKDString("请假时间和加班时间不能同时为空。", "SscWorkCalendarUserSettingPlugin_5", "ssc-task-formplugin", new Object[0]));
            return null;
        }
        // isOverlap returns true only when the two ranges lie fully apart, so a false result means
        // they share days. For example, overtime days 3–6 against leave days 1–5 is refused.
        if (offstartdate != null && offenddate != null && overworkstartdate != null && overworkenddate != null) {
            if (!(isOverlap((Date) overworkstartdate, (Date) overworkenddate, (Date) offstartdate, (Date) offenddate))) {

                getView().showTipNotification(ResManager.loadKDString("请假日期范围和加班日期范围不能重叠。", "SscWorkCalendarUserSettingPlugin_6", "ssc-task-formplugin", new Object[0]));
                return null;
            }
        }
        if (offstartdate != null) {
            try {
                Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                // Both leave ends must fall on today or later, using the same midnight-of-today
                // rule as propertyChanged.
                if (((Date)offstartdate).getTime() < now.getTime() || ((Date)offenddate).getTime()< now.getTime()) {

                    getView().showTipNotification(ResManager.loadKDString("开始时间应大于等于当前时间。", "SscWorkCalendarUserSettingPlugin_0", "ssc-task-formplugin", new Object[0]));
                    return null;
                }
            } catch (ParseException ex) {
                log.info(ex.getMessage());
                return null;
            }
            if (((Date) offstartdate).getTime() > ((Date) offenddate).getTime()) {

                getView().showTipNotification(ResManager.loadKDString("开始时间不应大于结束时间。", "SscWorkCalendarUserSettingPlugin_1", "ssc-task-formplugin", new Object[0]));
                return null;
            }
            // On a single leave day the times must be in order, compared after
            // SscWorkCalendarUtil.getTimeShow conversion.
            if (offstartdate.equals(offenddate) && SscWorkCalendarUtil.getTimeShow(offstarttime) > SscWorkCalendarUtil.getTimeShow(offendtime)) {

                getView().showTipNotification(ResManager.loadKDString("请确保请假结束时间晚于请假开始时间。", "SscWorkCalendarUserSettingPlugin_7", "ssc-task-formplugin", new Object[0]));
                return null;
            }
            boolean b = syncDateIsValid((Date) offstartdate, (Date) offenddate);
            if (!b){
                return null;
            }
            // Leave times are stored as the text read from the model; the overtime times below are
            // converted from their integer form.
            panelData.put("offstartdate", offstartdate);
            panelData.put("offenddate", offenddate);
            panelData.put("offstarttime", offstarttime);
            panelData.put("offendtime", offendtime);
        }
        if (overworkstartdate != null) {
            try {
                Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                if (((Date) overworkstartdate).getTime() < now.getTime()) {

                    getView().showTipNotification(ResManager.loadKDString("开始时间应大于等于当前时间。", "SscWorkCalendarUserSettingPlugin_0", "ssc-task-formplugin", new Object[0]));
                    return null;
                }
            } catch (ParseException ex) {
                log.info(ex.getMessage());
                return null;
            }
            boolean b = syncDateIsValid((Date) overworkstartdate, (Date)overworkenddate);
            if (!b){
                return null;
            }
            panelData.put("overworkstartdate", overworkstartdate);
            panelData.put("overworkenddate", overworkenddate);
            panelData.put("overworktimestart", SscWorkCalendarUtil.getTimeShow(overworktimestart));
            panelData.put("overworktimeend", SscWorkCalendarUtil.getTimeShow(overworktimeend));

        }
        return panelData;
    }


    /**
     * Applies the length limit only when "syncothergroup" is on; otherwise any range, even with
     * missing ends, passes. With sync on, a missing end fails without a tip.
     */
    private boolean syncDateIsValid(Date startDate,Date endDate){
        Boolean syncOtherGroup = (Boolean) this.getModel().getValue("syncothergroup");
        if (!syncOtherGroup){
            return Boolean.TRUE;
        }else {
            if(startDate ==null||endDate==null){
                return Boolean.FALSE;
            }else {
                // Whole days by integer division of the millisecond gap, so day 1 to day 7 (6)
                // passes and day 1 to day 8 (7) is refused. This is the seven-day limit named in
                // the tip.
                long day = (endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
                if (day>6){
                    this.getView().showTipNotification( ResManager.loadKDString
                            ("当开启“同步其他用户组”时，请假或加班时间段不可超过7天。", "SscWorkCalendarUserSettingPlugin_12", "ssc-task-formplugin", new Object[0]));
                    return Boolean.FALSE;
                }else {
                    return Boolean.TRUE;
                }
            }
        }

    }

    /**
     * Asks the load service which dates in the range are not set up in the centre calendar; any
     * such date fails the check.
     */
    private boolean validateDate(Date startworkdate, Date endworkdate, String flag) {
        Set<Date> selectDates = SscWorkCalendarLoadService.validateDateCalendar(this.getSscCenter(), startworkdate, endworkdate);
        if (selectDates.size() > 0) {

            this.getView().showErrorNotification( ResManager.loadKDString
                    ("当前选择的日期在共享中心工作日历中未设置，请联系管理员设置。", "SscWorkCalendarUserSettingPlugin_8",
                            "ssc-task-formplugin", new Object[0] ) );

            // The page-cache flag is the real output: cleared on failure and set to "1" on
            // success, deciding later whether that kind of entry is written or passed to the
            // syncing form.
            this.getPageCache().put(flag,null);
            return false;
        }
        this.getPageCache().put(flag,"1");
        return true;
    }

    /**
     * 填充组员下拉选项
     */
    void setUser() {
        // With no group id nothing is loaded and the drop-down keeps its items.
        String group = getGroup();
        if (StringUtils.isEmpty(group)) {
            return;
        }
        List<PersonInfo> personInfos = SscWorkCalendarLoadService.getUserListByGroupId(group);
        List<ComboItem> comboItems = getUserComboItems(personInfos);
        ComboEdit combo = (ComboEdit) this.getControl("user");
        if (comboItems.size() > 0) {
            combo.setComboItems(comboItems);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // The preselected user from the show parameter is set only when the group has members;
            // otherwise the value is emptied.
            String selectedUser = (String) parameter.getCustomParam("selecteduser");
            this.getModel().setValue("user",selectedUser);
            this.getView().updateView("user");
        } else {
            this.getModel().setValue("user", "");
            combo.setComboItems(null);
        }
    }

    /**
     * Replaces a time drop-down's options and selects the first one; an empty list clears both
     * options and value, which is how callers reset a time field.
     */
    void setOffTime(List<String> items, String fieldname) {
        List<ComboItem> comboItems = getOffTimeComboItems(items);
        ComboEdit combo = (ComboEdit) this.getControl(fieldname);
        // Old options are removed first so a list for a new date never mixes with the previous
        // one.
        combo.setComboItems(null);

        if (comboItems.size() > 0) {
            combo.setComboItems(comboItems);
            this.getModel().setValue(fieldname, comboItems.get(0).getValue());
            this.getView().updateView(fieldname);
        } else {
            this.getModel().setValue(fieldname, "");
            combo.setComboItems(null);
        }
    }

    /**
     * Each member becomes an option whose caption is the user name and whose value is the user id
     * as text; getSelectUserIds later parses these ids back from the comma-joined model value.
     */
    public List<ComboItem> getUserComboItems(List<PersonInfo> personInfos) {
        List<ComboItem> list = new ArrayList<>(10);
        for (PersonInfo item : personInfos) {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item.getUserName()));
            citem.setValue(item.getUid() + "");
            list.add(citem);
        }
        return list;
    }

    /**
     * Each time string serves as both caption and value, so the stored value is the time text that
     * getPanelData later compares.
     */
    public List<ComboItem> getOffTimeComboItems(List<String> items) {

        List<ComboItem> list = new ArrayList<>(10);
        for (String item : items) {

            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item));
            citem.setValue(item);
            list.add(citem);
        }

        return list;
    }

    /**
     * Centre id from the show parameter; callers parse it with Long.parseLong, so a missing value
     * fails there.
     */
    private String getSscCenter() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String) parameter.getCustomParam("ssccenterid");
    }

    /**
     * Group id from the show parameter; setUser tolerates an empty value, while
     * saveUserWorkCalendarSetting parses it as a long.
     */
    private String getGroup() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String) parameter.getCustomParam("groupid");
    }

    /**
     * Returns true only when the first range lies wholly after the second or wholly before it,
     * using strict comparisons. For example, days 10–12 against days 1–5 is true, while ranges
     * that touch on a shared date give false.
     */
    private boolean isOverlap(Date begin1, Date end1, Date begin2,
                              Date end2) {
        if (end1.compareTo(begin2) > 0 && begin1.compareTo(end2) > 0) {
            return true;
        }else if (end1.compareTo(begin2) < 0 && begin1.compareTo(end2) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds this user's employee-level entries in the centre's calendar settings for one group and
     * time type, with both date bounds inclusive, then deletes those entries by id through the
     * given type.
     */
    private void deleteEmpOffOrOverWorkData(Object startDate, Object endDate, DynamicObjectType dynamicObjectType, String timeType, Long userId, Long userGroupId) {
        /*
         * 1.根据时间类型（请假/加班）、组员id、组员组id、startDate、endDate删除已存在的
         */

        QFilter filters = new QFilter("dateentry.ssc", "=", Long.parseLong(this.getSscCenter()));
        filters.and(new QFilter("dateentry.usergroup", "=", userGroupId));
        filters.and(new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue()));
        filters.and(new QFilter("dateentry.date", ">=", startDate));
        filters.and(new QFilter("dateentry.date", "<=", endDate));
        filters.and(new QFilter("dateentry.user", "=", userId));
        filters.and(new QFilter("dateentry.timeentry.timetype", "=", timeType));
        // Only the entry ids are queried; nothing is deleted when no entry matches.
        List<Long> dateentryids = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters}).stream().map(id -> id.getLong("dateentry.id")).collect(Collectors.toList());
        if (dateentryids.size() > 0) {
            DeleteServiceHelper.delete(dynamicObjectType, dateentryids.toArray());
        }
    }

    /**
     * The member field holds ids joined by commas. Empty pieces are dropped, so "101,,102" yields
     * 101 and 102, and an empty field throws KDBizException.
     */
    private List<Long> getSelectUserIds() {
        String userStr = (String) this.getModel().getValue("user");
        //多选用户可能存在“空”字段
        if (StringUtils.isEmpty(userStr)){

            throw new KDBizException( ResManager.loadKDString
                    ("“组员”不能为空。", "SscWorkCalendarUserSettingPlugin_11",
                            "ssc-task-formplugin", new Object[0] ) );
        }

        String[] userStrSplit = userStr.split(",");
        List<String> userIdStrList = Arrays.asList(userStrSplit);
        return userIdStrList.stream().filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * 查询当前用户是否有同步其他用户组的权限。
     * @return
     */
    private boolean checkSyncOtherGroupPermission() {

        // A blank app id on the show parameter falls back to "ssc", so the check always has an app
        // to run against.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)){
            appId = "ssc";
        }
        // Checks the current user against the member calendar entity with a fixed permission item
        // id; afterCreateNewData uses the result to enable or disable the sync switch.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "ssc_workcalendar_employee", "3GPF/1EZ0C/M");
    }

    private void showProgressForm(Map<String, Object> panelData, List<Long> userIds) {
        //展示进度控制form
        FormShowParameter param = new FormShowParameter();
        // The syncing form gets the centre id, both page-cache flags, the validated panel data and
        // the user ids, so it can write the same entries the direct save would.
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("ssc_workcalendar_syncing");
        param.setCustomParam("sscId",this.getSscCenter());
        param.setCustomParam(offFlag, this.getPageCache().get(offFlag));
        param.setCustomParam(overFlag, this.getPageCache().get(overFlag));
        param.setCustomParam("panelData",panelData);
        param.setCustomParam("userIds",userIds);
        param.setCloseCallBack(new CloseCallBack("kd.ssc.task.formplugin.workcalendar.SscWorkCalendarUserEditPlugin", "bar_batchset"));
        // The form opens on the parent view, as this dialog closes right after. Its close callback
        // goes to SscWorkCalendarUserEditPlugin with the "bar_batchset" action id.
        this.getView().getParentView().showForm(param);
    }
}
