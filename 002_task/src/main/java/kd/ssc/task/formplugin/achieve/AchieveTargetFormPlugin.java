/*
 * Drives the editing form for a performance indicator record. As the target type, scoring method
 * and bound checkboxes change, it switches the unit, scoring method, rule expression and min/max
 * score fields between enabled and required states. Clicking the rule expression opens a formula
 * designer dialog, and the returned JSON and its display text are written back to the model. A
 * toolbar button opens a trial form only when the record has no unsaved changes. unitEnable and
 * adjustScoreEnable run both when data is bound and when properties change, so loaded records and
 * edited records follow the same field rules.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.enums.achieve.TargetRule;

/**
 * @Description 绩效指标设置
 **/
public class AchieveTargetFormPlugin extends AbstractFormPlugin implements IBillPlugin {
    /**
     * 指标类别
     **/
    private static final String KEY_TARGETTYPE = "targettype";
    /**
     * 规则表达式
     **/
    private static final String KEY_RULEEXP = "ruleexpression";
    /**
     * 规则表达式json
     */
    private static final String KEY_RULEEXPJSON_TAG = "ruleexpjson_tag";
    /**
     * 指标名称
     **/
    private static final String KEY_NAME = "name";
    /**
     * 计量单位
     */
    private static final String KEY_UNITID = "unitid";
    /**
     * 是否预置
     **/
    private static final String KEY_ISPRESET = "ispreset";
    /**
     * 达成情况描述
     **/
    private static final String KEY_ACHIEVEDESC = "achievedesc";
    /**
     * 评分计算方式
     **/
    private static final String KEY_SCORINGMETHOD = "scoringmethod";
    /**
     * 达成下限
     **/
    private static final String KEY_MINSCORE = "minscore";
    /**
     * 达成上限
     **/
    private static final String KEY_MAXSOCRE = "maxscore";
    /**
     * 达成上限（复选框）
     **/
    private static final String KEY_SETUP = "setup";
    /**
     * 达成下限（复选框）
     **/
    private static final String KEY_SETDOWN = "setdown";
    /**
     * 试算按钮
     **/
    private static final String BTN_TRIAL = "btn_trial";

    /**
     * MAX_DEFAULT is the value given to the upper bound when its checkbox is ticked. MIN_DEFAULT
     * is the threshold the existing upper bound is compared against when the lower-bound checkbox
     * is ticked.
     */
    private static final BigDecimal MAX_DEFAULT = new BigDecimal(100); //最大值默认
    private static final BigDecimal MIN_DEFAULT = new BigDecimal(0); //最小值默认



    /**
     * Routes clicks on the rule expression field to click(), and toolbar items of tbmain to
     * beforeItemClick and itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_RULEEXP);
        BasedataEdit serviceCla = this.getControl("group");
        // The listener changes the show type on the detail view's own show parameter, so the base
        // data detail for "group" opens as a modal dialog.
        serviceCla.addBeforeF7ViewDetailListener(f7ViewDetailEvent -> {
            BasedataEdit serviceClassify = (BasedataEdit) f7ViewDetailEvent.getSource();
            serviceClassify.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        });
        this.addItemClickListeners("tbmain");
    }



    /**
     * Only preset records are touched: their rule expression is overwritten with a fixed localized
     * text chosen by the record number. The cast to boolean requires ispreset to hold a non-null
     * value.
     */
    @Override
    public void afterLoadData(EventObject e) {
        IBillPlugin.super.afterLoadData(e);
        IDataModel dataModel=getModel();
        boolean isPresent=(boolean)dataModel.getValue("ispreset");
        if(isPresent){
            String billNo=(String)dataModel.getValue("number");
            //预置指标显示对应的规则表达式（如果配置的公式变了，这里的显示也要改）
            switch(billNo){
                case "JXZB-321CF377":
                    dataModel.setValue(KEY_RULEEXP,ResManager.loadKDString("( 任务处理数 - 超期任务数 ) / 任务处理数","AchieveTargetFormPlugin_2", "ssc-task-formplugin", new Object[0]));
                    break;
                case "JXZB-5F7B0BC7":
                    dataModel.setValue(KEY_RULEEXP,ResManager.loadKDString("在岗时长 / 任务标准工作量","AchieveTargetFormPlugin_3", "ssc-task-formplugin", new Object[0]));
                    break;
                case "JXZB-8AF19F1E":
                    dataModel.setValue(KEY_RULEEXP,ResManager.loadKDString("( 质检次数 - 质检不合格次数 ) / 质检次数","AchieveTargetFormPlugin_4", "ssc-task-formplugin", new Object[0]));
                    break;
                case "JXZB-2AB591CA":
                    dataModel.setValue(KEY_RULEEXP,ResManager.loadKDString("任务标准工作量","AchieveTargetFormPlugin_1", "ssc-task-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * The trial is cancelled while the model holds unsaved changes, so it can only start from the
     * saved state of the indicator.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (BTN_TRIAL.equals(itemKey) && model.getDataChanged()) {
            view.showTipNotification(ResManager.loadKDString("请先保存指标后再进行试算。", "AchieveTargetFormPlugin_6", "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }
    /**
     * Any other toolbar key is ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BTN_TRIAL.equals(itemKey)) {
            showTrialForm();
        }

    }

    /**
     * Handles only a successful save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        FormOperate operateInfo =(FormOperate)args.getSource();
        String keyName=operateInfo.getOperateKey();
        if("save".equals(keyName)){
            if(args.getOperationResult().isSuccess()){
                // Clearing an unticked bound after saving keeps the form consistent with
                // adjustScoreEnable. The setValue calls dirty the model, so the data-changed flag
                // is reset afterwards; otherwise beforeItemClick would block the trial right after
                // a save.
                boolean setUp = (Boolean)getModel().getValue(KEY_SETUP);
                //把达成上限值置为null
                    if(!setUp){
                        getModel().setValue(KEY_MAXSOCRE,null);
                    }
                boolean setDown = (Boolean)getModel().getValue(KEY_SETDOWN);
                    if(!setDown){
                        getModel().setValue(KEY_MINSCORE,null);
                    }
                getModel().setDataChanged(Boolean.FALSE);
            }
        }
    }

    /**
     * Before a save, an empty display expression also clears the stored formula JSON, so a formula
     * definition is never saved without its display text.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate)args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("save".equals(keyName)) {
            String ruleExpression = (String)getModel().getValue(KEY_RULEEXP);
            if(StringUtils.isEmpty(ruleExpression)){
                getModel().setValue(KEY_RULEEXPJSON_TAG, null);
            }
        }
    }

    /**
     * The unit and bound rules run for every form status. The locking and required-field rules
     * below apply only in EDIT status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String scoringMethod = (String)getModel().getValue(KEY_SCORINGMETHOD);
        String targetType = (String)getModel().getValue(KEY_TARGETTYPE);
        unitEnable(scoringMethod,targetType);
        adjustScoreEnable();
        if(status.equals(OperationStatus.EDIT)){
            IDataModel dataModel=this.getModel();
            Boolean isPreset= (Boolean)dataModel.getValue(KEY_ISPRESET);
            // Checks by primary key whether other data references this ssc_achievetarget record.
            boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced("ssc_achievetarget", dataModel.getDataEntity().getPkValue());
            //预置或已被引用的指标不能更改
            if(isPreset|| isRefrenced){
                IFormView formView = this.getView();
                formView.setEnable(Boolean.FALSE,
                        new String[]{KEY_NAME, KEY_TARGETTYPE,KEY_UNITID, KEY_RULEEXP, KEY_SCORINGMETHOD,"assessobject"});
            }else{
                ComboEdit comboEdit = this.getView().getControl(KEY_SCORINGMETHOD);
                FieldEdit ruleExp = (FieldEdit)this.getControl(KEY_RULEEXP);
                // Type "0" makes the expression and scoring method required and hides the DIRECT
                // option. Type "1" disables the expression. Any other type, null included,
                // disables both fields and clears the scoring method.
                if("0".equals(targetType)){//比率指标，表达式和计分方式设置成必录
                    ruleExp.setMustInput(Boolean.TRUE);
                    comboEdit.setMustInput(Boolean.TRUE);
                    setScoringMethodCombo(comboEdit,Boolean.TRUE);

                }else if("1".equals(targetType)){
                    //定性指标，规则表达式设为不可编辑
                    getView().setEnable(Boolean.FALSE, new String[]{KEY_RULEEXP});
                    comboEdit.setMustInput(Boolean.TRUE);

                } else{
                    getView().setEnable(Boolean.FALSE, new String[]{KEY_SCORINGMETHOD,KEY_RULEEXP});
                    getModel().setValue(KEY_SCORINGMETHOD,null);
                }
            }
        }
    }

    /**
     * Only the first entry of the change set is read. newValue is therefore the single changed
     * value of a head field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        if(StringUtils.equals(propName, KEY_TARGETTYPE)){
            IFormView formView = this.getView();
            IDataModel dataModel = this.getModel();
            // Each branch sets the required and enabled state first and then writes a default
            // scoring method, so the value always lands in an enabled combo.
            if("0".equals(newValue)){
                //比率类型
                FieldEdit ruleExp =(FieldEdit)formView.getControl(KEY_RULEEXP);
                //规则表达式必成为必输
                ruleExp.setMustInput(Boolean.TRUE);
                ComboEdit comboEdit = this.getView().getControl(KEY_SCORINGMETHOD);
                //计分方式变成必录，可编辑
                comboEdit.setMustInput(Boolean.TRUE);
                getView().setEnable(Boolean.TRUE, new String[]{ KEY_SCORINGMETHOD,KEY_RULEEXP});
                // RATIO becomes the default scoring method whenever the type switches to "0",
                // replacing any earlier choice.
                getModel().setValue(KEY_SCORINGMETHOD,ScoreComputeTypeEnum.RATIO.getValue());
                //计分方式隐藏“直接计分”
                setScoringMethodCombo(comboEdit,Boolean.TRUE);
            }else if("1".equals(newValue)){
                //定性类型
                ComboEdit comboEdit = this.getView().getControl(KEY_SCORINGMETHOD);
                //计分方式变成必录，可编辑
                comboEdit.setMustInput(Boolean.TRUE);
                getView().setEnable(Boolean.TRUE, new String[]{ KEY_SCORINGMETHOD});
                //计分方式显示全部选项
                setScoringMethodCombo(comboEdit,Boolean.FALSE);
                // DIRECT is made visible again on the line above before it is set as the value, so
                // the selected item is never a hidden one.
                getModel().setValue(KEY_SCORINGMETHOD,ScoreComputeTypeEnum.DIRECT.getValue());
                //规则表达式变成非必录
                FieldEdit ruleExp =(FieldEdit)formView.getControl(KEY_RULEEXP);
                ruleExp.setMustInput(Boolean.FALSE);
            }else{
                //其他类型的处理
                //规则表达式变成非必录
                FieldEdit ruleExp =(FieldEdit)formView.getControl(KEY_RULEEXP);
                ruleExp.setMustInput(Boolean.FALSE);
                // Only the formula JSON is cleared; the display text of the rule expression is
                // left in place.
                dataModel.setValue(KEY_RULEEXPJSON_TAG,null);

                ComboEdit comboEdit = this.getView().getControl(KEY_SCORINGMETHOD);
                //计分方式变成非必录，不可编辑
                comboEdit.setMustInput(Boolean.FALSE);
                getView().setEnable(Boolean.FALSE, new String[]{ KEY_SCORINGMETHOD});
                getModel().setValue(KEY_SCORINGMETHOD,null);
            }
            // The scoring method is read back after the branch so unitEnable sees the value just
            // written. For example, type "1" gets DIRECT, and unitEnable then clears and disables
            // the unit.
            String scoringMethod = (String)getModel().getValue(KEY_SCORINGMETHOD);
            unitEnable(scoringMethod,(String) newValue);
        }else if(StringUtils.equals(propName, KEY_SCORINGMETHOD)){
                //根据计分方式调整计量单位
               String targetType = (String)getModel().getValue(KEY_TARGETTYPE);
               // A change of scoring method reapplies the unit rule against the current target
               // type.
               unitEnable((String) newValue,targetType);
        }else if(StringUtils.equals(propName, KEY_SETUP)||StringUtils.equals(propName, KEY_SETDOWN)){
            // Maps each checkbox to its score field: setup controls maxscore and setdown controls
            // minscore.
            String scoreKey=propName.equals(KEY_SETUP)?KEY_MAXSOCRE:KEY_MINSCORE;
            if((boolean)newValue){//达成上限/下限勾选后
                if(scoreKey.equals(KEY_MAXSOCRE)){
                    // The upper bound is set to 100 only when the lower bound is null or below
                    // 100. With min 50, max becomes 100; with min 150, max keeps its current
                    // value.
                    BigDecimal minScore=(BigDecimal) getModel().getValue(KEY_MINSCORE);
                    if(minScore==null||minScore.compareTo(MAX_DEFAULT)<0){
                        getModel().setValue(scoreKey,MAX_DEFAULT);
                    }
                }else{
                    // The lower bound is given MIN_DEFAULT only when max is null or negative.
                    BigDecimal maxScore=(BigDecimal) getModel().getValue(KEY_MAXSOCRE);
                    if(maxScore==null||maxScore.compareTo(MIN_DEFAULT)<0){
                        getModel().setValue(scoreKey,MIN_DEFAULT);
                    }
                    // Once the lower-bound box is ticked, this line sets the lower bound to 0.00
                    // in every case.
                    getModel().setValue(scoreKey,new BigDecimal("0.00"));
                }
                // A ticked bound becomes editable and required.
                getView().setEnable(Boolean.TRUE,new String[]{  scoreKey });
                ((FieldEdit)getControl(scoreKey)).setMustInput(Boolean.TRUE);
            }else{//达成上限/下限勾选取消后
                // Unticking clears the value before disabling the field, so a hidden bound never
                // keeps a stale number.
                getModel().setValue(scoreKey,null);
                getView().setEnable(Boolean.FALSE,new String[]{  scoreKey });
                ((FieldEdit)getControl(scoreKey)).setMustInput(Boolean.FALSE);
            }
        }

    }

    /**
     * @Description:依赖于计分方式、指标类型的单位必录逻辑处理
     */
    private void unitEnable(String scoringMethod,String targetType){
        // The unit is cleared, disabled and optional when the scoring method is DIRECT with type
        // "1", or when the type is "2". Otherwise it is enabled and required; this includes type
        // "0" with a null method, and type "1" with a method other than DIRECT.
        if((ScoreComputeTypeEnum.DIRECT.getValue().equals(scoringMethod)&&"1".equals(targetType))||
                "2".equals(targetType)){
            getModel().setValue(KEY_UNITID,null);
            getView().setEnable(Boolean.FALSE, new String[]{ KEY_UNITID });
            ((FieldEdit)getControl(KEY_UNITID)).setMustInput(Boolean.FALSE);
        }else{
            getView().setEnable(Boolean.TRUE, new String[]{ KEY_UNITID });
            ((FieldEdit)getControl(KEY_UNITID)).setMustInput(Boolean.TRUE);
        }
    }

    /**
     * @Description:根据勾选的上/下限情况调整达成上限字段（如勾选则可编辑且必录，否则反之）
     */
    private void  adjustScoreEnable(){
        // Both checkbox values are unboxed below, so they must be non-null. Each bound's value,
        // enabled state and required state follow its own checkbox.
        Boolean setUp =(Boolean) getModel().getValue(KEY_SETUP);
        Boolean setDown =(Boolean) getModel().getValue(KEY_SETDOWN);
        if(!setUp){
            getModel().setValue(KEY_MAXSOCRE,null);
        }
        if(!setDown){
            getModel().setValue(KEY_MINSCORE,null);
        }
        getView().setEnable(setUp,new String[]{  KEY_MAXSOCRE });
        getView().setEnable(setDown,new String[]{  KEY_MINSCORE });

        ((FieldEdit)getControl(KEY_MAXSOCRE)).setMustInput(setUp);
        ((FieldEdit)getControl(KEY_MINSCORE)).setMustInput(setDown);


    }
    /**
     * Rebuilds the combo items from the property's metadata, copying the caption and value of each
     * one. DIRECT is hidden only when hideDirecteScore is true. The control's whole item list is
     * replaced on each call, so a later call with false shows DIRECT again.
     */
    private void setScoringMethodCombo(ComboEdit comboEdit,boolean hideDirecteScore){
        List<ValueMapItem> comboItems = ((ComboProp)comboEdit.getProperty()).getComboItems();
        List<ComboItem> comboItemList = new ArrayList<>(4);
        for (ValueMapItem valueMapItem : comboItems) {
            String value = valueMapItem.getValue();
            ComboItem newcomboItem = new ComboItem();
            newcomboItem.setCaption(valueMapItem.getName());
            newcomboItem.setValue(value);
            if (hideDirecteScore&&ScoreComputeTypeEnum.DIRECT.getValue().equals(value)) {
                newcomboItem.setItemVisible(false);
            } else {
                newcomboItem.setItemVisible(true);
            }
            comboItemList.add(newcomboItem);
        }
        comboEdit.setComboItems(comboItemList);
    }
    /**
     *  达成上限应大于达成下限，否则提示并清空指定字段
     **/
    private void validateScoreZone(String porp) {
        // Acts only when both boxes are ticked and both values are present. compareTo <= 0 means
        // equal bounds also fail: max 50 with min 50 shows the tip and clears the field named by
        // porp.
        BigDecimal maxScore=(BigDecimal) getModel().getValue(KEY_MAXSOCRE);
        BigDecimal minScore =(BigDecimal) getModel().getValue(KEY_MINSCORE);
        boolean setUp = (Boolean) this.getModel().getValue(KEY_SETUP);
        boolean setDown = (Boolean) this.getModel().getValue(KEY_SETDOWN);
        if(setUp&&setDown&&maxScore!=null&&minScore!=null){
            if(maxScore.compareTo(minScore)<=0){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "“指标分值最大值”应大于等于“指标分值最大值”。", "AchieveTargetFormPlugin_5", "ssc-task-formplugin", new Object[0]));
                this.getModel().setValue(porp,null);
            }

        }
    }


    /**
     * Opens ssc_calculateformula as a modal dialog, passing the current formula JSON and the
     * creating organization id as a string. A null id becomes the text "null" through
     * String.valueOf.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(KEY_RULEEXP.equals(key)){
            Map<String, Object> customParams = new HashMap<>(4);
            String ruleExpression = (String) getModel().getValue(KEY_RULEEXP);
            // When the display text is blank, the stale JSON is dropped first, so the designer
            // receives null and opens without a formula.
            if (StringUtils.isEmpty(ruleExpression)) {
                getModel().setValue(KEY_RULEEXPJSON_TAG, null);
            }
            String ruleJson = (String) getModel().getValue(KEY_RULEEXPJSON_TAG);
            customParams.put("ruleJson", ruleJson);
            Long sscId = (Long) getModel().getValue("createorg_id");
            customParams.put("sscid", String.valueOf(sscId));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ssc_calculateformula");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(customParams);
            // The action id KEY_RULEEXP is how closedCallBack recognises that the returned data
            // belongs to the rule expression.
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_RULEEXP));
            this.getView().showForm(showParameter);
        }
    }
    /**
     * Null return data is ignored and leaves both rule fields unchanged. Data returned from other
     * actions is also ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData==null){
            return;
        }
        //规则表达式
        if(KEY_RULEEXP.equals(actionId)){
            receiveCondition((String)returnData, KEY_RULEEXP, KEY_RULEEXPJSON_TAG);
        }
    }

   // 复制数据加载后插件：已禁用的计量单位清空
    @Override
    public void afterCopyData(EventObject e) {
        // When a record is copied, its measurement unit is reloaded from bd_measureunits by id. A
        // unit whose enable flag is "0" is cleared on the copy.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object unit = model.getValue("unitid");
        if (!Objects.isNull(unit)) {
            DynamicObject unitDy = (DynamicObject)unit;
            long id = unitDy.getLong("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,"bd_measureunits");
            String enable = dynamicObject.getString("enable");
            if ("0".equals(enable)){
                model.setValue("unitid",null);
            }
        }
    }

    /**
     * An empty string, or JSON that deserializes to null, leaves the fields untouched. Otherwise
     * the raw JSON goes to the tag field and the derived display text goes to the visible field.
     */
    private void receiveCondition(String ruleJson, String ruleKey, String ruleJsonKey) {
        if(StringUtils.isNotEmpty(ruleJson)){
            TargetRule rule = SerializationUtils.fromJsonString(ruleJson, TargetRule.class);
            if (rule != null) {
                String ruleExp = getRuleExpre(rule);
                getModel().setValue(ruleJsonKey, ruleJson);
                getModel().setValue(ruleKey, ruleExp);
            }
        }
    }

    /**
     * Picks the display text in order: the description when it is non-empty, then exprTran, then
     * the raw expression. For example, a rule with an empty description and a non-empty exprTran
     * shows exprTran.
     */
    private String getRuleExpre(TargetRule rule) {
        if (rule == null) {
            return "";
        }
        String handDesc =rule.getDescription().toString();
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        } else {
            return StringUtils.isNotEmpty(rule.getExprTran()) ? rule.getExprTran() : rule.getExpression();
        }
    }


    /**
     * assessobject is a comma-separated list. Each value is mapped through AssessTypeEnum to an
     * entity name followed by a comma, and blank or unmatched values are skipped. For example,
     * values for USER and WORK_GROUP give "bos_user,task_workgroup,".
     */
    private void showTrialForm() {
        IDataModel model = this.getModel();
        String assessObj = (String) model.getValue("assessobject");
        if (StringUtils.isBlank(assessObj)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : assessObj.split(",")) {
            if (!StringUtils.isBlank(s)) {
                AssessTypeEnum assessType = AssessTypeEnum.getAssessTypeByValue(s);
                if (assessType != null) {
                    // Enum constants other than these three add nothing to the list.
                    switch (assessType) {
                        case USER:
                            sb.append("bos_user,");
                            break;
                        case WORK_GROUP:
                            sb.append("task_workgroup,");
                            break;
                        case SSC_ORG:
                            sb.append("bos_org,");
                            break;
                    }
                }
            }
        }
        // createorg must be set, because the cast result is dereferenced before the primary key
        // check.
        String mainOrg = ((DynamicObject) model.getValue("createorg")).getString("id");
        Object pkValue = model.getDataEntity().getPkValue();
        // The method returns without opening the form when assessobject is blank or the record has
        // no primary key.
        if (pkValue == null || StringUtils.isBlank(pkValue.toString())) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ssc_achieve_trial");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The trial form receives the entity list, the main organization id and this indicator's
        // primary key as text parameters.
        formShowParameter.setCustomParam("baseData_item", sb.toString());
        formShowParameter.setCustomParam("mainOrg", mainOrg);
        formShowParameter.setCustomParam("indicator", pkValue.toString());
        this.getView().showForm(formShowParameter);
    }
}
