/*
 * Builds and drives the AI approval-assistant panel shown beside a task, combining a stored
 * prediction result, a data-insight (schema) result and an attachment-preprocessing switch.
 * initialize reads the custom show parameters and feature switches and loads the stored insight
 * result. afterCreateNewData may rerun the decision analysis and prediction, then calls
 * comeBineResult to build aiGeneralResult before filling the title, button group, content and
 * similar-task areas, since all of those read it. afterBindData replays a click on the preselected
 * button. click then handles tab switching, refresh, drill-down into similar tasks and the "more"
 * link. The tab state lives in the page cache under CACHE_CHECKED and CACHE_OPEN; everything else
 * is held in instance fields set during initialize.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.ArrayList;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.smartApproval.enums.AIRiskLevel;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.pojo.AIGeneralResult;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;
import kd.ssc.smartApproval.predict.TaskApprovalForecast;
import kd.ssc.smartApproval.util.TaskDataUploadHelper;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.service.approve.impl.IntelligentDecisionServiceImpl;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Form plugin; results are read by task id, which getTaskIdDB resolves to the source task id for
 * completed tasks.
 */
public class TaskSmartApprovalShowResultPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(TaskSmartApprovalShowResultPlugin.class);

    // 多语言资源所属项目
    private static final String TASK_FORM_PLUGIN = "ssc-task-formplugin";

    /** 标题布局ID */
    private static final String FLEX_TITLE = "flex_smartaudit_1";
    /** 标题区域控件 **/
    private static final String KEY_XIAOK = "littlekap";
    private static final String KEY_LABEL = "labelap";
    private static final String KEY_EMPLOYEE = "employeeimage";
    private static final String KEY_EMPLOYEE_NAME = "employeename";
    /**
     * Icon put on the insight or prediction button when there is no usable result to show.
     */
    private static final String BTN_NODATA = "/icons/pc/state/notdelay_notstart.png";

    /** 按钮组及其子控件 **/
    private static final String FLEX_BUTTON_GROUP = "ai_buttongroup";
    // 按钮之间的等号标签
    private static final String LABEL_EQU = "labelequal";
    // 按钮之间的加号标签
    private static final String LABEL_ADD = "labeladd";
    // 金盘预测按钮
    private static final String BTN_GENERAL = "general";
    // 数据钻察按钮
    public static final String BTN_IDI = "idi";
    // 深度解构按钮
    private static final String BTN_PREDICT = "predict";
    // 预处理按钮
    private static final String BTN_FILE_ANALYSIS = "fileanalysis";
    /**
     * Keys that click treats as tabs; checkControl styles one as selected and every other member
     * as unselected, and shows the panel named FLEX_PREFIX plus the key, e.g. "flex_idi".
     */
    private static final Set<String> BTN_GROUP =
        new HashSet<>(Arrays.asList(BTN_GENERAL, BTN_IDI, BTN_PREDICT,
            BTN_FILE_ANALYSIS));

    /** 预测结果表现区域 **/
    // 统一前缀标签，后缀为按钮ID
    public static final String FLEX_PREFIX = "flex_";
    // 金盘预测左侧区域
    public static final String FLEX_GENERAL = FLEX_PREFIX + BTN_GENERAL;
    // 数据钻察左侧区域
    public static final String FLEX_IDI = FLEX_PREFIX + BTN_IDI;
    // 深度解构左侧区域
    public static final String FLEX_PREDICT = FLEX_PREFIX + BTN_PREDICT;
    // 预处理左侧区域
    public static final String FLEX_FILE = FLEX_PREFIX + BTN_FILE_ANALYSIS;
    // 风险标签
    private static final String KEY_RISK_ICON = "risk_icon";
    /**
     * Label whose text and font colour come from the AIRiskLevel in updateContentFlex.
     */
    private static final String KEY_RISK_LABEL = "risk_label";
    // 预测文本区域
    private static final String KEY_PREDICT_TEXT = "predict_text";
    // 高影响因素标签
    private static final String KEY_FACTOR_TEXT = "factor_text";
    // 高影响因素实体
    private static final String KEY_FACTOR_ENTRY = "factoryentry";
    // 高影响因素实体前景图标
    private static final String KEY_FACTOR_ENTRY_ICON = "factorentryicon";
    /**
     * Factor icon used by loadFactors when the prediction passes; the red one is used otherwise.
     */
    private static final String KEY_FACTOR_ENTRY_ICON_GREEN = "/icons/pc/state/green_6_6.png";
    private static final String KEY_FACTOR_ENTRY_ICON_RED = "/icons/pc/state/red_6_6.png";
    // 高影响因素实体项标签
    private static final String KEY_FACTOR_ENTRY_TEXT = "factorentrytext";
    // 查看更多因素链接
    private static final String KEY_MORE = "more";
    /** 相似任务区域 **/
    private static final String KEY_SIMILAR_TASK = "smtaudit_title";
    /**
     * Similar-task panel; its visibility is always set together with the KEY_SIMILAR_TASK title.
     */
    private static final String FLEX_SIMILAR_TASK = "flexpanelap6";
    // 缓存已展开的标签
    private static final String CACHE_OPEN = "opened";
    // 记录已勾选的标签
    public static final String CACHE_CHECKED = "checked";
    public static final String CACHE_LAST_CHECKED = "last_checked";
    // 相似任务标签规则
    private static final String SB_PREFIX = "similarbill_";
    /**
     * SB_PREFIX + i + SB_SUFFIX names the model field holding the similar task id, e.g.
     * "similarbill_2_taskid", while SB_PREFIX + i alone is the label control that shows its
     * subject.
     */
    private static final String SB_SUFFIX = "_taskid";
    /**
     * The three title result labels; setResultLabelVisble shows at most one of them.
     */
    private static final String LABEL_SMTAUDIT_OK = "label_smtaudit_ok";
    private static final String LABEL_SMTAUDIT_NO = "label_smtaudit_no";
    private static final String LABEL_SMTAUDIT_NULL = "label_smtaudit_null";
    /**
     * Task id passed by the opening page as the "taskid" custom parameter.
     */
    private Long taskId = 0L;
    /**
     * Only assigned for completed tasks, where stored results are keyed by the source task instead
     * of taskId.
     */
    private Long sourceTaskId = 0L;
    /**
     * Pool type; COMPLETE marks a finished task, which disables refresh, prediction and
     * parent-page updates.
     */
    private TaskPoolTypeEnum poolType;
    private long taskTypeId;
    private long billTypeId;
    /** 是否开启智能审批 */
    private boolean isEnableSmart = false;
    /** 是否开启智能洞察 */
    private boolean isEnableSchema = false;
    /** 开启附件预处理 **/
    private boolean isAttachmentReview = false;
    /** 金盘预测结果 */
    private SmartApprovalPredictedResult predictResult;
    /** 智能洞察-审批建议 */
    private IDISchemaResult schemaResult;
    /** 智能审批助手-组合结果 **/
    private AIGeneralResult aiGeneralResult;
    // 相似任务的主题名称【缓存】
    private final Map<Long, String> taskSubjectMap = new HashMap<>(5);
    // 刷新按钮
    private static final String REFRESH_KEY = "image_smartaudit_f5";

    /** 表单初始化，先初始化相关属性，再注册监听器事件 **/
    @Override
    public void initialize() {
        // 获取自定义参数
        FormShowParameter showParam = getView().getFormShowParameter();
        // The "taskid" custom parameter must hold a Long or this cast fails.
        taskId = (Long)showParam.getCustomParam("taskid");
        poolType = TaskPoolTypeEnum.getTaskPoolType((String)showParam.getCustomParam("pooltype"));
        // Appending "" turns a missing parameter into "null", which NumberUtils.toLong maps to 0
        // instead of throwing.
        taskTypeId = NumberUtils.toLong(showParam.getCustomParam("tasktypeid") + "");
        billTypeId = NumberUtils.toLong(showParam.getCustomParam("billtypeid") + "");
        // 已完成的任务，获取源任务ID
        if (isCompletedTask()) {
            // sourceTaskId is only read when the task is completed, so it stays 0 for other pools.
            sourceTaskId = (Long)showParam.getCustomParam("sourcetaskid");
        }
        // Only the exact string "true" turns smart approval on; anything else, including null,
        // leaves it off.
        isEnableSmart = StringUtils.equals("true", SSCBosUtil.getCtrlParam("isEnableSmartApproval"));
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);
        // Insight counts as enabled when at least one insight schema is configured for this bill
        // type and task type pair.
        isEnableSchema = null != idiSchemaList && !idiSchemaList.isEmpty();

        isAttachmentReview = TaskApprevalHelper.queryPreProcess(billTypeId);
        // 日志
        log.info(String.format("该任务%s已配置了数据洞察:%s，已开启智能审核助手:%s，开启预处理:%s", taskId, isEnableSchema, isEnableSmart,
            isAttachmentReview));
        // 初始化洞察结果
        if (isEnableSchema) {
            // Loads the last saved insight result so callDecision can compare a fresh analysis
            // against it.
            schemaResult = IDISchemaResult.getSchemaResult(getTaskIdDB());
        }
        if (schemaResult == null) {
            // Falls back to an empty result so later equals and isPass calls never run on null.
            schemaResult = new IDISchemaResult(getTaskIdDB());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only three similar-task labels are registered, matching the three slots filled by
        // setSimilarBillId.
        addClickListeners(BTN_GENERAL, BTN_IDI, BTN_PREDICT, BTN_FILE_ANALYSIS, KEY_MORE, REFRESH_KEY, SB_PREFIX + "1",
            SB_PREFIX + "2", SB_PREFIX + "3");
    }

    /**
     * @description 初始化界面展示预测结果
     * @param evt 事件
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // 初始化界面展示预测结果
        log.info(String.format("show smart approval predict result. taskId = %s, sourceTaskId = %s, poolType = %s, isEnableSmart = %s",
            taskId, sourceTaskId, poolType.getValue(), isEnableSmart));
        // 重新获取洞察方案，更新isEnableSchema
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);
        // Recomputes the insight switch from a fresh schema query instead of trusting the value
        // set in initialize.
        changeIsEnableSchema(idiSchemaList);
        log.info(String.format("该任务%s已配置了数据洞察:%s，已开启智能审核助手:%s。", taskId, isEnableSchema, isEnableSmart));
        // 未禁用打开时刷新且任务未完成时，刷新洞察结果
        boolean enableRefresh = !"true".equals(TaskDataUploadHelper.getSettingInfo("disableOpenRefresh")) && !isCompletedTask();
        // 洞察结果发生变化时重新预测
        if (callDecision(idiSchemaList, enableRefresh)) {
            // Runs only when callDecision saved a changed insight result; the new forecast is then
            // read back by comeBineResult.
            predictTask();
        }
        // 合并结果
        comeBineResult();
        // 检查控制组件
        if (!isEnableSmart && !isEnableSchema && !isAttachmentReview) {
            log.info("没开启智能相关特性，关闭智能审批");
            // With no assistant feature enabled the whole panel is hidden and the hidden state is
            // recorded in the page cache.
            getView().setVisible(false, new String[] {"flex_smartaudit"});
            getPageCache().put("hide-smartaudit", "true");
            return;
        }
        if (Objects.isNull(aiGeneralResult)) {
            comeBineResult();
        }
        // 标题区域
        updateTitleFlex();
        // 处理按钮区域
        String checked = updateButtonFlex();
        // Stores the preselected tab so afterBindData can click it once the data is bound.
        if (StringUtils.isNotBlank(checked)) {
            getPageCache().put(CACHE_CHECKED, checked);
        }
        // 选中加载内容
        updateContentFlex();
        // 相似任务
        updateSimilarTask();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        String checked = getPageCache().get(CACHE_CHECKED);
        if (checked != null) {
            // 为本类插件注册选中按钮的点击监听，并触发点击
            FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
            String key = checked;
            List<IFormPlugin> plugIns = pluginProxy.getPlugIns();
            List<Class<? extends AbstractFormPlugin>> list =
                Collections.singletonList(TaskSmartApprovalShowResultPlugin.class);
            plugIns.stream().filter(p -> list.contains(p.getClass()))
                .forEach(p -> ((AbstractFormPlugin)p).addClickListeners(new String[] {key}));
            ((Button)getView().getControl(key)).click();
        }
    }

    /**
     * @description 触发洞察调用
     * @return 如果洞察结果发生变化，需要重新预测返回true
     */
    private boolean callDecision(List<String> idiSchemaList, boolean enableRefresh) {
        // 更新是否启用洞察
        changeIsEnableSchema(idiSchemaList);
        // Without a configured schema, no analysis is run and no re-prediction is requested.
        if (!isEnableSchema) {
            return false;
        }
        boolean isDiff = false;
        // 刷新调数据洞察
        if (enableRefresh) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // The bill is loaded by the "billid" and "billnumber" custom parameters, which the
            // opening page must supply.
            String billId = formShowParameter.getCustomParam("billid") + "";
            String billNumber = (String)formShowParameter.getCustomParam("billnumber");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billNumber);
            IntelligentDecisionServiceImpl decisionService = new IntelligentDecisionServiceImpl();
            DecisionResult result = decisionService.decisionAnalysis(taskId, "", bill, idiSchemaList);
            // 保存最新洞察结果
            IDISchemaResult newSchemaResult = new IDISchemaResult(getTaskIdDB());
            newSchemaResult.setBy(result);
            // 洞察结果发生变化需要重新预测
            if (!schemaResult.equals(newSchemaResult)) {
                log.info(String.format("洞察结果发生了变化[ %s ]->[ %s ]，需要重新保存洞察结果、预测。", schemaResult, newSchemaResult));
                schemaResult = newSchemaResult;
                // 保存洞察结果
                schemaResult.save();
                isDiff = true;
            }
        }
        return isDiff;
    }

    /**
     * 查询预测结果
     */
    private void queryPredictResultByDB() {
        // 调用金盘查询预测结果
        if (isEnableSmart) {
            // A parse failure shows a notification and leaves an empty prediction, so
            // aiGeneralResult can still be built and reports no prediction.
            try {
                // 获取数据
                predictResult = PredictedDataHelper.getPredictedDataByTask(getTaskIdDB());
            } catch (Exception ex) {
                getView().showErrorNotification(String.format(
                    ResManager.loadKDString("任务审核预测结果解析报错：%s", "TaskSmartApprovalShowResultPlugin_1", TASK_FORM_PLUGIN),
                    ex.getMessage()));
                log.error("任务审核预测结果解析报错 ", ex);
                predictResult = new SmartApprovalPredictedResult();
            }
        }
    }

    /**
     * Must run before any update* method: it reloads the prediction, rebuilds aiGeneralResult and
     * writes similar tasks and suggestion text into the model.
     */
    private void comeBineResult() {
        // 查询金盘预测结果
        queryPredictResultByDB();
        // 合并结果
        aiGeneralResult = new AIGeneralResult(getTaskIdDB(), schemaResult, predictResult);
        // 更新表单上数据
        parsePredictResult();
    }

    /** 动画等待，不然看不到加载效果 */
    private void waitAnimation(long start) {
        // Pads the refresh to at least 500 ms so the loading effect is visible, e.g. work taking
        // 180 ms sleeps 320 ms and work taking 700 ms does not sleep.
        long wait = 500 - (System.currentTimeMillis() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupted sleep is rethrown unchecked, which aborts the refresh.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 更新标题区域
     */
    private void updateTitleFlex() {
        // An empty key falls into the default branch of setResultLabelVisble, hiding every result
        // label and the similar-task area.
        String titleLabel = "";
        // 开启了智能审批
        if (isEnableSmart) {
            // A failed prediction shows the "no result" label instead of pass or fail.
            if (!aiGeneralResult.predictSuccess()) {
                titleLabel = LABEL_SMTAUDIT_NULL;
            } else {
                titleLabel = aiGeneralResult.isPass() ? LABEL_SMTAUDIT_OK : LABEL_SMTAUDIT_NO;
            }
            setResultLabelVisble(titleLabel);
            // Refresh is only allowed on tasks that are not completed.
            getView().setEnable(!isCompletedTask(), REFRESH_KEY);
        } else if (isEnableSchema) {
            // 必须先隐藏标签
            getView().setVisible(false, new String[] {KEY_XIAOK, KEY_EMPLOYEE, KEY_EMPLOYEE_NAME});
            getView().setVisible(true, new String[] {KEY_LABEL});
            Label label = (Label)getControl(KEY_LABEL);
            label.setText(ResManager.loadKDString("智能洞察：", "TaskSmartApprovalShowResultPlugin_2", TASK_FORM_PLUGIN));
            // isPass returns a Boolean; null means the insight reached no clear verdict, so the
            // title stays empty.
            if (null != schemaResult.isPass()) { // 只有当判断出明确结果才展示，否则不展示
                titleLabel = schemaResult.isPass() ? LABEL_SMTAUDIT_OK : LABEL_SMTAUDIT_NO;
            }
            setResultLabelVisble(titleLabel);
            getView().setEnable(!isCompletedTask(), REFRESH_KEY);
        } else if (isAttachmentReview) {
            // Attachment-only mode also hides the refresh image, since there is nothing to
            // recompute.
            getView().setVisible(false, new String[] {KEY_XIAOK, KEY_EMPLOYEE, KEY_EMPLOYEE_NAME, REFRESH_KEY});
            getView().setVisible(true, new String[] {KEY_LABEL});
            Label label = (Label)getControl(KEY_LABEL);
            label.setText(ResManager.loadKDString("附件审核：", "TaskSmartApprovalShowResultPlugin_6", TASK_FORM_PLUGIN));
            // 标题布局控制
            setResultLabelVisble("");
        }
        // 更新图标和人名
        if ((isEnableSchema && updateEmployeeInfo("znsjdc")) || (isEnableSmart && updateEmployeeInfo("znshzs"))) {
            // The || short-circuits, so the insight employee ("znsjdc") is tried first and the
            // smart-approval employee ("znshzs") is only looked up when that fails or insight is
            // off.
            log.info("数字员工头像设置成功。");
        } else {
            log.info("没有配置数字员工，隐藏数字员工头像设置。");
            getView().setVisible(false, new String[] {KEY_EMPLOYEE, KEY_EMPLOYEE_NAME});
        }
    }

    /**
     * 更新按钮区域
     */
    private String updateButtonFlex() {
        // 按钮显示后，默认选中一个按钮
        String checked = null;
        // 开启预处理时默认选中预处理按钮
        if (isAttachmentReview) {
            // Attachment review gives the first default tab; insight and then a successful
            // prediction override it further down.
            checked = BTN_FILE_ANALYSIS;
        }
        // When insight and smart flags are equal the group shows only if both are on; when exactly
        // one is on it follows isAttachmentReview. Example: smart on, insight off, attachment off
        // gives false and hides the group.
        final boolean showButtonGroup = isEnableSchema == isEnableSmart ? isEnableSmart : isAttachmentReview;
        getView().setVisible(showButtonGroup, new String[] {FLEX_BUTTON_GROUP});
        // 块不显示，无需后续处理
        if (!showButtonGroup) {
            // Returns the attachment tab or null without touching buttons when the group is
            // hidden.
            return checked;
        }
        // Starts with every optional control hidden and removes those that should stay visible;
        // the file-analysis button is never in this list.
        List<String> invisible = new ArrayList<>();
        invisible.add(LABEL_EQU);
        invisible.add(LABEL_ADD);
        invisible.add(BTN_PREDICT);
        invisible.add(BTN_GENERAL);
        invisible.add(BTN_IDI);
        if (isEnableSchema) {
            invisible.remove(BTN_IDI);
            // Insight takes precedence over the attachment tab as default selection.
            checked = BTN_IDI;
            Button idi = (Button)getControl(BTN_IDI);
            // With no clear insight verdict the button shows the no-data icon, otherwise the icon
            // of the pass state.
            idi.setUrl(schemaResult.isPass() == null ? BTN_NODATA : schemaResult.getSchemaPass().getImageKey());
        }
        if (isEnableSmart) {
            invisible.remove(BTN_GENERAL);
            // 设置金盘预测图片、文字
            Button predict = (Button)getControl(BTN_PREDICT);
            // 预测成功，设置预测结果图标并默认选中
            if (aiGeneralResult.predictSuccess()) {
                checked = BTN_GENERAL;
                // The predict button shows the icon of the predicted pass state, and the general
                // tab becomes the default selection.
                predict.setUrl(predictResult.getIsPass().getImageKey());
                getView().setEnable(true, new String[] {BTN_GENERAL, BTN_PREDICT});
                // 更新相似任务
                updateSimilarTask();
            } else {
                // 失败，显示提示点、无法预测。
                predict.setUrl(BTN_NODATA);
                // Without a prediction both prediction buttons are disabled, so the default stays
                // on insight or attachments.
                getView().setEnable(false, new String[] {BTN_GENERAL, BTN_PREDICT});
            }
        }
        // The predict button and the "=" and "+" labels are only shown when both insight and
        // prediction are enabled.
        if (isEnableSchema && isEnableSmart) {
            invisible.remove(BTN_PREDICT);
            invisible.remove(LABEL_EQU);
            invisible.remove(LABEL_ADD);
        }
        getView().setVisible(false, invisible.toArray(new String[0]));
        return checked;
    }

    /**
     * 更新内容区域
     */
    private void updateContentFlex() {
        // 设置界面级左侧部分内容获取
        if (isEnableSmart && aiGeneralResult.predictSuccess()) {
            // The general panel is only filled when a prediction exists; otherwise the branches
            // below hide panels.
            getView().setVisible(true, new String[] {FLEX_GENERAL});
            // 设置风险背景图和风险文本
            AIRiskLevel aiRiskLevel = aiGeneralResult.getAiRiskLevel();
            // Risk icon, text and colour are set only when a risk level is present.
            if (aiRiskLevel != null) {
                Image riskIcon = (Image)getControl(KEY_RISK_ICON);
                riskIcon.setUrl(aiRiskLevel.getBackgroundImgKey());
                Label riskLabel = (Label)getControl(KEY_RISK_LABEL);
                riskLabel.setText(aiRiskLevel.getText());
                Map<String, Object> properties = new HashMap<>();
                properties.put("fc", aiRiskLevel.getColor());
                // "fc" carries the font colour sent to the client for the risk label.
                getView().updateControlMetadata(KEY_RISK_LABEL, properties);
            }
            // 设置文本
            String predictText = AIGeneralResultParser.createPredictText(aiGeneralResult);
            Label factorText = (Label)getControl(KEY_FACTOR_TEXT);
            // Factors go to the general panel entry when insight is off and to the suffixed entry
            // when insight is on.
            int factorSize = loadFactors(predictResult.isPass(), !isEnableSchema);
            // 仅金盘预测显示以下预测文本，智能洞察不显示
            if (!isEnableSchema) {
                // Without insight the text is rebuilt from the risk level and pass result, and the
                // other two result panels are hidden.
                predictText = String.format(ResManager.loadKDString("基于AI机器学习+规则引擎+大数据挖掘技术，%s",
                    "AIGeneralResultParser_2", TASK_FORM_PLUGIN),
                    String.format(ResManager.loadKDString(
                        "结合历史相似单据分析得出本单据为%1$s单据，建议审批结果为：%2$s。具体影响因素如下：",
                        "AIGeneralResultParser_6", TASK_FORM_PLUGIN) + "\n\n",
                        aiGeneralResult.getAiRiskLevel().getText(), aiGeneralResult.getIsPassEnum().getText()));
                // 金盘预测结果，隐藏其它两个按钮结果
                getView().setVisible(false, new String[] {FLEX_IDI, FLEX_PREDICT});
            } else if (factorSize != 0) {
                // With insight, the factor heading names the count, e.g. 3 loaded factors give
                // "Top3".
                String showText = String.format(
                    ResManager.loadKDString("影响本次预审结果的%s因素为：", "TaskSmartApprovalShowResultPlugin_4", TASK_FORM_PLUGIN),
                    "Top" + factorSize) + "\n\n";
                factorText.setText(showText);
            }
            Label predictTextLabel = (Label)getControl(KEY_PREDICT_TEXT);
            predictTextLabel.setText(predictText);
        } else if (isEnableSchema) {
            // Prediction unavailable but insight enabled: hide the prediction panels and make the
            // insight tab the cached selection.
            getView().setVisible(false, new String[] {FLEX_GENERAL, FLEX_PREDICT});
            getPageCache().put(CACHE_CHECKED, BTN_IDI);
        } else {
            // No prediction and no insight hides all four result panels.
            getView().setVisible(false, new String[] {FLEX_GENERAL, FLEX_PREDICT, FLEX_IDI, FLEX_FILE});
        }
    }

    /**
     * 加载影响因素，返回因素数量
     */
    private int loadFactors(boolean predictPass, boolean isGeneralFlex) {
        // The parser returns an untyped map whose "text" entry is assumed to hold the factor
        // strings.
        @SuppressWarnings("unchecked")
        Map<String, Object> top5AffectFactors = AIGeneralResultParser.getTop5AffectFactors(aiGeneralResult.getTaskId());
        List<String> textList = (List<String>)top5AffectFactors.get("text");
        // No factors leaves the entry untouched and returns 0, which suppresses the "TopN"
        // heading.
        if (textList.isEmpty()) {
            log.info("无预测因素可加载。");
            return 0;
        }
        // Suffix "1" targets the second set of controls, e.g. "factoryentry1", "factorentryicon1"
        // and "factorentrytext1".
        String suffix = isGeneralFlex ? "" : "1";
        String keyEntry = KEY_FACTOR_ENTRY + suffix;
        String keyIcon = KEY_FACTOR_ENTRY_ICON + suffix;
        String keyText = KEY_FACTOR_ENTRY_TEXT + suffix;
        Image icon = (Image)getControl(keyIcon);
        icon.setUrl(predictPass ? KEY_FACTOR_ENTRY_ICON_GREEN : KEY_FACTOR_ENTRY_ICON_RED);
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(keyText, textList.toArray());
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit and endInit bracket the row rebuild so the bulk delete and create run as
        // initialization; old rows are deleted first so repeated loads do not accumulate.
        model.beginInit();
        model.deleteEntryData(keyEntry);
        model.batchCreateNewEntryRow(keyEntry, tvs);
        model.endInit();
        // Pushes the rebuilt entry to the client, since rows created inside init are not refreshed
        // automatically.
        getView().updateView(keyEntry);
        return textList.size();
    }

    /**
     * 显示相似任务
     */
    private void updateSimilarTask() {
        // Similar tasks come only from the smart prediction, so they are hidden whenever it is
        // off.
        if (!isEnableSmart) {
            getView().setVisible(false, new String[] {KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
            return;
        }
        // An empty subject map hides the area, but the loop still runs so the labels are reset.
        if (CollectionUtils.isEmpty(taskSubjectMap)) {
            log.info(String.format("taskSubjectMap is empty. taskId = %s, poolType = %s", taskId, poolType));
            getView().setVisible(false, new String[] {KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
        }
        for (int i = 1; i <= 3; i++) {
            // A non-zero id shows the subject cached by setTaskSubject, and a zero id clears the
            // label.
            Long similarBillId = Long.parseLong(getModel().getValue(SB_PREFIX + i + SB_SUFFIX) + "");
            if (similarBillId != 0L) {
                ((Label)this.getControl(SB_PREFIX + i)).setText(taskSubjectMap.get(similarBillId));
            } else {
                ((Label)this.getControl(SB_PREFIX + i)).setText("");
            }
        }
    }

    /**
     * 更新数字员工信息
     *
     * @param number 技能编码
     */
    private boolean updateEmployeeInfo(String number) {
        // 判断是否属于AI数字员工
        QFilter numFilter = new QFilter("number", "=", number);
        // The skill must exist and be unlocked before any employee is shown.
        DynamicObject fatvsSkill = QueryServiceHelper.queryOne("fatvs_skill", "employee,unlockstatus", numFilter.toArray());
        if (fatvsSkill == null || !fatvsSkill.getBoolean("unlockstatus")) {
            return false;
        }
        // 查询数字员工信息
        long employee = fatvsSkill.getLong("employee");
        QFilter eidFilter = new QFilter("id", "=", employee);
        // The employee is looked up by the id stored on the skill; a missing record or blank name
        // or image returns false.
        DynamicObject fatvsEmployee = QueryServiceHelper.queryOne("fatvs_employee", "image,name,usertype", eidFilter.toArray());
        if (fatvsEmployee == null) {
            return false;
        }
        // 解析数字员工信息
        Map<String, String> result = new HashMap<>();
        String name = fatvsEmployee.getString("name");
        String image = fatvsEmployee.getString("image");
        String usertype = fatvsEmployee.getString("usertype");
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(name, image)) {
            return false;
        }
        result.put("name", name);
        // Base URL of the current tenant, used for built-in images.
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        // 内置图片拼接为当前租户域名下的地址
        if ("0".equals(usertype)) {
            // Built-in images keep only the part from "/images" onward, appended to the tenant
            // URL, e.g. "x/images/a.png" becomes webUrl + "/images/a.png"; without "/images" the
            // index is -1, Math.max gives 0 and the whole path is kept.
            image = webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
        } else if (!image.startsWith("http")) {
            // Relative custom images are expanded to full URLs, and values already starting with
            // "http" are kept as they are.
            image = UrlService.getImageFullUrl(image);
        }
        result.put("image", image);
        log.info("智能审核助手数字员工个人信息:" + result);
        // Employee mode swaps the default title icon and label for the employee avatar and name.
        getView().setVisible(false, new String[] {KEY_XIAOK, KEY_LABEL});
        getView().setVisible(true, new String[] {KEY_EMPLOYEE, KEY_EMPLOYEE_NAME});
        Image imageCtrl = (Image)getControl(KEY_EMPLOYEE);
        Label nameCtrl = (Label)getControl(KEY_EMPLOYEE_NAME);
        imageCtrl.setUrl(image);
        nameCtrl.setText(String.format(
            ResManager.loadKDString("%s审批建议：", "TaskSmartApprovalShowResultPlugin_3", TASK_FORM_PLUGIN), name));
        return true;
    }

    /**
     * 控件点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        // 显示相似任务
        List<String> labels = Arrays.asList(SB_PREFIX + "1", SB_PREFIX + "2", SB_PREFIX + "3");
        // Similar-task labels open the task they refer to and do nothing else.
        if (labels.contains(key)) {
            showSimilarBill(key);
            return;
        }
        // 按钮组
        if (BTN_GROUP.contains(key)) {
            // Tab clicks restyle the buttons, show the chosen panel and update the similar-task
            // and refresh visibility.
            checkControl(key);
            // 隐藏显示相似任务
            long similarTaskId = NumberUtils.toLong(getModel().getValue(SB_PREFIX + "1" + SB_SUFFIX) + "", 0L);
            // Similar tasks only appear on the general tab and only when slot 1 holds a non-zero
            // task id.
            getView().setVisible(similarTaskId != 0 && BTN_GENERAL.equals(key), new String[] {KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
            // 前端刷新按钮隐藏显示
            getView().setVisible(!BTN_FILE_ANALYSIS.equals(key), new String[] {REFRESH_KEY});
            return;
        }
        // Refresh disables the button group until the finally block re-enables it, even when an
        // exception is thrown.
        if (REFRESH_KEY.equals(key)) {
            try {
                // 重新调用金盘预测结果
                getView().setEnable(false, new String[] {FLEX_BUTTON_GROUP});
                long start = System.currentTimeMillis();
                List<String> idiSchemaList =
                    TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);
                // Refresh always forces a new analysis and then predicts, whatever the return
                // value or the disableOpenRefresh setting.
                callDecision(idiSchemaList, true);
                // 预测
                predictTask();
                // 合并结果
                comeBineResult();
                // 动画等待
                waitAnimation(start);
                // 清空页面缓存
                getPageCache().batchRemove(Arrays.asList(CACHE_OPEN, CACHE_CHECKED));
                // 重新初始化
                afterCreateNewData(new EventObject(getModel()));
                // Clearing the tab caches first lets the new default tab be chosen, and updateView
                // then pushes the rebuilt page.
                getView().updateView();
            } catch (Exception e) {
                log.error("智能审核刷新异常。");
                // The error is logged and rethrown so the refresh failure still reaches the
                // caller.
                throw e;
            } finally {
                getView().setEnable(true, new String[] {FLEX_BUTTON_GROUP});
            }
        } else if (KEY_MORE.equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            // Opens the factor detail form in a new main tab, passing the id used for stored
            // results.
            showParameter.setFormId("task_predict_parse");
            showParameter.getOpenStyle().setTargetKey("tabap");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("taskId", getTaskIdDB());
            getView().showForm(showParameter);
        }
    }

    /**
     * 预测待办任务
     */
    private void predictTask() {
        // 预测待办任务
        if (!isCompletedTask() && isEnableSmart) {
            // The bill id comes from the live task record; a missing task predicts with an empty
            // bill id.
            DynamicObject task = QueryServiceHelper.queryOne("task_task", "billid",
                new QFilter("id", "=", taskId).toArray());
            String billId = "";
            if (task != null) {
                billId = task.getString("billid");
            }
            try {
                log.info("任务审核预测刷新：" + taskId);
                TaskApprovalForecast.predict(taskId, billId);
            } catch (KDException e) {
                // Platform exceptions show their error-code message, and anything else shows a
                // generic failure text; neither is rethrown.
                getView().showErrorNotification(e.getErrorCode().getMessage());
                log.error("任务审核预测刷新报错 ", e);
            } catch (Throwable e) {
                getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“任务审核”预测失败，失败原因：%s。",
                        "TaskSmartApprovalShowResultPlugin_0", TASK_FORM_PLUGIN), e.getMessage()));
                log.error("任务审核预测刷新报错 ", e);
            }
        } else {
            // This branch is taken both for completed tasks and when smart approval is off.
            log.warn("已完成的任务无须预测。");
        }
    }

    private void parsePredictResult() {
        // Nothing is written to the model or parent page without a successful prediction.
        if (!aiGeneralResult.predictSuccess()) {
            return;
        }
        IDataModel model = getModel();
        // 查询相似任务
        List<Long> taskIds = convertToLong(predictResult.getSimilartask());
        // 设置前三个相似任务
        setSimilarBillId(taskIds);
        // 设置相似单据名称
        setTaskSubject(taskIds);

        // 金盘预测结果显示到文本框
        model.setValue("smartaudit_text", predictResult.getSuggestDetail());
        // 非已完成和已保存的，则更新父页面
        if (isCompletedTask() || isSaved()) {
            // Completed tasks and tasks whose approveop is already set keep the parent page's
            // current choices.
            log.info(String.format("已完成或已保存的任务不再更改页面： taskId = %s, poolType = %s", taskId, poolType));
        } else {
            // 初始化上级页面操作
            initParentViewOperation();
        }
    }

    private void initParentViewOperation() {
        try {
            // All parent writes are inside one try, so a missing parent view or field only logs an
            // error.
            IFormView parentView = getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            IsPassEnum isPass = predictResult.getIsPass();
            // The combined result picks approve ("1") or return ("2"); the raw prediction state
            // then decides whether rules or decision items are prefilled.
            if (aiGeneralResult.isPass()) {
                parentModel.setValue("operationgroupfield", "1");
                // 审批时自动选中审批规则
                if (IsPassEnum.pass == isPass) {
                    // Predicted break rules are preselected as the scoring rules on the parent
                    // page.
                    List<Long> breakRules = convertToLong(predictResult.getBreakrule());
                    parentModel.setValue("selectsubscorerule", breakRules.toArray());
                }
            }
            // 退回
            else {
                parentModel.setValue("operationgroupfield", "2");
                // 流程选择
                if (IsPassEnum.unPass == isPass) {
                    // 默认选中第一个决策项
                    List<String> opList = predictResult.getOperation();
                    // Only the first predicted operation is set as the decision item.
                    if (!CollectionUtils.isEmpty(opList)) {
                        parentModel.setValue("decisionitem", opList.get(0));
                    }
                    List<Long> withdrawals = convertToLong(predictResult.getWithdrawal());
                    if (!CollectionUtils.isEmpty(withdrawals)) {
                        WithdrawalSelectorUtil wdSelectorUtil = new WithdrawalSelectorUtil();
                        // Withdrawal ids are set on the parent model and also stored as JSON in
                        // the parent page cache under "withdrawal".
                        parentModel.setValue("withdrawal", wdSelectorUtil.transformWithdrawal(withdrawals));
                        parentView.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawals));
                    }
                }
            }
            // 更新上级页面
            getView().sendFormAction(parentView);
        } catch (Exception e) {
            // Errors are logged with the task id and not rethrown, so the panel still renders.
            log.error(String.format("initParentViewOperation error： taskId = %s", taskId), e);
        }
    }

    private List<Long> convertToLong(List<String> sourceList) {
        // Unparsable strings become 0, e.g. ["12","abc"] gives [12, 0].
        return sourceList.stream().map(p -> NumberUtils.toLong(p, 0L)).collect(Collectors.toList());
    }

    private void setSimilarBillId(List<Long> taskIds) {
        // 设置相似单据
        IDataModel model = getModel();
        // Fills up to three slots in order, e.g. two ids fill slots 1 and 2 and set slot 3 to
        // null.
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

    private void setTaskSubject(List<Long> taskIds) {
        // 查询主题名称
        String algoKey = this.getClass().getSimpleName() + ".setTaskSubject()";
        QFilter idFilter = new QFilter("id", "in", taskIds);
        // try-with-resources closes the DataSet once the subjects have been read.
        try (DataSet taskDS = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory", "id, subject",
            new QFilter[] {idFilter}, null)) {
            for (Row row : taskDS) {
                // Entries are added without clearing the map, so subjects from earlier loads stay
                // available.
                taskSubjectMap.put(row.getLong("id"), row.getString("subject"));
            }
        }
    }

    // 设置预测结果
    private void setResultLabelVisble(String laelKey) {
        // Boxed flags; only the chosen key's flag becomes true.
        Boolean isShowOk = false;
        Boolean isShowNo = false;
        Boolean isShowNull = false; // 通知没有结果
        Boolean isShowTitle = true; // 标题行是否显示
        // An empty or unknown key falls to default, which hides every result label and the
        // similar-task area.
        switch (laelKey) {
            case LABEL_SMTAUDIT_OK:
                isShowOk = true;
                break;
            case LABEL_SMTAUDIT_NO:
                isShowNo = true;
                break;
            case LABEL_SMTAUDIT_NULL: // 通知没有结果
                isShowNull = true;
                // The "no result" label hides the similar-task area, since there is no prediction
                // to list tasks from.
                isShowTitle = false;
                break;
            default:
                isShowTitle = false;
                break;
        }
        IFormView view = getView();
        view.setVisible(isShowOk, new String[] {LABEL_SMTAUDIT_OK});
        view.setVisible(isShowNo, new String[] {LABEL_SMTAUDIT_NO});
        view.setVisible(isShowNull, new String[] {LABEL_SMTAUDIT_NULL}); // 通知没有结果
        // The similar-task title and panel follow the result: shown for pass or fail, hidden
        // otherwise.
        view.setVisible(isShowTitle, new String[] {KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK});
    }

    private void showSimilarBill(String clickKey) {
        // The model holds the id written by setSimilarBillId; it is opened through the approval
        // page helper with the similar-bill invoker value.
        Long taskId = (Long)getModel().getValue(clickKey + SB_SUFFIX);
        TaskApprevalHelper.showFormToApprove(getView(), taskId, true, null,
            TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue());
    }

    /**
     * 按钮组选择相关方法
     *
     * @param key 选中的按钮
     */
    private void checkControl(String key) {
        // Records the tab so afterBindData can replay it after rebinding.
        getPageCache().put(CACHE_CHECKED, key);
        // 自定义控件样式属性
        Map<String, Object> checkProperties = changeBorder("#2A71F5", "#E0EFFF");
        Map<String, Object> unCheckProperties = changeBorder("#FFFFFF", "#FFFFFF");
        // 更新样式，与展示区域
        getView().updateControlMetadata(key, checkProperties);
        getView().setVisible(true, new String[] {FLEX_PREFIX + key});
        // A copy is used so the static BTN_GROUP is not modified.
        Set<String> unChecks = new HashSet<>(BTN_GROUP);
        unChecks.remove(key);
        for (String unCheck : unChecks) {
            getView().updateControlMetadata(unCheck, unCheckProperties);
            getView().setVisible(false, new String[] {FLEX_PREFIX + unCheck});
        }
    }

    /**
     * 动态改变按钮样式
     *
     */
    private Map<String, Object> changeBorder(String borderColor, String BackColor) {
        // Builds the control metadata map sent by updateControlMetadata.
        Map<String, Object> propertiesMap = new HashMap<>();
        // 边界
        Map<String, Object> style = new HashMap<>();
        // An empty border colour leaves the style map empty, so only the background changes.
        if (!kd.bos.util.StringUtils.isEmpty(borderColor)) {
            Map<String, Object> border = new HashMap<>();
            // Each of the four sides gets a value such as "1px_solid_#2A71F5".
            border.put("b", "1px_solid_" + borderColor);
            border.put("l", "1px_solid_" + borderColor);
            border.put("r", "1px_solid_" + borderColor);
            border.put("t", "1px_solid_" + borderColor);
            style.put("b", border);
        }
        propertiesMap.put("s", style);
        // 背景色
        propertiesMap.put("bc", BackColor);
        return propertiesMap;
    }

    /**
     * 是否已完成
     */
    private boolean isCompletedTask() {
        // Only the COMPLETE pool counts as completed; a null poolType counts as not completed.
        return poolType == TaskPoolTypeEnum.COMPLETE;
    }

    /**
     * 查询任务是否已保存或办结
     */
    private boolean isSaved() {
        DynamicObject task =
            QueryServiceHelper.queryOne("task_task", "approveop", new QFilter("id", "=", taskId).toArray());
        // A task counts as saved when its approveop is non-empty; a missing task counts as not
        // saved.
        return task != null && StringUtils.isNotEmpty(task.getString("approveop"));
    }

    /**
     * 获取数据库对应任务ID
     */
    private Long getTaskIdDB() {
        // Completed tasks read and write results under the source task id, all others under their
        // own id.
        return isCompletedTask() ? sourceTaskId : taskId;
    }

    /**
     * isEnableSchema状态更新
     *
     * @param idiSchemaList 洞察方案列表
     */
    private void changeIsEnableSchema(List<String> idiSchemaList) {
        // An empty or null schema list turns insight off.
        isEnableSchema = null != idiSchemaList && !idiSchemaList.isEmpty();
    }
}
