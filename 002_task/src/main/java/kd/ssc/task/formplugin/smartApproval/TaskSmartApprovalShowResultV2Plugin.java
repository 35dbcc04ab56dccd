/*
 * Shows the stored smart-approval prediction for one task and lets the user refresh it. initialize
 * reads the task, pool type, task type, bill type and smart switch from the show parameters, so it
 * must run before the other handlers. afterCreateNewData loads the prediction and wraps it in an
 * AIGeneralResult. It then writes the similar-task ids and the suggestion into the model,
 * pre-fills the parent approval form for open unsaved tasks, and updates the title, content panel
 * and similar-task labels. click switches among four tab panels, remembered in the page cache. It
 * also opens similar tasks or a detail page, or reruns prediction and redraws everything through
 * afterCreateNewData.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.smartApproval.enums.AIRiskLevel;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.pojo.AIGeneralResult;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;
import kd.ssc.smartApproval.predict.TaskApprovalForecast;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Instance fields carry per-view state between initialize, afterCreateNewData and click, and
 * refresh overwrites them.
 */
public class TaskSmartApprovalShowResultV2Plugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskSmartApprovalShowResultV2Plugin.class);

    private static final String FLEX_TITLE = "flex_smartaudit_1";
    private static final String KEY_XIAOK = "littlekap";
    private static final String KEY_LABEL = "labelap";
    private static final String KEY_EMPLOYEE = "employeeimage";
    private static final String KEY_EMPLOYEE_NAME = "employeename";
    private static final String BTN_NODATA = "/icons/pc/state/notdelay_notstart.png";
    private static final String FLEX_BUTTON_GROUP = "ai_buttongroup";
    private static final String LABEL_EQU = "labelequal";
    private static final String LABEL_ADD = "labeladd";

    private static final String BTN_GENERAL = "general";
    public static final String BTN_IDI = "idi";
    private static final String BTN_PREDICT = "predict";
    private static final String BTN_FILE_ANALYSIS = "fileanalysis";
    /**
     * Tab button keys; checkControl relies on each key also naming its content panel as
     * FLEX_PREFIX + key.
     */
    private static final Set<String> BTN_GROUP = new HashSet<>(Arrays.asList(BTN_GENERAL, BTN_IDI, BTN_PREDICT, BTN_FILE_ANALYSIS));
    /**
     * Prefix joined to a tab key to get its panel key, e.g. "general" becomes "flex_general".
     */
    public static final String FLEX_PREFIX = "flex_";
    public static final String FLEX_GENERAL = FLEX_PREFIX + "general";
    public static final String FLEX_IDI = FLEX_PREFIX + "idi";
    public static final String FLEX_PREDICT = FLEX_PREFIX + "predict";
    public static final String FLEX_FILE = FLEX_PREFIX + "fileanalysis";

    private static final String KEY_RISK_ICON = "risk_icon";
    private static final String KEY_RISK_LABEL = "risk_label";
    private static final String KEY_PREDICT_TEXT = "predict_text";

    private static final String KEY_FACTOR_TEXT = "factor_text";
    /**
     * loadFactors appends a suffix to these keys to pick one of two factor lists, e.g.
     * "factoryentry" or "factoryentry1".
     */
    private static final String KEY_FACTOR_ENTRY = "factoryentry";
    private static final String KEY_FACTOR_ENTRY_ICON = "factorentryicon";
    private static final String KEY_FACTOR_ENTRY_ICON_GREEN = "/icons/pc/state/green_6_6.png";
    private static final String KEY_FACTOR_ENTRY_ICON_RED = "/icons/pc/state/red_6_6.png";
    private static final String KEY_FACTOR_ENTRY_TEXT = "factorentrytext";
    private static final String KEY_MORE = "more";

    // 相似任务面板
    private static final String KEY_SIMILAR_TASK = "smtaudit_title";
    private static final String FLEX_SIMILAR_TASK = "flexpanelap6";


    /**
     * CACHE_CHECKED holds the selected tab key so afterBindData can re-click it; refresh removes
     * CACHE_OPEN and CACHE_CHECKED.
     */
    private static final String CACHE_OPEN = "opened";
    public static final String CACHE_CHECKED = "checked";
    public static final String CACHE_LAST_CHECKED = "last_checked";

    /**
     * Similar-task labels are "similarbill_1" to "similarbill_3", and each stores its task id in
     * the model field "similarbill_N_taskid".
     */
    private static final String SB_PREFIX = "similarbill_";
    private static final String SB_SUFFIX = "_taskid";

    // 标题结果标签
    private static final String LABEL_SMTAUDIT_OK = "label_smtaudit_ok";
    private static final String LABEL_SMTAUDIT_NO = "label_smtaudit_no";
    private static final String LABEL_SMTAUDIT_NULL = "label_smtaudit_null";
    /**
     * Set from the "taskid" show parameter; sourceTaskId is read only for the completed pool and
     * otherwise stays 0.
     */
    private Long taskId = 0L;
    private Long sourceTaskId = 0L;
    private TaskPoolTypeEnum poolType;
    private long taskTypeId;
    private long billTypeId;
    /**
     * When false, the title, content and similar-task updates return early or hide their controls.
     */
    private boolean isEnableSmart = false;
    /**
     * Assigned only in queryPredictResultByDB while smart approval is on; a load error replaces it
     * with an empty result.
     */
    private SmartApprovalPredictedResult predictResult;
    private AIGeneralResult aiGeneralResult;
    /**
     * Maps a similar task id to its subject; setTaskSubject fills it and updateSimilarTask reads
     * it.
     */
    private final Map<Long, String> taskSubjectMap = new HashMap<>(5);

    /**
     * Refresh image; updateTitleFlex disables it for completed tasks, and click hides it on the
     * file analysis tab.
     */
    private static final String REFRESH_KEY = "image_smartaudit_f5";

    @Override
    public void initialize() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        this.taskId = (Long) showParam.getCustomParam("taskid");
        this.poolType = TaskPoolTypeEnum.getTaskPoolType((String) showParam.getCustomParam("pooltype"));
        // Concatenating with "" turns a missing value into "null", which NumberUtils.toLong turns
        // into 0.
        taskTypeId = NumberUtils.toLong(showParam.getCustomParam("tasktypeid") + "");
        billTypeId = NumberUtils.toLong(showParam.getCustomParam("billtypeid") + "");
        // Only completed tasks need the source id, because getTaskIdDB switches to it for them.
        if (this.isCompletedTask()) {
            this.sourceTaskId = (Long) showParam.getCustomParam("sourcetaskid");
        }
        // Only the exact string "true" turns the feature on; null or any other value leaves it
        // off.
        this.isEnableSmart = StringUtils.equals("true", SSCBosUtil.getCtrlParam("isEnableSmartApproval"));
    }

    @Override
    public void registerListener(EventObject e) {
        // The three similar-task labels are registered here so click can open the task behind each
        // one.
        this.addClickListeners(BTN_GENERAL, BTN_IDI, BTN_PREDICT, BTN_FILE_ANALYSIS, KEY_MORE, REFRESH_KEY,
                SB_PREFIX + 1, SB_PREFIX + 2, SB_PREFIX + 3);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        log.info(String.format("show smart approval predict result. taskId = %s, sourceTaskId = %s, poolType = %s, isEnableSmart = %s",
                this.taskId, this.sourceTaskId, this.poolType.getValue(), this.isEnableSmart));
        log.info(String.format("该任务%s已开启智能审核助手:%s。", this.taskId, this.isEnableSmart));
        // The result is combined before the switch is checked; with the feature off,
        // queryPredictResultByDB loads nothing and predictResult keeps its prior value.
        comeBineResult();

        // With the feature off, the whole big-data panel is hidden and "hide-bigdata" is recorded
        // in the page cache.
        if (!isEnableSmart) {
            log.info("没开启智能相关特性，关闭智能审批");
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_bigdata"});
            this.getPageCache().put("hide-bigdata", "true");
            return;
        }
        if (Objects.isNull(aiGeneralResult)) {
            comeBineResult();
        }
        // Order matters: all three read aiGeneralResult, and updateSimilarTask also reads the
        // model fields and subjects set by parsePredictResult.
        updateTitleFlex();
        updateContentFlex();
        updateSimilarTask();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Restores the last selected tab after binding. It adds a click listener for the cached
        // key on this plugin class, then fires the button's click so click() reruns checkControl.
        String checked = getPageCache().get(CACHE_CHECKED);
        if (checked != null) {
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
            final String key = checked;
            List<IFormPlugin> plugIns = pluginProxy.getPlugIns();
            List<Class<? extends AbstractFormPlugin>> list = Collections.singletonList(TaskSmartApprovalShowResultV2Plugin.class);
            plugIns.stream().filter(p -> list.contains(p.getClass())).forEach(p -> ((AbstractFormPlugin) p).addClickListeners(new String[]{key}));
            ((Button) this.getView().getControl(key)).click();
        }
    }

    /**
     * Loads the saved prediction for getTaskIdDB(). On any exception it shows a notification and
     * uses an empty result, so later steps still have an object to read.
     */
    private void queryPredictResultByDB() {
        if (isEnableSmart) {
            try {
                predictResult = PredictedDataHelper.getPredictedDataByTask(getTaskIdDB());
            } catch (Exception ex) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务审核预测结果解析报错：%s", "TaskSmartApprovalShowResultPlugin_1", "ssc-task-formplugin", new Object[0]), ex.getMessage()));
                log.error("任务审核预测结果解析报错 ", ex);
                predictResult = new SmartApprovalPredictedResult();
            }
        }
    }

    /**
     * Loads, wraps, then parses; parsePredictResult needs both predictResult and aiGeneralResult
     * already set.
     */
    private void comeBineResult() {
        queryPredictResultByDB();
        aiGeneralResult = new AIGeneralResult(getTaskIdDB(), null, predictResult);
        parsePredictResult();
    }

    // 保证刷新动画至少持续500毫秒
    private void waitAnimation(long start) {
        // Example: if the refresh took 180 ms, this sleeps 320 ms; after 600 ms it does not sleep.
        // An interrupt is rethrown wrapped in a RuntimeException.
        long wait = 500 - (System.currentTimeMillis() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * 设置标题内容
     */
    private void updateTitleFlex() {
        // Picks one of three title labels. A failed prediction chooses the null label, which
        // setResultLabelVisble uses to also hide the similar-task panel.
        String titleLabel = "";
        if (isEnableSmart) {
            if (!aiGeneralResult.predictSuccess()) {
                titleLabel = LABEL_SMTAUDIT_NULL;
            } else {
                titleLabel = aiGeneralResult.isPass() ? LABEL_SMTAUDIT_OK : LABEL_SMTAUDIT_NO;
            }
            this.setResultLabelVisble(titleLabel);
            // Refresh is enabled only for open tasks, matching predictTask, which skips completed
            // ones.
            this.getView().setEnable(!isCompletedTask(), REFRESH_KEY);
        }

        // Short-circuit: with the feature off no employee query runs. The avatar is shown only
        // when updateEmployeeInfo finds a usable record for skill "znshzs".
        if (!isEnableSmart || !updateEmployeeInfo("znshzs")) {
            log.info("没有配置数字员工，隐藏数字员工头像设置。");
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_EMPLOYEE, KEY_EMPLOYEE_NAME});
        } else {
            log.info("数字员工头像设置成功。");
        }
    }

    private void updateContentFlex() {
        if (!isEnableSmart) {
            return;
        }

        // 预测失败时不展示内容面板
        if (aiGeneralResult.predictSuccess()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_smartaudit_content"});
            this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_GENERAL});

            // 设置风险图标、文字及颜色
            AIRiskLevel aiRiskLevel = aiGeneralResult.getAiRiskLevel();
            // A null risk level leaves the risk icon and label as they were.
            if (aiRiskLevel != null) {
                Image riskIcon = (Image) this.getControl(KEY_RISK_ICON);
                riskIcon.setUrl(aiRiskLevel.getBackgroundImgKey());

                Label riskLabel = (Label) this.getControl(KEY_RISK_LABEL);
                riskLabel.setText(aiRiskLevel.getText());
                Map<String, Object> properties = new HashMap<>();
                // The label's colour is pushed as control metadata under "fc" with the risk
                // level's colour value.
                properties.put("fc", aiRiskLevel.getColor());
                this.getView().updateControlMetadata(KEY_RISK_LABEL, properties);
            }

            String predictText = AIGeneralResultParser.createPredictText(aiGeneralResult);
            Label factorText = (Label) this.getControl(KEY_FACTOR_TEXT);
            // The factor icon colour follows predictResult.isPass(), while the title follows
            // aiGeneralResult.isPass(). If 3 factors load, the heading reads "Top3"; with 0 the
            // heading text is not changed.
            int factorSize = this.loadFactors(predictResult.isPass(), true);
            if (factorSize != 0) {
                String showText = String.format(ResManager.loadKDString("影响本次预审结果的%s因素为：", "TaskSmartApprovalShowResultPlugin_4", "ssc-task-formplugin", new Object[0]), "Top" + factorSize) + "\n\n";
                factorText.setText(showText);
            }

            Label predictTextLabel = (Label) this.getControl(KEY_PREDICT_TEXT);
            predictTextLabel.setText(predictText);

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_smartaudit_content"});
        }

    }


    /**
     * 加载结论解析信息
     *
     * @param predictPass 预测结果，通过？驳回？
     * @param isGeneralFlex 是否全局分析
     * @return 返回展示的主要因素数量
     */
    private int loadFactors(boolean predictPass, boolean isGeneralFlex) {
        // Factors are looked up by the wrapped task id, and the "text" list becomes one entry row
        // per factor.
        Map<String, Object> top5AffectFactors = AIGeneralResultParser.getTop5AffectFactors(aiGeneralResult.getTaskId());
        List<String> textList = (List) top5AffectFactors.get("text");
        if (textList.isEmpty()) {
            log.info("无预测因素可加载。");
            return 0;
        }
        // The general panel uses keys without a suffix; any other panel uses suffix "1", e.g.
        // "factorentrytext1".
        String suffix = isGeneralFlex ? "" : "1";
        String keyEntry = KEY_FACTOR_ENTRY + suffix;
        String keyIcon = KEY_FACTOR_ENTRY_ICON + suffix;
        String keyText = KEY_FACTOR_ENTRY_TEXT + suffix;
        Image icon = (Image) this.getControl(keyIcon);
        icon.setUrl(predictPass ? KEY_FACTOR_ENTRY_ICON_GREEN : KEY_FACTOR_ENTRY_ICON_RED);

        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(keyText, textList.toArray());

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are deleted before the batch insert, so a refresh replaces the list
        // instead of appending. updateView then pushes the entry to the client.
        model.beginInit();
        // 清理
        model.deleteEntryData(keyEntry);
        // 设值
        model.batchCreateNewEntryRow(keyEntry, tvs);
        model.endInit();
        this.getView().updateView(keyEntry);

        // The count drives the "TopN" heading in updateContentFlex.
        return textList.size();
    }

    /**
     * 展示相似任务的主题
     */
    private void updateSimilarTask() {
        // With the feature off, both the similar-task title and panel are hidden.
        if (!isEnableSmart) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
            return;
        }

        // An empty subject map hides the panel, but the loop below still sets or clears all three
        // labels.
        if (CollectionUtils.isEmpty(taskSubjectMap)) {
            log.info(String.format("taskSubjectMap is empty. taskId = %s, poolType = %s", this.taskId, this.poolType));
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
        }

        for (int i = 1; i <= 3; i++) {
            // Reads the id stored by setSimilarBillId. A nonzero id shows its subject from
            // taskSubjectMap; 0 clears the label.
            Long similarBillId = Long.parseLong(getModel().getValue(SB_PREFIX + i + SB_SUFFIX) + "");
            if (!Objects.equals(similarBillId, 0L)) {
                ((Label) this.getControl(SB_PREFIX + i)).setText(this.taskSubjectMap.get(similarBillId));
            } else {
                ((Label) this.getControl(SB_PREFIX + i)).setText("");
            }
        }
    }

    /**
     * Returns true only when an unlocked skill with this number points to an employee with both a
     * name and an image. Any miss returns false, and updateTitleFlex then hides the avatar
     * controls.
     */
    private boolean updateEmployeeInfo(String number) {
        // 配置数字员工编码的值
        QFilter numFilter = new QFilter("number", "=", number);

        DynamicObject fatvsSkill = QueryServiceHelper.queryOne("fatvs_skill", "employee,unlockstatus", numFilter.toArray());
        if (fatvsSkill == null || !fatvsSkill.getBoolean("unlockstatus")) {
            return false;
        }
        // 传递过来的是eid,要用eid去employee查询头像和名字
        long employee = fatvsSkill.getLong("employee");
        QFilter eidFilter = new QFilter("id", "=", employee);

        DynamicObject fatvsEmployee = QueryServiceHelper
                .queryOne("fatvs_employee", "image,name,usertype", eidFilter.toArray());
        if (fatvsEmployee == null) {
            return false;
        }

        Map<String, String> result = new HashMap<>();
        String name = fatvsEmployee.getString("name");
        String image = fatvsEmployee.getString("image");
        String usertype = fatvsEmployee.getString("usertype");
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(name, image)) {
            return false;
        }
        result.put("name", name);
        String webUrl = UrlService
                .getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        // For usertype "0", the path from "/images" on is appended to the tenant domain URL, e.g.
        // "a/images/p.png" gives webUrl + "/images/p.png". Without "/images", indexOf gives -1 and
        // max keeps the whole path. Other types expand relative paths and keep ones starting with
        // "http".
        if ("0".equals(usertype)) {
            image = webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
        } else if (!image.startsWith("http")) {
            image = UrlService.getImageFullUrl(image);
        }
        result.put("image", image);
        log.info("智能审核助手数字员工个人信息:" + result);
        // 隐藏原头像和标签，展示数字员工头像及名称
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_XIAOK, KEY_LABEL});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_EMPLOYEE, KEY_EMPLOYEE_NAME});
        Image imageCtrl = ((Image) this.getControl(KEY_EMPLOYEE));
        Label nameCtrl = ((Label) this.getControl(KEY_EMPLOYEE_NAME));
        imageCtrl.setUrl(image);
        nameCtrl.setText(String.format(ResManager.loadKDString("%s审批建议：", "TaskSmartApprovalShowResultPlugin_3", "ssc-task-formplugin", new Object[0]), name));
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // Dispatch order: similar-task labels, then tab buttons, then refresh, then "more"; each
        // earlier branch returns.
        List<String> labels = Arrays.asList(SB_PREFIX + 1, SB_PREFIX + 2, SB_PREFIX + 3);
        if (labels.contains(key)) {
            this.showSimilarBill(key);
            return;
        }

        if (BTN_GROUP.contains(key)) {
            checkControl(key);
            // The similar-task panel shows only on the general tab and only when the first slot
            // holds a nonzero id. Refresh is hidden on the file analysis tab.
            long similarTaskId = NumberUtils.toLong(getModel().getValue(SB_PREFIX + 1 + SB_SUFFIX) + "", 0);
            this.getView().setVisible(!Objects.equals(similarTaskId, 0L) && BTN_GENERAL.equals(key), new String[]{KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
            this.getView().setVisible(!BTN_FILE_ANALYSIS.equals(key), REFRESH_KEY);
            return;
        }

        if (REFRESH_KEY.equals(key)) {
            try {
                // The tab group is disabled during refresh, and finally re-enables it even when an
                // exception propagates.
                getView().setEnable(Boolean.FALSE, FLEX_BUTTON_GROUP);
                long start = System.currentTimeMillis();
                TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);

                // 重新预测并分析
                predictTask();
                // After predicting, the stored result is reloaded and parsed again before the view
                // is redrawn.
                comeBineResult();

                waitAnimation(start);
                // The selected tab is dropped from the cache so afterBindData does not re-click
                // it. afterCreateNewData then redraws every panel from the new result.
                getPageCache().batchRemove(Arrays.asList(CACHE_OPEN, CACHE_CHECKED));
                afterCreateNewData(new EventObject(getModel()));
                getView().updateView();
            } catch (Exception e) {
                log.error("智能审核刷新异常。");
                // Logged and rethrown, so the caller still sees the failure after finally runs.
                throw e;
            } finally {
                getView().setEnable(true, FLEX_BUTTON_GROUP);
            }
        } else if (KEY_MORE.equals(key)) {
            // Opens the detail page in a new main tab, passing the database task id, which is the
            // source task for completed tasks.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_predict_parse");
            showParameter.getOpenStyle().setTargetKey("tabap");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("taskId", this.getTaskIdDB());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Reruns prediction for open tasks only. It turns the task id into its bill id and passes ""
     * if the task row is missing. Errors are shown and logged but not rethrown, so refresh still
     * reloads whatever is stored.
     */
    private void predictTask() {
        if (this.isCompletedTask() || !this.isEnableSmart) {
            log.warn("已完成的任务无须预测。");
            return;
        }
        // 任务ID转单据ID
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "billid", new QFilter("id", "=", taskId).toArray());
        String billId = "";
        if (task != null) {
            billId = task.getString("billid");
        }
        try {
            log.info("任务审核预测刷新：" + this.taskId);
            TaskApprovalForecast.predict(this.taskId, billId);
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getErrorCode().getMessage());
            log.error("任务审核预测刷新报错 ", e);
        } catch (Throwable e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“任务审核”预测失败，失败原因：%s。", "TaskSmartApprovalShowResultPlugin_0", "ssc-task-formplugin", new Object[0]), e.getMessage()));
            log.error("任务审核预测刷新报错 ", e);
        }
    }

    /**
     * 解析预测结果
     */
    private void parsePredictResult() {
        // On a failed prediction the model fields and parent form are left untouched.
        if (!aiGeneralResult.predictSuccess()) {
            return;
        }
        // 相似任务
        IDataModel model = getModel();
        // Similar task ids arrive as strings; unparsable ones become 0 and so leave their label
        // blank.
        List<Long> taskIds = convertToLong(predictResult.getSimilartask());
        setSimilarBillId(taskIds);
        // 相似任务的主题
        setTaskSubject(taskIds);

        // 智能审核建议展示
        model.setValue("smartaudit_text", predictResult.getSuggestDetail());

        // isSaved queries the database. The parent form is pre-filled only for tasks that are not
        // completed and have no saved approve operation.
        if (isCompletedTask() || this.isSaved()) {
            log.info(String.format("已完成或已保存的任务不再更改页面： taskId = %s, poolType = %s", this.taskId, this.poolType));
        } else {
            this.initParentViewOperation();
        }
    }

    /**
     * 对parent form中的审核控件进行设值
     */
    private void initParentViewOperation() {
        // The pass/reject choice follows aiGeneralResult, but the detail fields are filled only
        // when predictResult's own IsPassEnum agrees. Pass also sets the broken rule ids; reject
        // sets the first operation and the withdrawal targets. The raw withdrawal ids are cached
        // in the parent page cache as JSON.
        try {
            IFormView parentView = getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            IsPassEnum isPass = predictResult.getIsPass();
            if (aiGeneralResult.isPass()) {
                // 通过
                parentModel.setValue("operationgroupfield", "1");
                if (IsPassEnum.pass == isPass) {
                    List<Long> breakRules = convertToLong(predictResult.getBreakrule());
                    parentModel.setValue("selectsubscorerule", breakRules.toArray());
                }
            } else {
                // 驳回
                parentModel.setValue("operationgroupfield", "2");
                if (IsPassEnum.unPass == isPass) {
                    //返回操作项
                    List<String> opList = predictResult.getOperation();
                    if(!CollectionUtils.isEmpty(opList)){
                        parentModel.setValue("decisionitem", opList.get(0));
                    }
                    //驳回退回人
                    List<Long> withdrawals = convertToLong(predictResult.getWithdrawal());
                    if(!CollectionUtils.isEmpty(withdrawals)){
                        WithdrawalSelectorUtil wdSelectorUtil = new WithdrawalSelectorUtil();
                        parentModel.setValue("withdrawal", wdSelectorUtil.transformWithdrawal(withdrawals));
                        parentView.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawals));
                    }
                }
            }

            // Pushes the parent model changes to the client. Any exception in this method is only
            // logged, so the result panel still renders.
            this.getView().sendFormAction(parentView);
        } catch (Exception e) {
            log.error(String.format("initParentViewOperation error：" + " taskId = %s", this.taskId), e);
        }
    }

    /**
     * Example: ["12", "x"] becomes [12, 0].
     */
    private List<Long> convertToLong(List<String> sourceList) {
        return sourceList.stream().map(p -> NumberUtils.toLong(p, 0L)).collect(Collectors.toList());
    }

    /**
     * 回填相似任务ID
     */
    private void setSimilarBillId(List<Long> taskIds) {
        // Fills the three slots in order. Two ids set slots 1 and 2 and null slot 3; ids beyond
        // the third are dropped.
        IDataModel model = getModel();
        int index = 0;
        for (int i = 1; i <= 3; i++) {
            if (index < taskIds.size()) {
                model.setValue(SB_PREFIX + i + SB_SUFFIX, taskIds.get(index));
                index++;
            } else {
                model.setValue(SB_PREFIX + i + SB_SUFFIX, null);
            }
        }
    }

    /**
     * 获取任务主题
     */
    private void setTaskSubject(List<Long> taskIds) {
        // Reads subjects from task history. try-with-resources closes the DataSet even if a row
        // read fails.
        String algoKey = this.getClass().getSimpleName() + ".setTaskSubject()";
        QFilter idFilter = new QFilter("id", "in", taskIds);
        try (DataSet taskDS = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory", "id, subject",
                new QFilter[]{idFilter}, null)) {
            for (Row row : taskDS) {
                this.taskSubjectMap.put(row.getLong("id"), row.getString("subject"));
            }
        }
    }

    /**
     * Exactly one result label is shown. The similar-task title and panel show for the OK and NO
     * labels only; the null label and any unknown key hide them.
     */
    private void setResultLabelVisble(String laelKey) {
        Boolean isShowOk = Boolean.FALSE;
        Boolean isShowNo = Boolean.FALSE;
        Boolean isShowNull = Boolean.FALSE;
        Boolean isShowTitle = Boolean.TRUE;

        switch (laelKey) {
            case LABEL_SMTAUDIT_OK:
                isShowOk = Boolean.TRUE;
                break;
            case LABEL_SMTAUDIT_NO:
                isShowNo = Boolean.TRUE;
                break;
            case LABEL_SMTAUDIT_NULL:
                isShowNull = Boolean.TRUE;
                isShowTitle = Boolean.FALSE;
                break;
            default:
                isShowTitle = Boolean.FALSE;
                break;
        }
        IFormView view = this.getView();
        view.setVisible(isShowOk, new String[]{LABEL_SMTAUDIT_OK});
        view.setVisible(isShowNo, new String[]{LABEL_SMTAUDIT_NO});
        view.setVisible(isShowNull, new String[]{LABEL_SMTAUDIT_NULL});
        view.setVisible(isShowTitle, new String[]{KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
    }

    /**
     * 查看相似工单
     */
    private void showSimilarBill(String clickKey) {
        // Opens the approval page for the task id stored under the clicked label's model field.
        // The local taskId shadows the field.
        Long taskId = (Long) getModel().getValue(clickKey + SB_SUFFIX);
        TaskApprevalHelper.showFormToApprove(this.getView(), taskId, true, null,
                TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue());
    }


    /**
     * 设置被选中的控件
     *
     * @param key 按钮key
     */
    private void checkControl(String key) {
        // Stores the key for afterBindData, and the chosen button gets a blue border and light
        // blue fill. Its panel FLEX_PREFIX + key is shown, while the other three buttons turn
        // white and their panels are hidden.
        getPageCache().put(CACHE_CHECKED, key);
        Map<String, Object> checkProperties = this.changeBorder("#2A71F5", "#E0EFFF");
        Map<String, Object> unCheckProperties = this.changeBorder("#FFFFFF", "#FFFFFF");
        this.getView().updateControlMetadata(key, checkProperties);
        this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_PREFIX + key});

        Set<String> unChecks = new HashSet<>(BTN_GROUP);
        unChecks.remove(key);

        for (String unCheck : unChecks) {
            this.getView().updateControlMetadata(unCheck, unCheckProperties);
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_PREFIX + unCheck});
        }
    }

    /**
     * Builds control metadata: "s" holds a style whose "b" map sets all four sides, e.g.
     * "1px_solid_#2A71F5", and "bc" holds the background. An empty border colour leaves the style
     * without a border.
     */
    private Map<String, Object> changeBorder(String borderColor, String backColor) {
        Map<String, Object> propertiesMap = new HashMap<>();
        Map<String, Object> style = new HashMap<>();
        if (!kd.bos.util.StringUtils.isEmpty(borderColor)) {
            Map<String, Object> border = new HashMap<>();
            border.put("b", "1px_solid_" + borderColor);
            border.put("l", "1px_solid_" + borderColor);
            border.put("r", "1px_solid_" + borderColor);
            border.put("t", "1px_solid_" + borderColor);
            style.put("b", border);
        }
        propertiesMap.put("s", style);
        propertiesMap.put("bc", backColor);
        return propertiesMap;
    }


    private boolean isCompletedTask() {
        return this.poolType == TaskPoolTypeEnum.COMPLETE;
    }

    /**
     * True only when the task row exists and its approveop is non-empty; a missing row gives
     * false.
     */
    private boolean isSaved() {
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "approveop", new QFilter("id", "=", taskId).toArray());
        return task != null && StringUtils.isNotEmpty(task.getString("approveop"));
    }

    /**
     * Completed tasks are looked up by their source task id, all others by taskId.
     */
    private Long getTaskIdDB() {
        return this.isCompletedTask() ? this.sourceTaskId : this.taskId;
    }

}
