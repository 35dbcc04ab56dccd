/*
 * Manages the break-rule and sub-score-rule selections on quality-check task forms. When new data
 * is created, earlier selections are loaded from task_crebreakrulerecord into the two fields.
 * After binding, the opening parameters set which controls can be edited. The sub-score rule
 * picker is limited to rules tied to the task's bill. The save and submit buttons rewrite or clear
 * the recorded selections for the task id held in the page cache.
 */
package kd.ssc.task.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.credit.SubScoreRuleHelper;

/**
 * 任务阻断子规则设置窗体事件插件
 */
public class BackUpTaskBeakRuleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    private final static String SELECT_SUBSCORE_RULE = "selectsubscorerule";
    private final static String SELECTBREAKRULE = "selectbreakrule";
    private final static String TASK_QUALITY_DOCHECK = "task_quality_docheck";
    private final static String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
    private final static String TASK_QUALITY_DOREVIEW = "task_quality_doreview";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseData = this.getControl(SELECT_SUBSCORE_RULE);
        baseData.addBeforeF7SelectListener(this);
        this.addClickListeners("save","submit","submitandnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The taskid custom parameter must be present; its string form is parsed as a Long.
        Long taskid = Long.valueOf(showParam.getCustomParam("taskid").toString());
        // For the three check, rectify and review forms the records are read by the source task
        // instead of the opened task; every other form uses taskid directly.
        if(TASK_QUALITY_DOCHECK.equals(showParam.getFormId()) || TASK_QUALITY_DORECTITY.equals(showParam.getFormId()) || TASK_QUALITY_DOREVIEW.equals(showParam.getFormId())){
            //复盘任务或者是被驳回的质检任务
            taskid = Long.valueOf(showParam.getCustomParam("sourcetaskid").toString());
            setBreakRuleControl(taskid);
        }else{
            //初审或者复审的质检任务
            setBreakRuleControl(taskid);
        }
    }





    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String fromPage = (String) showParam.getCustomParam("from");
        Long taskid = Long.valueOf(showParam.getCustomParam("taskid").toString());
        String poolType = (String) showParam.getCustomParam("pooltype");
        String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
        String pageType = null;
        if(StringUtils.isEmpty(poolType)){
            pageType = poolType_Mytask;
        }else{
            pageType = poolType;
        }
        // The checkpoint panel is locked when the form is opened from admin or when the my-task
        // pool type is "2".
        IFormView view = this.getView();
        //检查点面板控制
        if("admin".equals(fromPage) || "2".equals(poolType_Mytask)){
            view.setEnable(false, "checkpointpanelap");
        }

        // The break-rule field can be edited only when the form is not opened from admin, the
        // my-task pool type is "1", and the form is none of the three quality forms; every other
        // combination locks it.
        if("admin".equals(fromPage)){
            view.setEnable(false, SELECTBREAKRULE);
        }else{
            if(StringUtils.isNotEmpty(poolType_Mytask) && "1".equals(poolType_Mytask)){
                if(TASK_QUALITY_DOCHECK.equals(showParam.getFormId()) || TASK_QUALITY_DORECTITY.equals(showParam.getFormId()) || TASK_QUALITY_DOREVIEW.equals(showParam.getFormId())){
                    //复盘任务或者是被驳回的质检任务
                    view.setEnable(false, SELECTBREAKRULE);
                }else{
                    view.setEnable(true, SELECTBREAKRULE);
                }
            }else{
                view.setEnable(false, SELECTBREAKRULE);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        // Only the sub-score rule picker is filtered, and its list filters are replaced by one id
        // filter built from the rules linked to this task's bill.
        if(SELECT_SUBSCORE_RULE.equals(baseData.getKey())){
            FormShowParameter showParam = this.getView().getFormShowParameter();
            Long taskid = Long.valueOf(showParam.getCustomParam("taskid").toString());
            String poolType = (String) showParam.getCustomParam("pooltype");
            // The pool type falls back to the my-task pool type when the plain parameter is empty,
            // the same fallback used after binding.
            if(StringUtils.isEmpty(poolType)){
                poolType = (String) showParam.getCustomParam("pooltype-mytask");
            }
            List<Long> billRelationSubScoreRule = getBillRelationSubScoreRule(taskid, poolType);
            QFilter typeFil = new QFilter("id","in",billRelationSubScoreRule );
            ListShowParameter listShowParam = (ListShowParameter) e.getFormShowParameter();
            listShowParam.getListFilterParameter().setQFilters(Collections.singletonList(typeFil));
        }
    }

    private void setBreakRuleControl(Long taskid){
        // The class name plus the method name serves as the query's algorithm key.
        String algoKey = BackUpTaskBeakRuleFormPlugin.class + ".setBreakRuleControl()";
        QFilter taskidFil = new QFilter("histaskid","=",  taskid);

        Set<Long> breakRules = new HashSet<>(8);
        Set<Long> subscorerules = new HashSet<>(8);

        // try-with-resources closes the DataSet after the loop, and the sets drop duplicate ids
        // when several records repeat a rule.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_crebreakrulerecord", "breakrule, subscorerule",
            new QFilter[]{taskidFil}, null)) {
            for (Row row : dSet) {
                breakRules.add(row.getLong("breakrule"));
                subscorerules.add(row.getLong("subscorerule"));
            }
        }

        IDataModel model = this.getModel();
        // Values are assigned between beginInit and endInit so they load as initial model data.
        // Each field is set only when at least one id was found; otherwise it keeps its current
        // value.
        model.beginInit();
        if (breakRules.size() > 0){
            this.getModel().setValue(SELECTBREAKRULE, breakRules.toArray());
        }

        if (subscorerules.size() > 0){
            this.getModel().setValue(SELECT_SUBSCORE_RULE, subscorerules.toArray());
        }
        model.endInit();
    }

    private List<Long> getBillRelationSubScoreRule(Long taskid, String pooltype){
        return SubScoreRuleHelper.getBillRelationSubScoreRuleByTask(taskid, pooltype);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        // Unlike the other handlers, which use the show parameters, this one reads the task id
        // from the page cache and parses it for whichever button was clicked.
        String taskId = this.getPageCache().get("taskid");
        // The multi-select field holds link rows, where fbasedataid_id is the id of each selected
        // sub-score rule.
        DynamicObjectCollection breakRules = (DynamicObjectCollection)this.getModel().getValue(SELECT_SUBSCORE_RULE);

        List<Long> breaskRuleIds = new ArrayList<>();
        for(DynamicObject dynObj : breakRules){
            breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
        }
        switch (fieldKey) {
            // Save deletes the task's records and then writes one per selected rule, so the table
            // mirrors the current selection without duplicates. For example, selecting rules 5 and
            // 7 when 5 was already stored leaves exactly two rows.
            case "save":
                //先刪除質檢規則，在插入到質檢規則抓錄表中
                deleteTempSubScoreRule(Long.valueOf(taskId));
                saveTempSubscoreRule(Long.valueOf(taskId), breaskRuleIds);
                break;
            case "submit": //提交
            case "submitandnext": //提交并新建下一张
                // Submitting only clears the task's records and writes nothing back.
                deleteTempSubScoreRule(Long.valueOf(taskId));
                break;
            default:
                break;
        }

    }

    /**
     * Each record carries only the task id and one sub-score rule, and breakrule is not set; an
     * empty list saves nothing.
     */
    private void saveTempSubscoreRule(Long taskid, List<Long> subScoreRuleIdList){
        List<DynamicObject> breakRecords = new ArrayList<>(10);
        for(Long subScoreRuleId : subScoreRuleIdList){
            DynamicObject breakRule = BusinessDataServiceHelper.newDynamicObject("task_crebreakrulerecord");
            breakRule.set("histaskid", taskid);
            breakRule.set("subscorerule", subScoreRuleId);
            breakRecords.add(breakRule);
        }
        if(breakRecords.size() > 0){
            SaveServiceHelper.save(breakRecords.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Removes every record for the task id, whether it holds a break-rule or a sub-score-rule
     * value.
     */
    private void deleteTempSubScoreRule(Long taskid){
        QFilter taskIdFilter = new QFilter("histaskid", "=", taskid);
        DeleteServiceHelper.delete("task_crebreakrulerecord", new QFilter[]{taskIdFilter});
    }

}
