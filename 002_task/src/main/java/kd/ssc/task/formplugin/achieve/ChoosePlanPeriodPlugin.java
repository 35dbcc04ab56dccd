/*
 * Runs a dialog in which the user picks a performance scheme and an assessment period, then turns
 * that scheme and period into comprehensive performance evaluation reports and saves them. The
 * year combo and current-month defaults are filled when data is created; every period field is
 * hidden on bind, and picking a scheme reveals the one matching its assessment period. Clicking OK
 * first checks for reports of the same scheme and date range and writes the result to the page
 * cache key "needConfirm". After a successful generate operation that flag decides: save directly,
 * or ask to overwrite and then delete and re-save in the confirm callback. Every step recomputes
 * the start and end dates from the current model values through getAssessPeriodDate.
 */
package kd.ssc.task.formplugin.achieve;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.achieve.AchieveDateUtil;
import kd.ssc.task.business.achieve.report.AchieveSchemeConverter;
import kd.ssc.task.common.LogBuildUtil;

/**
 * @Description 综合绩效方案分录按钮"生成综合绩效报告"选择年度、月度等会计绩效考核区间插件
 */
public class ChoosePlanPeriodPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Shared logger for the F7 conversion error, period and quarter warnings, and save or delete
     * failures.
     */
    private static final Log log = LogFactory.getLog(ChoosePlanPeriodPlugin.class);

    /**
     * Log prefix used by tranStringToInt; string concatenation of a Class value yields its
     * toString, so the text begins with "class " and the fully qualified name.
     */
    private static final String BASEINFO = ChoosePlanPeriodPlugin.class + ".execute():";
    /**
     * Field key of the scheme base-data picker; its F7 list is filtered in beforeF7Select and its
     * value drives field visibility and every date calculation.
     */
    private static final String ASSESS_PLAN = "assess_plan";
    private static final String ASSESS_YEAR = "assess_year";
    /**
     * Each period value field (half-year, month, quarter) is paired with a label key, and the two
     * are always shown or hidden together.
     */
    private static final String ASSESS_HALFYEAR = "assess_halfyear";
    private static final String LAB_HALFYEAR = "labhalfyear";
    private static final String ASSESS_MONTH = "assess_month";
    private static final String LAB_MONTH = "labmonth";
    private static final String ASSESS_QUARTER = "assess_quarter";
    private static final String LAB_QUARTER = "labquarter";
    /**
     * Operation key that afterDoOperation reacts to; any other operation on this form is ignored
     * there.
     */
    private static final String OP_GENERATEDATA = "generatedatas";
    /**
     * Used both as the custom parameter name passed in by the opening form and as the scheme field
     * the F7 list is filtered on.
     */
    private static final String KEY_SSCID = "sscid";

    /**
     * OK button key; its beforeClick runs the duplicate-report check before the generate operation
     * executes.
     */
    private static final String KEY_BTNOK = "btnok";

    /**
     * Registers this plugin as the scheme picker's F7 listener so beforeF7Select can narrow the
     * list, and listens for the OK click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit plane = this.getControl(ASSESS_PLAN);
        plane.addBeforeF7SelectListener(this);

        this.addClickListeners(KEY_BTNOK);
    }

    /**
     * Seeds the new dialog: builds the year combo around the current year, defaults year and month
     * to today, and copies the sscid custom parameter into the model.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);
        // The combo items must exist before the year value is set on the next line, or the default
        // would not match any item.
        setYearComboItems(currentYear);

        this.getModel().setValue(ASSESS_YEAR, currentYear);//下拉框默认选中当前年
        this.getModel().setValue(ASSESS_MONTH, (currentMonth+1));//默认选中当前月（月份从0开始，需要加1）

        // Without an sscid custom parameter this stores null; beforeF7Select reads the parameter
        // again rather than this model value.
        String sscid = (String)this.getView().getFormShowParameter().getCustomParam("sscid");
        this.getModel().setValue("sscid", sscid);
    }

    /**
     * All period fields start hidden; they only appear once a scheme is chosen in propertyChanged.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        IFormView formView = this.getView();
        formView.setVisible(Boolean.FALSE, ASSESS_HALFYEAR);//半年
        formView.setVisible(Boolean.FALSE, LAB_HALFYEAR);
        formView.setVisible(Boolean.FALSE, ASSESS_MONTH);//月
        formView.setVisible(Boolean.FALSE, LAB_MONTH);
        formView.setVisible(Boolean.FALSE, ASSESS_QUARTER);//季度
        formView.setVisible(Boolean.FALSE, LAB_QUARTER);
    }

    /**
     * 绩效方案选择事件，根据方案的考核周期显示对应的考核区间字段
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Only the first change entry is read, and a null new value (the picker cleared) returns
        // early, so the fields stay as the previous scheme left them.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        if(null == newValue){
            return;
        }
        if(StringUtils.equals(propName, ASSESS_PLAN)){
            Long planeId = ((DynamicObject) newValue).getLong("id");
            // Reloads the full scheme by id because the picker value may not carry the
            // assessperiod field.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            String period = scheme.getString("assessperiod");//考核周期
            IFormView formView = this.getView();
            // Period codes: "1" month, "2" quarter, "3" half-year, "4" year; only the field for
            // the chosen granularity is shown, e.g. a scheme with "2" shows just the quarter field
            // and its label.
            switch (period){
                case "1"://月
                    formView.setVisible(Boolean.FALSE, ASSESS_HALFYEAR);//半年
                    formView.setVisible(Boolean.FALSE, LAB_HALFYEAR);
                    formView.setVisible(Boolean.TRUE, ASSESS_MONTH);//月
                    formView.setVisible(Boolean.TRUE, LAB_MONTH);
                    formView.setVisible(Boolean.FALSE, ASSESS_QUARTER);//季度
                    formView.setVisible(Boolean.FALSE, LAB_QUARTER);
                    break;
                case "2"://季度
                    formView.setVisible(Boolean.FALSE, ASSESS_HALFYEAR);//半年
                    formView.setVisible(Boolean.FALSE, LAB_HALFYEAR);
                    formView.setVisible(Boolean.FALSE, ASSESS_MONTH);//月
                    formView.setVisible(Boolean.FALSE, LAB_MONTH);
                    formView.setVisible(Boolean.TRUE, ASSESS_QUARTER);//季度
                    formView.setVisible(Boolean.TRUE, LAB_QUARTER);
                    break;
                case "3"://半年
                    formView.setVisible(Boolean.TRUE, ASSESS_HALFYEAR);//半年
                    formView.setVisible(Boolean.TRUE, LAB_HALFYEAR);
                    formView.setVisible(Boolean.FALSE, ASSESS_MONTH);//月
                    formView.setVisible(Boolean.FALSE, LAB_MONTH);
                    formView.setVisible(Boolean.FALSE, ASSESS_QUARTER);//季度
                    formView.setVisible(Boolean.FALSE, LAB_QUARTER);
                    break;
                // A yearly scheme needs only the year field, which is never hidden, so all three
                // extra fields are hidden.
                case "4"://年
                    formView.setVisible(Boolean.FALSE, ASSESS_HALFYEAR);//半年
                    formView.setVisible(Boolean.FALSE, LAB_HALFYEAR);
                    formView.setVisible(Boolean.FALSE, ASSESS_MONTH);//月
                    formView.setVisible(Boolean.FALSE, LAB_MONTH);
                    formView.setVisible(Boolean.FALSE, ASSESS_QUARTER);//季度
                    formView.setVisible(Boolean.FALSE, LAB_QUARTER);
                    break;
                // An unknown code logs and leaves visibility unchanged.
                default:
                    log.error(planeId + "绩效方案存在不合理考核周期字段值");
                    break;
            }
        }
    }

    /**
     * Acts only on a successful generate operation; the scheme is reloaded from the current picker
     * value.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //绩效操作后
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //获取操作的按钮标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //点击了生成综合绩效报告才提示
        if(OP_GENERATEDATA.equals(operateKey)){
            if(operationResult.isSuccess()) {
                IDataModel model = this.getModel();
                Long planeId = ((DynamicObject) model.getValue(ASSESS_PLAN)).getLong("id");
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");

                // "needConfirm" was set in beforeClick; "true" means reports already exist for
                // this scheme and range, so the user is asked to overwrite and the work continues
                // in confirmCallBack.
                if(StringUtils.equals(this.getPageCache().get("needConfirm"), "true")){
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("coverEvaluate", this);
                    this.getView().showConfirm(ResManager.loadKDString("绩效方案已生成绩效报告，是否需要覆盖？", "ChoosePlanPeriodPlugin_1", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBack);
                }else {
                    // No existing reports: compute the range, build and save the reports, log only
                    // on success.
                    String period = scheme.getString("assessperiod");//考核周期
                    Map<String, Date> date = getAssessPeriodDate(period);
                    boolean saveSuccess = saveEvaluate(date.get("start"), date.get("end"), scheme);
                    if(saveSuccess){
                        //添加生成操作日志
                        addLog4SaveEvaluate(scheme, date.get("start"), date.get("end"));
                    }
                    // The dialog closes here whether or not the save succeeded; in the confirm
                    // path it stays open until a save succeeds.
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 添加日志
     * @param scheme
     * @param startDate
     * @param endDate
     */
    private void addLog4SaveEvaluate(DynamicObject scheme, Date startDate, Date endDate){
        // Writes an operation log entry for the scheme: number, start and end fill %1$s, %2$s and
        // %3$s of the description, with dates formatted as yyyy-MM-dd.
        String number = scheme.getString("number");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String start = sdf.format(startDate);
        String end = sdf.format(endDate);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("生成绩效报告","AssessPeriodSelectPlugin_0","ssc-task-formplugin");
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("绩效考核方案[%1$s]，考核区间%2$s~%3$s生成绩效报告成功","AssessPeriodSelectPlugin_1","ssc-task-formplugin");

        // The log is filed against the ssc_achievescheme entity under operation key
        // generateAchieveReport.
        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null, "ssc_achievescheme",
                "generateAchieveReport", opName, opDes, number, start, end);
        LogServiceHelper.addLog(opLogAppInfo);
    }

    /**
     * Narrows the scheme F7 list to the sharing centre passed in by the parent form and, when
     * given, to schemes whose assessment object matches reportTypeKey.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        //弹出F7选择项之前事件
        BasedataEdit edit = (BasedataEdit)beforeF7SelectEvent.getSource();//基础资料控件
        String fieldName = edit.getKey();

        if(StringUtils.equals(fieldName, ASSESS_PLAN)){
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String sscid = (String) fsp.getCustomParam(KEY_SSCID);
            // If sscid is missing or not numeric, the conversion error is logged and the value
            // stays null, which is still passed to the "in" filter below.
            Long sscidL = null;
            try {
                sscidL = Long.valueOf(sscid);
            } catch (Exception e){
                log.error("共享中心编码字符串转化数字出错：" + Arrays.toString(e.getStackTrace()));
            }
            QFilter addFiler = new QFilter(KEY_SSCID, "in", sscidL);
            // Adds to the list filters already on the F7 show parameter, so any existing filters
            // are kept.
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            qFilters.add(addFiler);
            //如果父界面传过来报告类型，只带出考核对象匹配的综合绩效方案
            String reportTypeKey = (String) fsp.getCustomParam("reportTypeKey");
            // Without reportTypeKey the list is limited by sharing centre only.
            if(reportTypeKey != null){
                QFilter dimFilter = new QFilter("assessobject", "=", reportTypeKey);
                qFilters.add(dimFilter);
            }
        }
    }

    /**
     * On OK, checks whether reports for the chosen scheme and computed range already exist before
     * the generate operation runs; cancelling the event stops that operation.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // "needConfirm" is reset to "false" first so a value left by an earlier click cannot
        // trigger a confirm.
        if(StringUtils.equals(key, KEY_BTNOK)){//点击确定按钮

            //判断是否已存在 计划考核时间段 相同的 综合绩效报告，如果存在，弹出确认框,确认确认框是否需要覆盖
            this.getPageCache().put("needConfirm", "false");
            //判断是否存在相同的综合绩效报告
            DynamicObject plan = (DynamicObject) this.getModel().getValue(ASSESS_PLAN);
            // No scheme chosen: show an error and cancel, since every later step needs the scheme
            // id.
            if(plan == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择绩效方案。","ChoosePlanPeriodPlugin_3","ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long planeId = plan.getLong("id");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            //查看是否存在此综合绩效方案相同开始结束日期的阶段绩效报告
            String period = scheme.getString("assessperiod");//考核周期
            // Range comes from the same calculation later used for saving, so the check and the
            // save refer to the same start and end.
            Map<String, Date> date = getAssessPeriodDate(period);
            Date startDate = date.get("start");
            Date endDate = date.get("end");
            // Matches reports with exactly this start and end and this scheme id; overlapping but
            // unequal ranges are not found.
            QFilter dateFiler = new QFilter("periodstart", "=", startDate);
            dateFiler.and(new QFilter("periodend", "=", endDate));
            QFilter schemeFilter = new QFilter("assessplanid", "=", planeId);
            //如果绩效方案存在相同开始结束日期的阶段绩效报告，弹出确认覆盖的提示框
            DynamicObjectCollection datas = QueryServiceHelper.query("ssc_achieveevalute", "id,status", new QFilter[]{dateFiler, schemeFilter});
            // Empty result: "needConfirm" stays "false" and the operation proceeds to a direct
            // save.
            if(datas.size() == 0){
                //不存在，不需要弹出确认框
                return;
            }
            // Set before the status check; when generation is blocked the event is cancelled, so
            // afterDoOperation does not run.
            this.getPageCache().put("needConfirm", "true");
            // Any existing report whose status is not "A" cancels the click with an error; if all
            // are "A", the operation goes ahead and the overwrite confirm follows.
            if(!canGenerate(datas)){
                //存在并且有非A状态的阶段绩效报告，阻止生成
                this.getView().showErrorNotification(ResManager.loadKDString("绩效方案生成的绩效报告已提交审批，无法生成。","ChoosePlanPeriodPlugin_0","ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Runs after the overwrite confirm; the callback id is compared ignoring case, and the scheme
     * and range are recomputed from the current model.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent arg){
        super.confirmCallBack(arg);
        if ("coverEvaluate".equalsIgnoreCase(arg.getCallBackId()) && MessageBoxResult.Yes.equals(arg.getResult())) {
            //先删除相同时间段的
            Long planeId = ((DynamicObject) this.getModel().getValue(ASSESS_PLAN)).getLong("id");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(planeId, "ssc_achievescheme");
            //查看是否存在此综合绩效方案相同开始结束日期的阶段绩效报告
            String period = scheme.getString("assessperiod");//考核周期
            Map<String, Date> date = getAssessPeriodDate(period);
            // Deletes the existing reports of this scheme and range before saving new ones; a
            // delete failure is only logged, so the save still runs.
            deleteEvaluate(date.get("start"), date.get("end"), planeId);
            boolean saveSuccess = saveEvaluate(date.get("start"), date.get("end"), scheme);
            if(saveSuccess){
                //添加生成操作日志
                addLog4SaveEvaluate(scheme, date.get("start"), date.get("end"));
                // Closes only when the save succeeded, leaving the dialog open after a failure.
                this.getView().close();
            }
        }
    }

    /**
     * 绩效考核年度下拉值设置
     *
     * @param currentYear 当前年份
     */
    private void setYearComboItems(int currentYear) {
        // Fills the year combo with values from currentYear-10 to currentYear+9 inclusive (20
        // items, the loop bound being exclusive), each caption equal to its value.
        ComboEdit comboYear = this.getControl(ASSESS_YEAR);
        // Initial capacity 16 is exceeded by the 20 items; the list grows as needed.
        List<ComboItem> propertyItems = new ArrayList<>(16);

        for (int i = currentYear - 10; i < currentYear + 10; i++) {
            String year = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(year));
            comboItem.setValue(year);
            propertyItems.add(comboItem);
        }
        comboYear.setComboItems(propertyItems);
    }

    /**
     * 设置季度考核开始和结束时间
     *
     * @param year
     * @param quarter
     */
    private Map<String, Date> getQuarterDate(int year, int quarter) {
        // Quarter q spans months 3q-2 to 3q, e.g. q=3 gives months 7 to 9; the true and false
        // flags select the range's opening and closing dates.
        Map<String, Date> dateMap = new HashMap<>(2);
        switch (quarter) {
            case 1:
                Date startDate = AchieveDateUtil.getDateByYearMonth(year,1,true);//开始时间为1月1日。
                Date endDate = AchieveDateUtil.getDateByYearMonth(year,3,false);//结束时间为3月31日。
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            case 2:
                startDate = AchieveDateUtil.getDateByYearMonth(year,4,true);
                endDate = AchieveDateUtil.getDateByYearMonth(year,6,false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            case 3:
                startDate = AchieveDateUtil.getDateByYearMonth(year,7,true);
                endDate = AchieveDateUtil.getDateByYearMonth(year,9,false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            case 4:
                startDate = AchieveDateUtil.getDateByYearMonth(year,10,true);
                endDate = AchieveDateUtil.getDateByYearMonth(year,12,false);
                dateMap.put("start", startDate);
                dateMap.put("end", endDate);
                break;
            // An out-of-range quarter (including -1 from a failed parse) only logs, so the
            // returned map is empty and both lookups by the caller give null.
            default:
                log.info("setQuarterDate方法传入不合理的季度值");
                break;
        }
        return dateMap;
    }

    /**
     * @param name  整型字符串对应的界面metadata中标识符
     * @param value 需要转换成整型的字符串
     * @return 转换后的整数，转换失败时返回-1
     * @Description 将参数字符串转换成整型
     */
    private int tranStringToInt(String name, String value){
        // Example: "3" returns 3; "abc" or null throws NumberFormatException, which is logged with
        // the field key, and -1 is returned.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.error(BASEINFO + " exception is parameter " + name + "to parse integer", e);
        }
        return -1;
    }

    /**
     * @Description 根据考核周期值，设置考核的开始和结束时间(绩效方案的开始结束日期为分录实际考核开始和结束日期合并后的)
     * @param assessPeriod:考核周期字符串
     * @return 以start、end为键的开始和结束时间
     */
    private Map<String, Date> getAssessPeriodDate(String assessPeriod){
        // Reads the year and the period field matching the scheme's code from the model and
        // returns a two-entry map keyed "start" and "end".
        Map<String, Date> dateMap = new HashMap<>(2);
        IDataModel model = this.getModel();
        // A year that does not parse becomes -1 and is passed on as is.
        int year = tranStringToInt(ASSESS_YEAR, (String)model.getValue(ASSESS_YEAR));//考核年度

        // Both dates default to the current moment, so an unknown period code or half-year value
        // returns now for both rather than null.
        Date startDate = new Date();
        Date endDate = new Date();
        switch (assessPeriod){
            case "1"://月
                // Month uses the same month for start and end, e.g. month 5 gives the first and
                // last dates of month 5 of the chosen year.
                int month = tranStringToInt(ASSESS_MONTH,(String)model.getValue(ASSESS_MONTH));//考核月份
                startDate = AchieveDateUtil.getDateByYearMonth(year,month,true);//指定月的第一天。
                endDate = AchieveDateUtil.getDateByYearMonth(year,month,false);//指定月的最后一天。
                break;
            case "2"://季度
                int quarter = tranStringToInt(ASSESS_QUARTER,(String)model.getValue(ASSESS_QUARTER));//考核季度
                // The quarter branch copies from getQuarterDate, so an invalid quarter yields null
                // start and end.
                Map<String, Date> date = getQuarterDate(year, quarter);
                startDate = date.get("start");
                endDate = date.get("end");
                break;
            case "3"://半年
                int halfYear = tranStringToInt(ASSESS_HALFYEAR,(String)model.getValue(ASSESS_HALFYEAR));
                // Half-year 1 covers months 1 to 6 and 2 covers months 7 to 12; any other value
                // keeps the current-moment defaults.
                if(halfYear == 1){//上半年
                    startDate = AchieveDateUtil.getDateByYearMonth(year,1,true);
                    endDate = AchieveDateUtil.getDateByYearMonth(year,6,false);
                }else if(halfYear == 2){//下半年
                    startDate = AchieveDateUtil.getDateByYearMonth(year,7,true);
                    endDate = AchieveDateUtil.getDateByYearMonth(year,12,false);
                }else {
                    log.info("界面获取到的年度值在1和2之外，1-上半年，2-下半年");
                }
                break;
            // A yearly period spans months 1 to 12 of the chosen year.
            case "4"://年
                startDate = AchieveDateUtil.getDateByYearMonth(year,1,true);
                endDate = AchieveDateUtil.getDateByYearMonth(year,12,false);
                break;
            default:
                log.info("选择的绩效方案存在不合理考核周期字段值");
                break;
        }
        dateMap.put("start", startDate);
        dateMap.put("end", endDate);
        return dateMap;
    }

    /**
     * @Description 将指定指定实际考核区间开始结束和综合绩效方案转换生成综合绩效报告
     * @param startDate
     * @param endDate
     * @param scheme
     * @return 是否保存成功
     */
    private boolean saveEvaluate(Date startDate, Date endDate, DynamicObject scheme){
        // Converts the scheme and range into evaluation objects and batch-saves them; returns
        // false only when conversion or saving throws.
        boolean success = true;

        //根据考核区间和综合绩效方案转换，生成评价单信息
        List<DynamicObject> dynamicObjects;
        // A conversion failure shows its message to the user and returns false without saving
        // anything.
        try {
            AchieveSchemeConverter achieveSchemeConverter = new AchieveSchemeConverter(scheme, startDate, endDate);
            dynamicObjects = achieveSchemeConverter.buildEvaluationData();
        }catch (Exception ex){
            this.getView().showErrorNotification(ex.getMessage());
            return false;
        }

        //批量新增
        try {
            DynamicObject[] achieveEvaluateArray = new DynamicObject[dynamicObjects.size()];//综合绩效评价单集合
            dynamicObjects.toArray(achieveEvaluateArray);
            // The built list is copied into an array because the save helper takes an array.
            DynamicObject[] achEvaIds = SaveServiceHelper.save(achieveEvaluateArray);
            // A null or empty save result is only logged and still counts as success, so the
            // caller logs the operation and closes.
            if(achEvaIds == null || achEvaIds.length == 0){
                log.info("新增综合绩效评价单数量为0，构建的评价单数量为" + dynamicObjects.size());
            }else {
                // The notice goes to the parent view because this dialog is about to close.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("新增成功", "ChoosePlanPeriodPlugin_2", "ssc-task-formplugin", new Object[0]));
            }
        }catch (Exception e){
            log.error("新增综合绩效评价单出错：", e);
            return false;
        }
        return success;
    }

    /**
     * @Description 删除与要生成的综合绩效评价方案考核时间段相同的绩效报告
     * @param startDate:开始时间
     * @param endDate:结束时间
     * @param planId:综合绩效方案id
     */
    private void deleteEvaluate(Date startDate, Date endDate, Long planId){
        // Uses the same three conditions as the beforeClick query, so it removes exactly the
        // reports the user agreed to overwrite; errors are logged and not rethrown.
        try {
            QFilter dateFiler = new QFilter("periodstart", "=", startDate);
            dateFiler.and(new QFilter("periodend", "=", endDate));
            QFilter schemeFilter = new QFilter("assessplanid", "=", planId);
            DeleteServiceHelper.delete("ssc_achieveevalute", new QFilter[]{dateFiler, schemeFilter});
        }catch (Exception e) {
            log.error("删除要覆盖的综合绩效评价单出错：", e);
        }
    }

    /**
     * Returns true for an empty collection and stops at the first report whose status is anything
     * but "A", e.g. statuses A, A, B give false at the third item.
     */
    private boolean canGenerate(DynamicObjectCollection datas){
        //只有已有绩效报告全部处于A状态时才允许重新生成
        boolean isCan = true;
        for (DynamicObject data : datas) {
            String status = data.getString("status");
            if(!StringUtils.equals(status, "A")){
                isCan = false;
                break;
            }
        }
        return isCan;
    }
}
