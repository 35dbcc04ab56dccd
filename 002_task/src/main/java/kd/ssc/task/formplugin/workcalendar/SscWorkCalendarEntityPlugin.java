/*
 * Backs the form that sets a shared centre's work calendar over a date period, with weekly rest
 * and half-day flags, morning and afternoon hours, and an option to fetch public holidays. A new
 * form is filled from the centre's newest saved setting, moved to the current year, or else from
 * today, and combo lists for years, days, hours and minutes are built; changing a year or month
 * rebuilds the day list for that side. On save, unchanged data closes the form and the checks run
 * in a fixed order. In init mode a confirmation round trip through the page cache comes before
 * generateDate, which creates one dated row per day with its type and a child row of work times.
 * After a successful save, other settings' rows in the same period are deleted, one queue message
 * per group and calendar year is published, and in init mode an init record is written.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.workcalendar.pojo.Holiday;

/**
 * @desc 共享中心/调整工作日历编辑界面
 */
public class SscWorkCalendarEntityPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SscWorkCalendarEntityPlugin.class);

    /**
     * Index of the period start in the two-element array built by getFromAndToDate; generateDate
     * moves the Calendar in this slot forward one day per generated row.
     */
    private int fromDateIndex = 0; //生效时间下标
    /**
     * Index of the period end in that same array.
     */
    private int toDateIndex = 1; //失效时间下标

    /**
     * Year lists are built here, before any data exists, because they depend only on the init
     * parameter and the current year; day lists need a chosen year and month, so they are built
     * later.
     */
    @Override
    public void initialize() {
        this.addClickListeners("btnsave");
        this.initProperty();
    }

    /**
     * Fills a new setting and builds the remaining combo lists. The form must be opened with the
     * custom parameters ssccenterid and init. A missing init makes the boolean cast fail.
     * ssccenterid is parsed as a long from its text, so either a number or a numeric string works.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object ssccenterid = this.getParamFrom().get("ssccenterid");
        boolean init = (boolean) this.getParamFrom().get("init");
        // The two cache keys have separate roles. initSave makes the next save ask for
        // confirmation and becomes -1 once that is accepted. init stays 1, so afterDoOperation
        // writes the init record.
        if (init) {
            // The warning stays on screen for 60000 ms, one minute.
            getView().showTipNotification(ResManager.loadKDString("共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。请确认后进行设置。","SscWorkCalendarEntityPlugin_12","ssc-task-formplugin",new Object[0]), 60000);
            getPageCache().put("init", "1");
            getPageCache().put("initSave", "1");
        }
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        String orderby = "createtime desc";
        // Sorted newest first, so only the centre's latest setting serves as the template.
        DynamicObjectCollection objs = QueryServiceHelper.query("ssc_workcalendarsetting", "*",
                new QFilter[]{new QFilter("ssccenter","=", Long.parseLong(ssccenterid + ""))}, orderby);
        if (objs != null && objs.size() > 0) {
            DynamicObject o = objs.get(0);
            int expiringyearfrom = o.getInt("expiringyearfrom");
            String expiringmonthfrom = o.getString("expiringmonthfrom");
            String expiringdayfrom = o.getString("expiringdayfrom");
            int expiringyearto = o.getInt("expiringyearto");
            String expiringmonthto = o.getString("expiringmonthto");
            String expiringdayto = o.getString("expiringdayto");
            // Morning hours and all minutes are turned into text because the combo values built
            // below are strings.
            String hourofbegintimeam = o.getInt("hourofbegintimeam") + "";
            String minofbegintimeam = o.getInt("minofbegintimeam") + "";
            String hourofendtimeam = o.getInt("hourofendtimeam") + "";
            String minofendtimeam = o.getInt("minofendtimeam") + "";
            String hourofbegintimepm = o.getString("hourofbegintimepm");
            String minofbegintimepm = o.getInt("minofbegintimepm") + "";
            String hourofendtimepm = o.getString("hourofendtimepm");
            String minofendtimepm = o.getInt("minofendtimepm") + "";
            // Gathers the 21 weekday flags so they can be copied in one loop: full rest, half-day
            // morning and half-day afternoon for each of the seven days.
            Map<String, Boolean> map = new HashMap<>(21);
            boolean issunrest = o.getBoolean("issunrest");
            boolean ismonrest = o.getBoolean("ismonrest");
            boolean istuerest = o.getBoolean("istuerest");
            boolean iswedrest = o.getBoolean("iswedrest");
            boolean isthurest = o.getBoolean("isthurest");
            boolean isfrirest = o.getBoolean("isfrirest");
            boolean issatrest = o.getBoolean("issatrest");
            map.put("issunrest", issunrest);
            map.put("ismonrest", ismonrest);
            map.put("istuerest", istuerest);
            map.put("iswedrest", iswedrest);
            map.put("isthurest", isthurest);
            map.put("isfrirest", isfrirest);
            map.put("issatrest", issatrest);
            boolean ishalfsunrestam = o.getBoolean("ishalfsunrestam");
            boolean ishalfmonrestam = o.getBoolean("ishalfmonrestam");
            boolean ishalftuerestam = o.getBoolean("ishalftuerestam");
            boolean ishalfwedrestam = o.getBoolean("ishalfwedrestam");
            boolean ishalfthurestam = o.getBoolean("ishalfthurestam");
            boolean ishalffrirestam = o.getBoolean("ishalffrirestam");
            boolean ishalfsatrestam = o.getBoolean("ishalfsatrestam");
            map.put("ishalfsunrestam", ishalfsunrestam);
            map.put("ishalfmonrestam", ishalfmonrestam);
            map.put("ishalftuerestam", ishalftuerestam);
            map.put("ishalfwedrestam", ishalfwedrestam);
            map.put("ishalfthurestam", ishalfthurestam);
            map.put("ishalffrirestam", ishalffrirestam);
            map.put("ishalfsatrestam", ishalfsatrestam);
            boolean ishalfsunrestpm = o.getBoolean("ishalfsunrestpm");
            boolean ishalfmonrestpm = o.getBoolean("ishalfmonrestpm");
            boolean ishalftuerestpm = o.getBoolean("ishalftuerestpm");
            boolean ishalfwedrestpm = o.getBoolean("ishalfwedrestpm");
            boolean ishalfthurestpm = o.getBoolean("ishalfthurestpm");
            boolean ishalffrirestpm = o.getBoolean("ishalffrirestpm");
            boolean ishalfsatrestpm = o.getBoolean("ishalfsatrestpm");
            map.put("ishalfsunrestpm", ishalfsunrestpm);
            map.put("ishalfmonrestpm", ishalfmonrestpm);
            map.put("ishalftuerestpm", ishalftuerestpm);
            map.put("ishalfwedrestpm", ishalfwedrestpm);
            map.put("ishalfthurestpm", ishalfthurestpm);
            map.put("ishalffrirestpm", ishalffrirestpm);
            map.put("ishalfsatrestpm", ishalfsatrestpm);
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                String mapKey = entry.getKey();
                boolean mapValue = entry.getValue();
                // Only true flags are written; false ones keep the new entity's defaults.
                if (mapValue) {
                    this.getModel().setValue(mapKey, mapValue);
                }
            }
            IDataModel model = this.getModel();
            // Keeps the template's period length but moves it into the current year. A template of
            // 2022 to 2023 opened in 2025 gets deviation 3 and becomes 2025 to 2026, with months
            // and days unchanged. A template already in or after the current year is kept as it
            // is.
            if (expiringyearfrom < currentYear) {
                int deviation = currentYear - expiringyearfrom;
                expiringyearfrom += deviation;
                expiringyearto += deviation;
            }
            model.setValue("expiringyearfrom", expiringyearfrom);
            model.setValue("expiringmonthfrom", expiringmonthfrom);
            model.setValue("expiringdayfrom", expiringdayfrom);
            model.setValue("expiringyearto", expiringyearto);
            model.setValue("expiringmonthto", expiringmonthto);
            model.setValue("expiringdayto", expiringdayto);
            model.setValue("hourofbegintimeam", hourofbegintimeam);
            model.setValue("minofbegintimeam", minofbegintimeam);
            model.setValue("hourofendtimeam", hourofendtimeam);
            model.setValue("minofendtimeam", minofendtimeam);
            model.setValue("hourofbegintimepm", hourofbegintimepm);
            model.setValue("minofbegintimepm", minofbegintimepm);
            model.setValue("hourofendtimepm", hourofendtimepm);
            model.setValue("minofendtimepm", minofendtimepm);
            model.setValue("getholiday",o.getBoolean("getholiday"));
            // The day lists must match the restored year and month; parsing the month requires it
            // to be stored as numeric text.
            this.genDayComboItems("expiringdayfrom", expiringyearfrom, Integer.parseInt(expiringmonthfrom));
            this.genDayComboItems("expiringdayto", expiringyearto, Integer.parseInt(expiringmonthto));
        } else {
            // 当前年月日
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentDay = cal.get(Calendar.DAY_OF_MONTH);
            // With no saved setting, both ends of the period default to today.
            this.getModel().setValue("expiringyearfrom", currentYear);
            this.getModel().setValue("expiringmonthfrom", currentMonth);
            this.getModel().setValue("expiringdayfrom", currentDay);
            this.getModel().setValue("expiringyearto", currentYear);
            this.getModel().setValue("expiringmonthto", currentMonth);
            this.getModel().setValue("expiringdayto", currentDay);
            this.genDayComboItems("expiringdayfrom", currentYear, currentMonth);
            this.genDayComboItems("expiringdayto", currentYear, currentMonth);
        }
        // Hour and minute lists are built in both branches because they do not depend on the
        // period.
        this.genHourAmComboItems("hourofbegintimeam");
        this.genHourAmComboItems("hourofendtimeam");
        this.genHourPmComboItems("hourofbegintimepm");
        this.genHourPmComboItems("hourofendtimepm");
        this.genMinComboItems("minofbegintimeam");
        this.genMinComboItems("minofendtimeam");
        this.genMinComboItems("minofbegintimepm");
        this.genMinComboItems("minofendtimepm");
        this.getModel().setValue("ssccenter",Long.parseLong(ssccenterid + ""));
    }

    /**
     * Builds the two year lists from the current year; genYearComboItems decides the actual range.
     */
    private void initProperty() {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        this.genYearComboItems("expiringyearfrom", currentYear);
        this.genYearComboItems("expiringyearto", currentYear);
    }

    /**
     * Fills a year combo with consecutive years. The loop includes length, so normally it covers
     * the current year and the next ten, 11 items. In init mode it starts at 2010 with 21 items,
     * 2010 to 2030, so past years can be chosen.
     */
    private void genYearComboItems(String propertyName, int currentYear) {
        ComboEdit propertyField = getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList<>(11);
        int length = 10;
        boolean init = (boolean) this.getParamFrom().get("init");
        if (init) {
            currentYear = 2010;
            length = 20;
        }
        for (int i = 0; i <= length; i++) {
            String year = String.valueOf(currentYear + i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(year));
            comboItem.setValue(year);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Lists day numbers from 1 to the month's last day. The last day is taken as the third
     * '-'-separated part of the text from getLastDayOfMonth, so a result ending in -29 gives items
     * 1 to 29. The list is rebuilt when the year or month changes, but the day value already
     * chosen is left untouched.
     */
    private void genDayComboItems(String propertyName, int currentYear, int currentMonth) {
        ComboEdit propertyField = getControl(propertyName);
        String lastDay = SscWorkCalendarUtil.getLastDayOfMonth(currentYear, currentMonth);
        int len = Integer.parseInt(lastDay.split("-")[2]);
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String day = String.valueOf(i + 1);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(day));
            comboItem.setValue(day);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Morning hours run from 0 to 12 inclusive, 13 items, so a morning can end at 12.
     */
    private void genHourAmComboItems(String propertyName) {
        ComboEdit propertyField = this.getControl(propertyName);
        int len = 12;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i <= len; i++) {
            String hourAm = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(hourAm));
            comboItem.setValue(hourAm);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Afternoon hours run from 12 to 23, 12 items.
     */
    private void genHourPmComboItems(String propertyName) {
        ComboEdit propertyField = this.getControl(propertyName);
        int len = 12;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 12; i <= 23; i++) {
            String hourPm = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(hourPm));
            comboItem.setValue(hourPm);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Minutes run from 0 to 59.
     */
    private void genMinComboItems(String propertyName) {
        ComboEdit propertyField = this.getControl(propertyName);
        int len = 60;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String min = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(min));
            comboItem.setValue(min);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Handles a field edit in two independent steps: first a weekday flag check, then a day-list
     * rebuild when a year or month changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // Each branch groups one weekday's full-rest flag with its two half-day flags, so changing
        // any of the three re-checks that day.
        if ("issunrest".equals(prop) || "ishalfsunrestam".equals(prop) || "ishalfsunrestpm".equals(prop)) {
            this.verification(prop, "issunrest", "ishalfsunrestam", "ishalfsunrestpm");
        } else if ("ismonrest".equals(prop) || "ishalfmonrestam".equals(prop) || "ishalfmonrestpm".equals(prop)) {
            this.verification(prop, "ismonrest", "ishalfmonrestam", "ishalfmonrestpm");
        } else if ("istuerest".equals(prop) || "ishalftuerestam".equals(prop) || "ishalftuerestpm".equals(prop)) {
            this.verification(prop, "istuerest", "ishalftuerestam", "ishalftuerestpm");
        } else if ("iswedrest".equals(prop) || "ishalfwedrestam".equals(prop) || "ishalfwedrestpm".equals(prop)) {
            this.verification(prop, "iswedrest", "ishalfwedrestam", "ishalfwedrestpm");
        } else if ("isthurest".equals(prop) || "ishalfthurestam".equals(prop) || "ishalfthurestpm".equals(prop)) {
            this.verification(prop, "isthurest", "ishalfthurestam", "ishalfthurestpm");
        } else if ("isfrirest".equals(prop) || "ishalffrirestam".equals(prop) || "ishalffrirestpm".equals(prop)) {
            this.verification(prop, "isfrirest", "ishalffrirestam", "ishalffrirestpm");
        } else if ("issatrest".equals(prop) || "ishalfsatrestam".equals(prop) || "ishalfsatrestpm".equals(prop)) {
            this.verification(prop, "issatrest", "ishalfsatrestam", "ishalfsatrestpm");
        }
        // A changed year or month on either side rebuilds only that side's day list. Setting the
        // from month to 2 in a leap year, for example, offers days 1 to 29.
        int day_YearFrom, day_MonthFrom, day_YearTo, day_MonthTo;
        switch (prop) {
            case "expiringyearfrom":
                day_YearFrom = Integer.parseInt(this.getModel().getValue("expiringyearfrom").toString());
                day_MonthFrom = Integer.parseInt(this.getModel().getValue("expiringmonthfrom").toString());
                this.genDayComboItems("expiringdayfrom", day_YearFrom, day_MonthFrom);
                break;
            case "expiringmonthfrom":
                day_YearFrom = Integer.parseInt(this.getModel().getValue("expiringyearfrom").toString());
                day_MonthFrom = Integer.parseInt(this.getModel().getValue("expiringmonthfrom").toString());
                this.genDayComboItems("expiringdayfrom", day_YearFrom, day_MonthFrom);
                break;
            case "expiringyearto":
                day_YearTo = Integer.parseInt(this.getModel().getValue("expiringyearto").toString());
                day_MonthTo = Integer.parseInt(this.getModel().getValue("expiringmonthto").toString());
                this.genDayComboItems("expiringdayto", day_YearTo, day_MonthTo);
                break;
            case "expiringmonthto":
                day_YearTo = Integer.parseInt(this.getModel().getValue("expiringyearto").toString());
                day_MonthTo = Integer.parseInt(this.getModel().getValue("expiringmonthto").toString());
                this.genDayComboItems("expiringdayto", day_YearTo, day_MonthTo);
                break;
            default:
                break;
        }
    }

    /**
     * Only warns. The edit is not reverted, and the same conflicts block saving later in
     * dateExclusionValidate. Both tips can appear at once. The flag values are unboxed, so a null
     * value would throw.
     */
    private void verification(String prop, String allDay, String amDay, String pmDay) {
        boolean am, pm;
        am = (boolean) this.getModel().getValue(amDay);
        pm = (boolean) this.getModel().getValue(pmDay);
        Boolean rest = (Boolean) this.getModel().getValue(allDay);
        if (rest && (am || pm)) {
            this.getView().showTipNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。","SscWorkCalendarEntityPlugin_3","ssc-task-formplugin",new Object[0]));
        }
        if (am && pm) {
            this.getView().showTipNotification(ResManager.loadKDString("“半工作日”不能同时勾选上午和下午。","SscWorkCalendarEntityPlugin_4","ssc-task-formplugin",new Object[0]));
        }
    }

    /**
     * Intercepts the save operation only. Setting cancel stops the framework save. When no branch
     * cancels, generateDate fills the entries first, so they are saved together with the setting.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            if ("save".equalsIgnoreCase(op.getOperateKey())) {
                // Nothing changed, so the save is dropped and the form closes without writing
                // anything.
                if (!getModel().getDataChanged()) {
                    args.cancel = true;
                    this.getView().close();
                    return;
                }

                if (this.validate()) {
                    // First save in init mode: shows the confirmation and cancels. confirmCallBack
                    // then sets initSave to -1 and starts save again, and that second save reaches
                    // generateDate.
                    String init = this.getPageCache().get("initSave");
                    if (StringUtils.isNotBlank(init) && init.equals("1")) {
                        ConfirmCallBackListener initSave = new ConfirmCallBackListener("initSave");
                        this.getView().showConfirm(ResManager.loadKDString("共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。确定要结束初始化吗？","SscWorkCalendarEntityPlugin_13","ssc-task-formplugin",new Object[0]),
                                MessageBoxOptions.OKCancel,initSave);
                        args.setCancel(true);
                    } else {
                        log.debug("开始批量设置工作日历");
                        this.generateDate();
                    }
                } else {
                    // validate has already shown the tip explaining the failure.
                    args.cancel = true;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // Runs after every successful Save operation, whether or not it came from this form's
        // confirmation path. The older rows of the period are deleted, sync messages go out next,
        // and the init record is written only when the page was opened with init set.
        if (source instanceof Save && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // The centre id is used as text for the group lookup, the queue messages and the init
            // record.
            String ssc = this.getParamFrom().get("ssccenterid") + "";
            // Built fresh, because generateDate moved its own copy of the start date forward day
            // by day.
            Calendar[] fromAndToDate = this.getFromAndToDate();
            //删除可能存在的重复记录
            this.removeDuplicateRecord(fromAndToDate[0], fromAndToDate[1]);
            // Messages go out after the deletion, for every group of the centre and every year of
            // the period.
            this.synchroData(ssc);
            String init = this.getPageCache().get("init");
            if (StringUtils.isNotBlank(init) && init.equals("1")) {
                // The record stores the centre, the current user, the time and the whole setting
                // serialized as JSON.
                DynamicObject initData = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendar_init");
                initData.set("initssc", ssc);
                initData.set("inituser", RequestContext.get().getUserId());
                initData.set("initdate", new Date());
                initData.set("initcontent_tag", SerializationUtils.toJsonString(this.getModel().getDataEntity()));
                SaveServiceHelper.save(new DynamicObject[]{initData});
            }
        }
    }

    /**
     * Handles the init confirmation only. Changing initSave to -1 makes the check in
     * beforeDoOperation fail on the re-invoked save, so that save goes on to generate rows. For
     * any result other than Yes nothing happens and the setting stays unsaved.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("initSave")) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                log.debug("开始初始化工作日历");
                this.getPageCache().put("initSave", "-1");
                this.getView().invokeOperation("save");
            }
        }
    }


    /**
     * Runs the checks in a fixed order and stops at the first failure, so one tip is shown per
     * attempt. The check of morning end against afternoon start relies on the two earlier time
     * checks having passed, which also means no time field is empty by then.
     */
    private boolean validate() {
        boolean rel;
        rel = this.dateExclusionValidate();
        if (!rel) {
            return false;
        }
        rel = this.amTimeValidate();
        if (!rel) {
            return false;
        }
        rel = this.pmTimeValidate();
        if (!rel) {
            return false;
        }
        rel = this.amEndAPmBeginValidate();
        if (!rel) {
            return false;
        }
        rel = this.validateGetholiday();
        if (!rel) {
            return false;
        }
        rel = this.expiringDateValidate();
        if (!rel) {
            return false;
        }
        return true;
    }

    /**
     * Fetching holidays needs the centre's country, and a country id of 0 means none is set. If no
     * centre is set at all, the check passes.
     */
    private boolean validateGetholiday() {
        DynamicObject ssccenter = (DynamicObject) this.getModel().getValue("ssccenter");
        boolean getholiday = (boolean) this.getModel().getValue("getholiday");
        if (getholiday && ssccenter != null && ssccenter.getLong("country.id") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("共享中心对应“国家/地区”信息为空，无法一键获取节假日，请维护后重试。","SscWorkCalendarEntityPlugin_16","ssc-task-formplugin",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Walks from Sunday to Saturday and stops at the first day that is both a rest day and a
     * half-day, or a half-day in both morning and afternoon. All three arrays have seven entries,
     * so the length guard always lets the loop run.
     */
    private boolean dateExclusionValidate() {
        boolean result = true;
        boolean[] isRestDay = this.getRestDays(this.getModel());
        boolean[] isHalfWorkDayAm = this.getHalfWorkDaysAm(this.getModel());
        boolean[] isHalfWorkDayPm = this.getHalfWorkDaysPm(this.getModel());
        if (!(isRestDay.length == isHalfWorkDayAm.length && isRestDay.length == isHalfWorkDayPm.length)) {
            return result;
        }
        for (int i = 0; i < isRestDay.length; i++) {
            if ((isRestDay[i] && isHalfWorkDayAm[i]) || (isRestDay[i] && isHalfWorkDayPm[i])) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。","SscWorkCalendarEntityPlugin_3","ssc-task-formplugin",new Object[0]));
                break;
            }
            if (isHalfWorkDayAm[i] && isHalfWorkDayPm[i]) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("“半工作日”不能同时勾选上午和下午。","SscWorkCalendarEntityPlugin_4","ssc-task-formplugin",new Object[0]));
                break;
            }
        }
        return result;
    }

    /**
     * Passes only if all four morning fields are filled and compareHourAndMinute accepts begin
     * against end. The || chain stops at the first empty field, so nullToZero writes 0 into that
     * one field only.
     */
    private boolean amTimeValidate() {
        boolean result = false;
        DynamicObject obj = this.getDynamicObject();
        if (!(this.nullToZero(obj, "hourofbegintimeam") || this.nullToZero(obj, "minofbegintimeam") || this.nullToZero(obj, "hourofendtimeam") || this.nullToZero(obj, "minofendtimeam"))) {
            result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofbegintimeam"), obj.getInt("minofbegintimeam"),
                    obj.getInt("hourofendtimeam"), obj.getInt("minofendtimeam"));
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("工作日上午结束时间必须晚于开始时间。","SscWorkCalendarEntityPlugin_5","ssc-task-formplugin",new Object[0]));
            }
            return result;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("工作日上午时间为空，请录入。","SscWorkCalendarEntityPlugin_6","ssc-task-formplugin",new Object[0]));
            return result;
        }
    }

    /**
     * Same as the morning check, applied to the four afternoon fields.
     */
    private boolean pmTimeValidate() {
        boolean result = false;
        DynamicObject obj = this.getDynamicObject();
        if (!(this.nullToZero(obj, "hourofbegintimepm") || this.nullToZero(obj, "minofbegintimepm") || this.nullToZero(obj, "hourofendtimepm") || this.nullToZero(obj, "minofendtimepm"))) {
            result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofbegintimepm"), obj.getInt("minofbegintimepm"),
                    obj.getInt("hourofendtimepm"), obj.getInt("minofendtimepm"));
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("工作日下午结束时间必须晚于开始时间。","SscWorkCalendarEntityPlugin_7","ssc-task-formplugin",new Object[0]));
            }
            return result;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("工作日下午时间必须录入。","SscWorkCalendarEntityPlugin_8","ssc-task-formplugin",new Object[0]));
            return result;
        }
    }

    /**
     * Compares the morning end with the afternoon begin using the same helper, and reports a false
     * result as overlapping hours. The fields are read without null checks, which the order in
     * validate covers.
     */
    private boolean amEndAPmBeginValidate() {
        boolean flag = false;
        DynamicObject obj = this.getDynamicObject();
        boolean result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofendtimeam"), obj.getInt("minofendtimeam"),
                obj.getInt("hourofbegintimepm"), obj.getInt("minofbegintimepm"));
        if (result) {
            flag = true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("上下午工作时间不能有重叠。","SscWorkCalendarEntityPlugin_9","ssc-task-formplugin",new Object[0]));
        }

        return flag;
    }

    /**
     * @param propertyName 属性名称
     * @return if true 则属性值内容为空，否则为false
     */
    private boolean nullToZero(DynamicObject obj, String propertyName) {
        // Returns true for a null or empty value. As a side effect it stores 0 in that field, so
        // the entity holds 0 even though the check then fails.
        Object property = obj.get(propertyName);
        if (property == null || property.toString().length() == 0) {
            obj.set(propertyName, 0);
            return true;
        }
        return false;
    }

    /**
     * @return : 有效日期校验
     */
    private boolean expiringDateValidate() {
        // All six parts of the period must be non-null; otherwise the empty-period tip is shown.
        DynamicObject obj = this.getDynamicObject();
        if (!(obj.get("expiringyearfrom") == null || obj.get("expiringmonthfrom") == null || obj.get("expiringyearto") == null
                || obj.get("expiringmonthto") == null || obj.get("expiringdayfrom") == null || obj.get("expiringdayto") == null)) {
            // fromDate and toDate keep the current time of day, because setting year, month and
            // day leaves the time fields from getInstance as they were.
            Calendar curDate = Calendar.getInstance();
            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();
            int yearFrom = obj.getInt("expiringyearfrom");
            int monthFrom = obj.getInt("expiringmonthfrom");
            int dayFrom = obj.getInt("expiringdayfrom");
            int yearTo = obj.getInt("expiringyearto");
            int monthTo = obj.getInt("expiringmonthto");
            int dayTo = obj.getInt("expiringdayto");
            // Calendar months start at 0, hence the minus one.
            fromDate.set(yearFrom, monthFrom - 1, dayFrom);
            toDate.set(yearTo, monthTo - 1, dayTo);
            // 初始化时，不校验是否大于当前时间
            boolean init = (boolean) this.getParamFrom().get("init");
            // Outside init mode both ends must not be before today. In init mode past dates are
            // allowed and only the order of the two ends is checked.
            if (!init) {
                if (!SscWorkCalendarUtil.compareDate(fromDate, curDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("有效期间开始日期要大于等于当前日期。","SscWorkCalendarEntityPlugin_10","ssc-task-formplugin",new Object[0]));
                    return false;
                }
                if (!SscWorkCalendarUtil.compareDate(toDate, curDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("“有效期间结束日期”应大于等于“当前日期”。","SscWorkCalendarEntityPlugin_14","ssc-task-formplugin",new Object[0]));
                    return false;
                }
            }
            if (!SscWorkCalendarUtil.compareDate(toDate, fromDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("“有效期间结束日期”要大于等于“有效期间开始日期”。","SscWorkCalendarEntityPlugin_15","ssc-task-formplugin",new Object[0]));
                return false;
            }
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("有效期间不能为空。","SscWorkCalendarEntityPlugin_11","ssc-task-formplugin",new Object[0]));
            return false;
        }
    }

    /**
     * @return : 获取动态对象
     */
    private DynamicObject getDynamicObject() {
        IDataModel model = this.getModel();
        return model.getDataEntity();
    }

    /**
     * @return : 生成数据
     */
    private void generateDate() {
        // Builds the dateentry rows for the period in the form model so that the following save
        // writes them. One date row, with one time row under it, is created per day counted by
        // daysBetween, starting from the possibly clamped start date.
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        Calendar[] fromAndToDate = this.getFromAndToDate();
        int hourofbegintimeam = obj.getInt("hourofbegintimeam");
        int minofbegintimeam = obj.getInt("minofbegintimeam");
        int hourofendtimeam = obj.getInt("hourofendtimeam");
        int minofendtimeam = obj.getInt("minofendtimeam");
        int hourofbegintimepm = obj.getInt("hourofbegintimepm");
        int minofbegintimepm = obj.getInt("minofbegintimepm");
        int hourofendtime = obj.getInt("hourofendtimepm");
        int minofendtime = obj.getInt("minofendtimepm");
        // changeTime turns each hour and minute pair into the text stored in the time rows.
        String beginWorkTimeAm = SscWorkCalendarUtil.changeTime(hourofbegintimeam, minofbegintimeam);
        String endWorkTimeAm = SscWorkCalendarUtil.changeTime(hourofendtimeam, minofendtimeam);
        String beginWorkTimePm = SscWorkCalendarUtil.changeTime(hourofbegintimepm, minofbegintimepm);
        String endWorkTimePm = SscWorkCalendarUtil.changeTime(hourofendtime, minofendtime);

        boolean[] isRestDay = this.getRestDays(model);
        boolean[] isHalfWorkDayAm = this.getHalfWorkDaysAm(model);
        boolean[] isHalfWorkDayPm = this.getHalfWorkDaysPm(model);
        // Rows generated by a save that failed are dropped, so a retry does not add them twice.
        model.deleteEntryData("dateentry");
        int days = SscWorkCalendarUtil.daysBetween(fromAndToDate[this.fromDateIndex], fromAndToDate[this.toDateIndex]);
        // Logging is wrapped so that a failure while formatting the parameters cannot stop the
        // generation.
        try {
            Date fromDate = fromAndToDate[this.fromDateIndex].getTime();
            Date toDate = fromAndToDate[this.toDateIndex].getTime();
            log.info("保存工作日历展示数据-批量设置start: fromDate = {}, toDate = {}, isRestDay = {}, isHalfWorkDayAm = {}, isHalfWorkDayPm = {},"
                            + "beginWorkTimeAm = {}, endWorkTimeAm = {}, beginWorkTimePm = {}, endWorkTimePm = {}",
                    fromDate, toDate, isRestDay, isHalfWorkDayAm, isHalfWorkDayPm,
                    beginWorkTimeAm, endWorkTimeAm, beginWorkTimePm, endWorkTimePm);
        } catch (Exception e) {
            log.error("保存工作日历展示数据-批量设置，参数日志打印异常", e);
        }
        Object  sscCenterId = this.getParamFrom().get("ssccenterid");
        this.getModel().setValue("ssccenter", sscCenterId);
        /** 节假日一键获取 **/
        Map<String, Holiday> holidayMap = Collections.emptyMap();
        boolean getHoliday = (boolean)model.getValue("getholiday");
        if (getHoliday) {
            List<Holiday> holidays = new ArrayList<>(16);
            DynamicObject countryInfo = QueryServiceHelper.queryOne("bos_org", "country.id as countryid",
                    new QFilter[]{new QFilter("id","=",Long.valueOf((String) sscCenterId))});
            if (countryInfo != null) {
                Long countryId = countryInfo.getLong("countryid");
                // Asks the i18n service for the public holidays of the centre's country over the
                // period. The response holds an isSuccess flag and a data map keyed by the country
                // id as text, whose entries map a date string to its details.
                Map<String,Object> sscPublicHoliday = I18nServiceHelper.getPublicHoliday(Collections.singleton(countryId),fromAndToDate[fromDateIndex].getTime(), fromAndToDate[toDateIndex].getTime());
                // A null or unsuccessful response leaves the list empty, so holidayMap ends up
                // empty too.
                if (sscPublicHoliday != null && (boolean)sscPublicHoliday.get("isSuccess")) {
                    Map<String, Object> holidayDetailMap = (Map<String, Object>)((Map)sscPublicHoliday.get("data")).get(String.valueOf(countryId));
                    if (holidayDetailMap != null && holidayDetailMap.size() > 0) {
                        for (Map.Entry<String, Object> entry : holidayDetailMap.entrySet()) {
                            String dateString = entry.getKey();
                            Map<String, Object> holidayDetail = (Map<String, Object>)entry.getValue();
                            Holiday holiday = new Holiday(dateString, holidayDetail, endWorkTimeAm);
                            // A half-day holiday with no begin time of its own is treated as
                            // working the morning, with the normal morning hours.
                            if (holiday.isHalfDay() && StringUtils.isBlank(holiday.getWorkTimeBegin())) {
                                holiday.setWorkTimeBegin(beginWorkTimeAm);
                                holiday.setWorkTimeEnd(endWorkTimeAm);
                                holiday.setAmWork(true);
                                holiday.setPmWork(false);
                            }
                            holidays.add(holiday);
                        }
                    }
                }
                // Keyed by the holiday's date so each generated day can look it up.
                // Collectors.toMap throws IllegalStateException if two holidays share a date.
                holidayMap = holidays.stream().collect(Collectors.toMap(Holiday::getDate,p -> p ));
            }
        }

        for (int i = 1; i <= days; i++) {
            //创建新行
            int index = model.createNewEntryRow("dateentry");
            //日历类型
            model.setValue("level", SscLevelType.SSCCENTER.getValue(), index);
            // 共享中心
            model.setValue("ssc", this.getParamFrom().get("ssccenterid"), index);
            //日期
            String dateString = DateUtil.format(fromAndToDate[this.fromDateIndex].getTime(),"yyy-MM-dd");
            // The date is stored as yyy-MM-dd text, which SimpleDateFormat prints with the full
            // year, such as 2025-03-07. The holiday lookup below only finds a key with exactly
            // this form.
            model.setValue("date", dateString, index);
            //日期类型
            Holiday holiday = holidayMap.get(dateString);
            // Priority order: holiday, then fixed rest day, then half-day morning, then half-day
            // afternoon, then normal working day.
            if (holiday != null) { //节假日
                boolean isHalfDay = holiday.isHalfDay();
                if (!isHalfDay) {
                    model.setValue("datetype", SscDateType.HOLIDAY.getValue(), index);
                } else {
                    // A half-day holiday becomes a morning or afternoon half-day depending on
                    // which half is worked.
                    String halfType = holiday.isAmWork() ? SscDateType.HALFWORKDATEAM.getValue() : SscDateType.HALFWORKDATEPM.getValue();
                    model.setValue("datetype", halfType, index);
                }
            } else {
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes the
                // Sunday-first arrays. A Monday gives 2 - 1 = 1, which is the ismonrest flag.
                if (isRestDay[fromAndToDate[this.fromDateIndex].get(Calendar.DAY_OF_WEEK) - 1]) {
                    //固定休息日
                    model.setValue("datetype", SscDateType.RESTDATE.getValue(), index);
                } else if (isHalfWorkDayAm[fromAndToDate[this.fromDateIndex].get(Calendar.DAY_OF_WEEK) - 1]) {
                    //半天工作日（上午）
                    model.setValue("datetype", SscDateType.HALFWORKDATEAM.getValue(), index);
                } else if (isHalfWorkDayPm[fromAndToDate[this.fromDateIndex].get(Calendar.DAY_OF_WEEK) - 1]) {
                    //半天工作日（下午）
                    model.setValue("datetype", SscDateType.HALFWORKDATEPM.getValue(), index);
                } else {
                    //工作日
                    model.setValue("datetype", SscDateType.WORKDATE.getValue(), index);
                }
            }
            // Makes this date row current so the time row created next belongs to it.
            model.setEntryCurrentRowIndex("dateentry", index);

            //创建子行
            DynamicObjectCollection subRowObjs = model.getEntryEntity("timeentry");
            // The new time row's index equals the count of rows already under the current date
            // row, which is 0 for a freshly created row.
            int subIndex = 0;
            if (subRowObjs != null && subRowObjs.size() > 0) {
                subIndex = subRowObjs.size();
            }
            model.createNewEntryRow("timeentry");
            // Every generated time row is typed as work time.
            model.setValue("timetype", SscTimeType.WORKTIME.getValue(), subIndex);
            // On a half-day holiday the working half takes the holiday's times and the other half
            // keeps the normal hours.
            if (holiday != null && holiday.isHalfDay()) {
                if (holiday.isAmWork()) {
                    model.setValue("begintimeam", holiday.getWorkTimeBegin(), subIndex);
                    model.setValue("endtimeam", holiday.getWorkTimeEnd(), subIndex);
                    model.setValue("begintimepm", beginWorkTimePm, subIndex);
                    model.setValue("endtimepm", endWorkTimePm, subIndex);
                } else {
                    model.setValue("begintimeam", beginWorkTimeAm, subIndex);
                    model.setValue("endtimeam", endWorkTimeAm, subIndex);
                    model.setValue("begintimepm", holiday.getWorkTimeBegin(), subIndex);
                    model.setValue("endtimepm", holiday.getWorkTimeEnd(), subIndex);
                }
            } else {
                model.setValue("begintimeam", beginWorkTimeAm, subIndex);
                model.setValue("endtimeam", endWorkTimeAm, subIndex);
                model.setValue("begintimepm", beginWorkTimePm, subIndex);
                model.setValue("endtimepm", endWorkTimePm, subIndex);
            }
            //获取下一天日期
            fromAndToDate[this.fromDateIndex].add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * @return : 获取开始时间和结束时间
     */
    private Calendar[] getFromAndToDate() {
        // Builds a fresh start and end pair, both at midnight, from the period fields. Outside
        // init mode a start before today is moved to today at midnight. With a start of 2025-01-01
        // and today 2025-03-10, the start becomes 2025-03-10 and the end is unchanged.
        Calendar[] fromAndToDate = new Calendar[2];
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        int yearFrom = obj.getInt("expiringyearfrom");
        int monthFrom = obj.getInt("expiringmonthfrom");
        int dayFrom = obj.getInt("expiringdayfrom");
        int yearTo = obj.getInt("expiringyearto");
        int monthTo = obj.getInt("expiringmonthto");
        int dayTo = obj.getInt("expiringdayto");
        Calendar curDate = Calendar.getInstance();
        // Today at midnight with zero milliseconds, so the after test compares dates only.
        curDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DATE), 0, 0, 0);
        curDate.set(Calendar.MILLISECOND, 0);
        Calendar fromDate = Calendar.getInstance();
        fromDate.set(yearFrom, monthFrom - 1, dayFrom, 0, 0, 0);
        boolean init = (boolean) this.getParamFrom().get("init");
        if (!init) {
            if (curDate.after(fromDate)) {
                fromDate.setTime(curDate.getTime());
            }
        }
        fromDate.set(Calendar.MILLISECOND, 0);
        fromAndToDate[this.fromDateIndex] = fromDate;
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, dayTo, 0, 0, 0);
        toDate.set(Calendar.MILLISECOND, 0);
        fromAndToDate[this.toDateIndex] = toDate;
        return fromAndToDate;
    }

    /**
     * Deletes the centre-level dateentry rows stored for this centre between the two dates by
     * other settings than the one just saved, so its rows do not duplicate them. Formatting and
     * parsing back through "yyy-MM-dd" drops the time of day. The method returns the number of ids
     * deleted, or 0 if parsing fails or nothing matched.
     */
    private int removeDuplicateRecord(Calendar fromDate, Calendar toDate) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        int count = 0;
        Date datestart = null;
        Date dateend = null;
        try {
            datestart = SDF.parse(SDF.format(fromDate.getTime()));
            dateend = SDF.parse(SDF.format(toDate.getTime()));
        } catch (ParseException e) {
            log.info(e.getMessage());
            return 0;
        }
        Object ssccenterid = this.getParamFrom().get("ssccenterid");
        QFilter filters = new QFilter("ssccenter", "=", Long.parseLong(ssccenterid + ""));
        filters.and("dateentry.date", ">=", datestart);
        filters.and("dateentry.date", "<=", dateend);
        filters.and("dateentry.level", "=", SscLevelType.SSCCENTER.getValue());
        filters.and("id", "!=", this.getModel().getDataEntity().getPkValue());
        // Supplies the dateentry type that the delete needs; a null map skips the delete.
        Map<String, Object> dynamicObjectTypes = SscWorkCalendarLoadService.getDynamicObjectType(datestart, dateend, (String) ssccenterid);
        // Collects the id of each matching date row across the centre's other settings.
        List<Object> ids = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id",
                new QFilter[]{filters}).stream().map(id -> id.get("dateentry.id")).collect(Collectors.toList());

        if (ids.size() > 0 && dynamicObjectTypes != null) {
            count = ids.size();
            DeleteServiceHelper.delete(
                    (DynamicObjectType) dynamicObjectTypes.get("dateEntryType"),
                    ids.toArray()
            );
        }

        return count;
    }

    /**
     * @return : 获取固定休息日信息
     */
    private boolean[] getRestDays(IDataModel model) {
        // Ordered from Sunday to Saturday, matching DAY_OF_WEEK minus one in generateDate.
        DynamicObject obj = model.getDataEntity();
        boolean[] isRestDay = new boolean[]{
                obj.getBoolean("issunrest"),
                obj.getBoolean("ismonrest"),
                obj.getBoolean("istuerest"),
                obj.getBoolean("iswedrest"),
                obj.getBoolean("isthurest"),
                obj.getBoolean("isfrirest"),
                obj.getBoolean("issatrest")
        };
        return isRestDay;
    }

    /**
     * @return : 获取半天工作日（上午）信息
     */
    private boolean[] getHalfWorkDaysAm(IDataModel model) {
        // Same Sunday-first order as getRestDays.
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = new boolean[]{
                obj.getBoolean("ishalfsunrestam"),
                obj.getBoolean("ishalfmonrestam"),
                obj.getBoolean("ishalftuerestam"),
                obj.getBoolean("ishalfwedrestam"),
                obj.getBoolean("ishalfthurestam"),
                obj.getBoolean("ishalffrirestam"),
                obj.getBoolean("ishalfsatrestam")
        };
        return isHalfWorkDay;
    }

    /**
     * @return : 获取半天工作日（下午）信息
     */
    private boolean[] getHalfWorkDaysPm(IDataModel model) {
        // Same Sunday-first order as getRestDays.
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = new boolean[]{
                obj.getBoolean("ishalfsunrestpm"),
                obj.getBoolean("ishalfmonrestpm"),
                obj.getBoolean("ishalftuerestpm"),
                obj.getBoolean("ishalfwedrestpm"),
                obj.getBoolean("ishalfthurestpm"),
                obj.getBoolean("ishalffrirestpm"),
                obj.getBoolean("ishalfsatrestpm")
        };
        return isHalfWorkDay;
    }

    /**
     * @desc 获取页面参数
     */
    private Map<String, Object> getParamFrom() {
        // Holds the ssccenterid and init parameters passed when the form was opened; every read of
        // them goes through here.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        return showParameter.getCustomParams();
    }

    /**
     * @desc 同步数据
     */
    private void synchroData(String ssc) {
        // Publishes one WorkCalendarTaskMessage per group for each calendar year of the period.
        // Each message carries the group's user ids and that year's slice of dates. Any failure is
        // logged and rethrown as a KDException, and the publisher is closed in every case.
        List<String> groups = SscWorkCalendarLoadService.getGroup(ssc);
        Calendar[] fromAndToDate = this.getFromAndToDate();
        MessagePublisher pub
                = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            for (Date[] eachYear : this.getEachYear(fromAndToDate)) {
                groups.forEach(group -> {
                    pub.publish(new WorkCalendarTaskMessage(ssc, group, SscWorkCalendarLoadService.getUserIdList(group),
                            eachYear[0], eachYear[1], "ssc"));
                });
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        } finally {
            pub.close();
        }
    }

    /**
     * Splits the period into per-year date pairs. The first pair starts at the period start, and
     * later ones start at January 1, 00:00, through clear() and then setting YEAR. The last pair
     * ends at the period end, and earlier ones end on December 31, because rolling DAY_OF_YEAR
     * back from day 1 wraps within the year. For example, 2025-03-10 to 2026-06-30 gives
     * [2025-03-10, 2025-12-31] and [2026-01-01, 2026-06-30].
     */
    private List<Date[]> getEachYear(Calendar[] fromAndToDate) {
        int startYear = fromAndToDate[fromDateIndex].get(Calendar.YEAR);
        int endYear = fromAndToDate[toDateIndex].get(Calendar.YEAR);
        Calendar calendar;
        List<Date[]> eachYears = new ArrayList<>(10);
        for (int year = startYear; year <= endYear; year++) {
            Date[] dates = new Date[2];
            calendar = Calendar.getInstance();
            if (year == startYear) {
                calendar.setTime(fromAndToDate[fromDateIndex].getTime());
            } else {
                calendar.clear();
            }
            calendar.set(Calendar.YEAR, year);
            dates[0] = calendar.getTime();

            calendar = Calendar.getInstance();
            if (year == endYear) {
                calendar.setTime(fromAndToDate[toDateIndex].getTime());
            } else {
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                calendar.roll(Calendar.DAY_OF_YEAR, -1);
            }
            dates[1] = calendar.getTime();
            eachYears.add(dates);
        }
        return eachYears;
    }
}
