/*
 * Lets the current user pull tasks from a shared service center's waiting pool into their own
 * processing queue. The OK button checks the requested count, then takes either the quality-check
 * path or the normal path; the normal path uses the distribution engine or the matching in this
 * class, depending on a task parameter. The in-class path loads the user's groups with their caps
 * and counts, loads the matching distribution rules, and queries candidate tasks. It then matches
 * tasks to rules while using up group capacity, assigns the chosen tasks to the user, and writes
 * state-change logs, workflow records and sample-library updates. The outcome is a message map
 * returned to the parent view, keyed "success", "parent" or "local"; getWordLoad4CurUserInPerGroup
 * must fill the group map before matchTask, which must fill task2GroupMap before setTaskValue
 * reads it.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.util.TaskWorkFlowUtil;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;

public class TaskAskFormPlugin extends AbstractFormPlugin {
    /**
     * Appended after each message in the in-class path so that several messages stay on separate
     * lines.
     */
    private static final char NEWLINE = '\n';

    private static final String TASK_DISRULEMETA = "task_disrule";
    private static final String TASK_USERGROUP = "task_usergroup";
    private static final Log log = LogFactory.getLog(TaskAskFormPlugin.class);
    /**
     * Task id to the group whose capacity matchTask used for it; setTaskValue copies this into the
     * task's usergroup, so a task id with no entry gets a null group.
     */
    private Map<Long, Long> task2GroupMap = new HashMap<>(32);
    /**
     * Per group, the user's task cap and current processing count; getWordLoad4CurUserInPerGroup
     * fills it and matchTask raises the count for each task it accepts.
     */
    private Map<Long, WorkerStatusPojo> group2WorkerStatusPojo = new HashMap<>(32);
    /**
     * Zero means not yet read; askTaskNew and askTaskOld read it from RequestContext if it is
     * still zero when they run.
     */
    private long currUserId = 0L;


    @Override
    public void initialize() {
        super.initialize();
        // 两个控件的点击事件,一个是工具栏,一个是按钮
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("okbtn");
        this.currUserId = RequestContext.get().getCurrUserId();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Stays false for any other control, a missing or non-positive count, or an exception
        // during the check, so no task is fetched in those cases.
        boolean passValidate = false;
        try {
            if ("okbtn".equalsIgnoreCase(key)) {
                Object taskNumObj = getModel().getValue("tasknum");
                if (taskNumObj == null) {
                    getView().showMessage(ResManager.loadKDString("请输入任务数", "TaskAskFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                    return;
                } else if ((int) taskNumObj <= 0) {
                    getView().showMessage(ResManager.loadKDString("仅能拉取大于0条的任务。", "TaskAskFormPlugin_1", "ssc-task-formplugin", new Object[0]));

                } else {
                    passValidate = true;
                }
            }
        } catch (Exception e) {
            getView().showMessage(String.format(ResManager.loadKDString("校验出错：%s", "TaskAskFormPlugin_2", "ssc-task-formplugin", new Object[0]), e.getMessage()));
            log.error("校验出错:" + e.getMessage(), e);
        }


        if (passValidate) {
            // Only the exact string "true" selects the quality path; null or any other value takes
            // the normal path.
            String isQuality = (String)this.getView().getFormShowParameter().getCustomParam("isQuality");
            if("true".equals(isQuality)){
                this.askQualityTask();
            }else {
                this.askTask();
            }

        }
    }

    public void askTask() {
        Integer taskNum = (Integer) getModel().getValue("tasknum");
        String sscIDStr = (String) this.getView().getFormShowParameter().getCustomParam("sscid.id");
        // The parent view reads the message map by key, and this form closes once the map is
        // handed back.
        Map<String, StringBuffer> askTaskRsMap = this.askTask(taskNum, sscIDStr);
        this.getView().returnDataToParent(askTaskRsMap);
        this.getView().close();

    }

    public void askQualityTask() {
        Integer taskNum = (Integer) getModel().getValue("tasknum");
        String sscIDStr = (String) this.getView().getFormShowParameter().getCustomParam("sscid.id");
        // The quality path always uses the distribution engine, whatever the enableDisRebuild
        // parameter says.
        Map<String, StringBuffer> askTaskRsMap = this.askTaskNew(taskNum, sscIDStr, true);
        this.getView().returnDataToParent(askTaskRsMap);;
        this.getView().close();

    }

    // 获取当前用户在各分群工单信息
    private void getWordLoad4CurUserInPerGroup() {
        // Each row pairs an enabled group with the current user's enabled entry in it;
        // curtasknum_e is that user's cap in the group.
        DynamicObjectCollection userGroups = QueryServiceHelper.query(TASK_USERGROUP, "id,entryentity.curtasknum_e", new QFilter("enable", "=", EnableStatusEnum.Enable.getValue())
                .and("entryentity.userfield", "=", currUserId)
                .and("entryentity.usestatus", "=", EnableStatusEnum.Enable.getValue()).toArray());
        if (userGroups == null) {
            return;
        }
        // 查询处理中的任务
        QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue()).and(new QFilter("personid", "=", this.currUserId));
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        if(stateExFilter != null) {
            disedTKFilter.and(stateExFilter);
        }
        DynamicObjectCollection processingTasks = QueryServiceHelper.query("task_task", "id,usergroup", new QFilter[]{disedTKFilter});
        // getLong returns a primitive, so every grouping key is a non-null Long and groupingBy
        // cannot fail on it.
        Map<Long, List<DynamicObject>> group2Tasks = processingTasks.stream().collect(Collectors.groupingBy(k -> k.getLong("usergroup")));

        for (DynamicObject userGroup : userGroups) {
            Long gId = userGroup.getLong("id");
            WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
            workerStatusPojo.setUserGroupId(gId);
            // Example: with a cap of 5 and 3 processing tasks in the group, matchTask can still
            // assign 2 tasks through this group.
            workerStatusPojo.setTaskUpper(userGroup.getInt("entryentity.curtasknum_e"));
            List<DynamicObject> tasks = group2Tasks.get(gId);
            workerStatusPojo.setTaskTotal(tasks != null ? tasks.size() : 0);
            group2WorkerStatusPojo.put(gId, workerStatusPojo);
        }
    }

    public Map<String, StringBuffer> askTask(Integer taskNum, String sscIDStr) {
        // Only the exact value "true" selects the distribution engine; any other value, including
        // none, uses the in-class matching.
        String strEnableDisRebuild = TaskParamHelper.getTaskParamByName("enableDisRebuild");
        if( "true".equals(strEnableDisRebuild)) {
            return this.askTaskNew(taskNum, sscIDStr,false);
        }else{
            return this.askTaskOld(taskNum, sscIDStr);
        }
    }

    private Map<String, StringBuffer> askTaskNew(Integer taskNum, String sscIDStr, boolean isQuality) {
        // Covers callers that reach this method without initialize having set the id.
        if (this.currUserId == 0L) {
            this.currUserId = RequestContext.get().getCurrUserId();
        }
        Map<String, StringBuffer> checkMsgMap = new HashMap<>();
        StringBuffer msg = new StringBuffer();
        List<Long> successTaskIds = new ArrayList<>();
        // Built fresh on every call, so adding conditions below only changes this request's
        // filter; and() is used for its effect on the filter, as elsewhere in this class.
        QFilter askTaskExtQFilter = this.getAskTaskExtQFilter();
        try {
            // A null or non-numeric id throws NumberFormatException here and ends up as the
            // generic error message, unlike getSscID, which falls back to -1.
            Long sscId = Long.valueOf(sscIDStr);
            if (isQuality) {
                // 质检任务
                askTaskExtQFilter.and( new QFilter("qualitysamplelibrary",">", 0));
                successTaskIds = Distribution.askTaskDistribution(this.currUserId, sscId, askTaskExtQFilter, taskNum);
            } else {
                // 工单
                askTaskExtQFilter.and( new QFilter("qualitysamplelibrary","=", 0));
                successTaskIds = Distribution.askTaskDistributionFast(this.currUserId, sscId, askTaskExtQFilter, taskNum);
            }
        } catch (Exception e) {
            log.error("主动获取任务失败：" + e.getMessage(), e);
            // A KDException message is shown to the user as it is; any other exception gets a
            // generic message, and both are returned under "parent".
            if (e instanceof KDException) {
                msg.append(e.getMessage());
                checkMsgMap.put("parent", msg);
                return checkMsgMap;
            } else {
                msg.append(ResManager.loadKDString("发生异常，请联系管理员排查处理。", "TaskAskFormPlugin_7", "ssc-task-formplugin", new Object[0]));
                checkMsgMap.put("parent", msg);
                return checkMsgMap;
            }
        }
        // An empty result is reported under "parent", a non-empty one under "success" with the
        // count.
        if (successTaskIds.isEmpty()) {

            msg.append(ResManager.loadKDString("暂无符合条件的任务，或已达到处理中任务上限。", "TaskAskFormPlugin_4", "ssc-task-formplugin", new Object[0]));
            checkMsgMap.put("parent", msg);
        } else {
            msg.append(String.format(ResManager.loadKDString("成功获取%s条任务。", "TaskAskFormPlugin_5", "ssc-task-formplugin", new Object[0]), successTaskIds.size()));
            checkMsgMap.put("success", msg);
        }
        return checkMsgMap;
    }

    private Map<String, StringBuffer> askTaskOld(Integer taskNum, String sscIDStr) {
        if (this.currUserId == 0L) {
            this.currUserId = RequestContext.get().getCurrUserId();
        }
        Map<String, StringBuffer> checkMsgMap = new HashMap<>();
        StringBuffer checkMsg = new StringBuffer();
        // 获取当前用户相关分群工单信息
        this.getWordLoad4CurUserInPerGroup();
        //  获取用户相关分群的任务分配规则
        ArrayList<CusDisrulePojo> disRulePOJOs = this.getDisRules(sscIDStr);
        // Rules are missing when the user belongs to no group or no enabled rule covers those
        // groups; the buffer is stored before the text is appended, so the stored entry still
        // holds the message.
        if (disRulePOJOs == null || disRulePOJOs.isEmpty()) {
            checkMsgMap.put("local", checkMsg);
            checkMsg.append(ResManager.loadKDString("没有符合你的任务分配规则，不能获取任务。", "TaskAskFormPlugin_3", "ssc-task-formplugin", new Object[0])).append(NEWLINE);
        } else {// 从待分配任务池中匹配已有规则并获取符合条件的任务
            // 构建任务查询过滤条件
            QFilter taskBaseFilter = this.buildDisTaskBaseFilter();
            ORM orm = ORM.create();
            Set<Long> ids = new HashSet<>();

            // Sorted by tasklevelid.priority and then createtime, so rows earlier in that order
            // use up group capacity first during matching.
            DataSet backTaskDS = orm.queryDataSet(this.getClass().getName() + ".query disrule", "task_task",
                    "id,receivetime,expirestate,personid,pooltype,assignid,subject,source,billtype,billtype.id,tasktypeid,tasktypeid.id,creator.id,orgid,billid,sourcetaskid,qualitysamplelibrary.id,autoprocess,billnumber",
                    new QFilter[]{taskBaseFilter}, "tasklevelid.priority,createtime");
            try {
                // 过滤匹配的任务
                DynamicObjectCollection taskDynaColl = ORMUtil.toDynamicObjectCollection(backTaskDS, "task_task");
                // 获取任务对应分群
                taskDynaColl = this.matchTask(disRulePOJOs, taskDynaColl);
                // The result of TaskApprevalHelper.getTasks, given the current user and the
                // requested count, is the set of tasks that is assigned below.
                taskDynaColl = TaskApprevalHelper.getTasks(taskDynaColl, RequestContext.get().getCurrUserId(), taskNum);
                // This message makes the result go out under "parent" instead of "success".
                if (taskDynaColl.size() == 0) {
                    checkMsg.append(ResManager.loadKDString("暂无符合条件的任务，或已达到处理中任务上限。", "TaskAskFormPlugin_4", "ssc-task-formplugin", new Object[0])).append(NEWLINE);
                }
                for (DynamicObject disTask : taskDynaColl) {
                    ids.add(disTask.getLong("id"));
                }
            } finally {
                // Closed in finally so the DataSet is freed even when matching throws.
                backTaskDS.close();
            }
            // 设置这些任务的处理人并加入到状态改变日志
            QFilter toDisfilter = new QFilter("id", "in", ids);
            DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task",
                    "id,receivetime,state,expirestate,personid,pooltype,tasktypeid,billtype,orgid,assignid,subject,source,usergroup,sscid,qualitysamplelibrary.id,orignalperson,firstreceivetime",
                    new QFilter[]{toDisfilter});
            List<DynamicObject> stateChangeDyObjlist = new ArrayList<>();
            Set<Long> sampleLibIds=new HashSet<>();
            StringBuffer sucessMsg = new StringBuffer();
            for (DynamicObject disTask : tasks) {
                // Read before setTaskValue overwrites the state, so the log records the actual
                // change from old state to new state.
                String oldState = disTask.getString("state");
                 setTaskValue(disTask);
                // 把状态日志加入到列表中等待后面进行保存
                 addSateChange(stateChangeDyObjlist, disTask, oldState, orm);
                // 执行审批任务处理信息
                if(isWfWork(disTask)){
                    TaskWorkFlowUtil.updateWfMsg(disTask, false);
                    updateWfState(disTask);//更新流程任务状态和专家
                    updateWfAuditMsg(disTask);//更新一级审核
                }
                // The set removes duplicates when several chosen tasks share one sample library.
                if(disTask.getLong("qualitysamplelibrary.id") > 0){//质检任务
                    sampleLibIds.add(disTask.getLong("qualitysamplelibrary.id"));
                }

            }

            // Tasks are saved first, then the state logs are inserted and the sample libraries
            // updated; none of this happens when no task was loaded.
            if (tasks.length > 0) {
                SaveServiceHelper.save(tasks);
                orm.insert(stateChangeDyObjlist);
                QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibIds);
                sucessMsg.append(String.format(ResManager.loadKDString("成功获取%s条任务。", "TaskAskFormPlugin_5", "ssc-task-formplugin", new Object[0]), tasks.length));
            }
            // checkMsg only has text here when matching found nothing; otherwise the count message
            // goes out under "success" and the workload view is refreshed with the assigned tasks.
            if (checkMsg.length() > 0) {
                checkMsgMap.put("parent", checkMsg);
            } else {
                checkMsgMap.put("success", sucessMsg);
                //更新工作量分配视图
                OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(tasks, this.getView());
            }
        }
        return checkMsgMap;
    }

    private boolean isWfWork(DynamicObject taskDynObj) {
        String wfTaskId = taskDynObj.getString("assignid");
        return StringUtils.isNotEmpty(wfTaskId);
    }

    private void updateWfState(DynamicObject taskDynObj) {
        TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[]{taskDynObj}, ResManager.loadKDString("一级审批", "TaskAdministrateListPlugin_46", "ssc-task-formplugin", new Object[0]));
    }

    private void updateWfAuditMsg(DynamicObject taskDynObj) {
        // The primary key is cast to Long, so a task whose key has another type throws here.
        Long taskid = (Long)taskDynObj.getPkValue();
        QFilter taskIdFilter = new QFilter("taskid", "=", taskid);
        // Every audit node row of this task is moved to the new handler, stamped with the current
        // time and set to in-process; the save happens only when such rows exist.
        DynamicObject[] updateRecords = BusinessDataServiceHelper.load("task_partaskinstnode", "personid,dealdate,taskstate", new QFilter[]{taskIdFilter});
        if(updateRecords.length > 0) {
            for(DynamicObject updateRecord : updateRecords){
                updateRecord.set("personid", taskDynObj.getLong("personid"));
                updateRecord.set("dealdate", new Date());
                updateRecord.set("taskstate", AuditStateEnum.INPROCESS.getState());
            }
            SaveServiceHelper.save(updateRecords);
        }

    }

    public void setTaskValue(DynamicObject disTask) {
        // One timestamp is shared by receivetime and firstreceivetime, so both match on a first
        // receipt.
        Date date = new Date();
        disTask.set("receivetime",date);
        // A non-quality task that was received before keeps its original firstreceivetime; quality
        // tasks never have it set here.
        if (disTask.getLong("qualitysamplelibrary.id") == 0L && disTask.getDate("firstreceivetime") == null) {//非质检任务
            disTask.set("firstreceivetime", date);
        }
        int expireState = 1;
        disTask.set("expirestate",expireState);
        disTask.set("personid", this.currUserId);
        int poolType = 1;
        disTask.set("pooltype", poolType);
        long qualitysamplelibraryid= disTask.getLong("qualitysamplelibrary.id");
        // Quality tasks go to the checking state and record the current user in orignalperson; all
        // others go to the to-be-audited state.
        if (qualitysamplelibraryid > 0){
            disTask.set("state",TaskStateEnum.CHECKING.getValue()); // 待质检
            disTask.set("orignalperson", this.currUserId);//质量检查人

        }else {
            disTask.set("state", TaskStateEnum.TO_BE_AUDIT.getValue()); // 待审核
        }
        // Uses the group chosen in matchTask; outside askTaskOld nothing fills the map, so the
        // group becomes null.
        disTask.set("usergroup",task2GroupMap.get(disTask.getLong("id")));
    }


    public void addSateChange(List<DynamicObject> stateChangeDyObjlist, DynamicObject disTask, String oldState, ORM orm) {
        // Created in memory only; the caller inserts the whole list in one call after it saves the
        // tasks.
        DynamicObject stateChangeDyObj = orm.newDynamicObject("task_statechange");
        stateChangeDyObj.set("jobid", disTask.get("id"));
        // 设置当前状态
        stateChangeDyObj.set("newjobstate", disTask.get("state"));
        // 设置上个状态
        stateChangeDyObj.set("oldjobstate", oldState);
        // 设置处理时间
        stateChangeDyObj.set("changetime", new Date());
        // 设置处理人
        stateChangeDyObj.set("operatorid", this.currUserId);
        // 设置分配给
        stateChangeDyObj.set("allocatedpersonid", RequestContext.get().getCurrUserId());
        // 设置操作类型
        stateChangeDyObj.set("operation", 6);
        // 设置任务类型
        stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
        // 设置单据类型
        stateChangeDyObj.set("billtype", disTask.get("billtype"));
        stateChangeDyObjlist.add(stateChangeDyObj);
    }

    private QFilter buildDisTaskBaseFilter() {
        // 待分配的工单
        QFilter toDisfilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // Tasks whose distribution failed are eligible along with those still waiting to be
        // distributed.
        QFilter stateFilter = new QFilter("state", "in", new String[]{TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.DIS_EXCEPTION.getValue()});
        // 根据服务中心过滤
        String sscIDStr = (String) this.getView().getFormShowParameter().getCustomParam("sscid.id");
        // An unparsable or missing center id becomes -1 here instead of throwing.
        QFilter sscQFilter = new QFilter("sscid", "=", getSscID(sscIDStr));

        //根据获取任务类型过滤
        QFilter askTaskExtQFilter = this.getAskTaskExtQFilter();

        return toDisfilter.and(stateFilter).and(sscQFilter).and(askTaskExtQFilter);
    }

    /**
     * 获取过滤信息，扩展有两种：
     * 1.单据类型分组获取
     * 2.单据类型获取
     */
    @NotNull
    private QFilter getAskTaskExtQFilter() {

        // The condition "1" = 1 is always true, so without custom params this filter restricts
        // nothing.
        QFilter qFilter = new QFilter("1", "=", 1);
        List<Object> taskbillType = (List<Object>) this.getView().getFormShowParameter().getCustomParam("taskbillType");
        if (CollectionUtils.isNotEmpty(taskbillType)) {
            // A bill type group list replaces the always-true condition outright.
            qFilter = new QFilter("billtype.group", "in", taskbillType);
        }
        Long taskbill = (Long) this.getView().getFormShowParameter().getCustomParam("taskbill");
        if (taskbill != null) {
            // Added on top of any group filter, so both must hold; for example groups [A, B] with
            // bill type X gives billtype.group in (A, B) and billtype = X.
            qFilter.and(new QFilter("billtype", "=", taskbill));
        }
        return qFilter;
    }

    private Long getSscID(String sscIDStr) {
        // Returns -1 for a null or non-numeric string.
        return NumberUtils.toLong(sscIDStr, -1);
    }

    // 过滤出满足规则的任务
    private DynamicObjectCollection matchTask(ArrayList<CusDisrulePojo> disRulePOJOs, DynamicObjectCollection taskCollection) {
        // The helpers below get the whole candidate array so that prepareData can load their data
        // once, before the loop over each task.
        DynamicObject[] taskArray = new DynamicObject[taskCollection.size()];
        taskCollection.toArray(taskArray);
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(taskArray);
        applyCreditLevel.prepareData();
        BillCusFilter billCusFilter = new BillCusFilter();
        billCusFilter.prepareData();

        QulityJob qulityJob = new QulityJob(taskArray);
        qulityJob.prepareData();

        // Read again from RequestContext; the checks against the task creator and the quality
        // source person use this value, not currUserId.
        long curUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection matchedTasks = new DynamicObjectCollection();
        for (DynamicObject task : taskCollection) {
            // An exception while matching one task logs that task's id and skips it; the remaining
            // tasks are still matched.
            try {
                // A user may not quality-check a task whose source person they are.
                if (task.getLong("qualitysamplelibrary.id") > 0 && curUserId == qulityJob.getQjobSourcePerson(task)) {//质检规则下，不能质检自己的任务
                    continue;
                }
                // Outside quality checking, users may not take tasks they created, unless the bill
                // type allows any applicant.
                if (task.getLong("qualitysamplelibrary.id") == 0 //非质检规则下，不能领取自己创建的任务
                        && !billCusFilter.isAllowAnyApplier(task.getLong("billtype.id")) //允许任意申请人的单据类型不过滤
                        && Long.valueOf(curUserId).equals(task.getLong("creator.id"))) {
                    continue;
                }
                // Rules are tried in the order getDisRules returns them, sorted by priority; the
                // first rule that matches and has capacity wins, through the break below.
                for (CusDisrulePojo disRule : disRulePOJOs) {
                    // 任务类型匹配
                    long taskType = task.getLong("tasktypeid");
                    // For automatically audited quality jobs, the source task's type is used
                    // instead, but only when it is greater than -1.
                    if (qulityJob.isAutoAdtQJb(task)){
                        long hisTaskType = qulityJob.getQjobSourceType(task);
                        if (hisTaskType > -1 ){
                            taskType = hisTaskType;
                        }
                    }
                    if (taskType != disRule.getTaskTypeId()) {
                        continue;
                    }
                    // 单据过滤
                    // 1. 单据类型匹配
                    boolean billMatched = false;
                    for (BillTypeCusFilterPojo billTypeCusFilterPojo : disRule.getBillTypeCusFilterList()) {
                        // A bill entry matches only if the bill type is equal and both the
                        // credit-level and the custom filter JSON accept the task.
                        if (task.getLong("billtype") == billTypeCusFilterPojo.getBillType()
                                && applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson())
                                && billCusFilter.match(task, billTypeCusFilterPojo.getFilterrulejson(), disRule.getId())
                                ) {// 根据单据匹配到则不再匹配规则中的其他单据
                            billMatched = true;
                            break;
                        }
                    }
                    if (!billMatched) {
                        continue;
                    }

                    // 2. 命中的单据类型中的任务工单加入到分群的组织计数中
                    boolean matched = false;
                    for (OrgSetUserGroupPojo orgSetUserGroupPojo : disRule.getOrgSetUserGroupPojoList()) {
                        // Example: a group with cap 5 and count 4 accepts the task and its count
                        // becomes 5, so the next task goes to another enabled group entry or to
                        // the next rule.
                        if (orgSetUserGroupPojo.isEnable() && orgSetUserGroupPojo.getOrgSet().contains(task.getLong("orgid"))) {
                            Long gId = orgSetUserGroupPojo.getGroup();
                            WorkerStatusPojo workerStatusPojo = group2WorkerStatusPojo.get(gId);
                            if (workerStatusPojo != null &&
                                    workerStatusPojo.getTaskTotal() < workerStatusPojo.getTaskUpper()) {
                                matched = true;
                                workerStatusPojo.setTaskTotal(workerStatusPojo.getTaskTotal() + 1);
                                task2GroupMap.put(task.getLong("id"), gId);
                                break;
                            }
                        }
                    }
                    if (matched) {
                        matchedTasks.add(task);
                        break;
                    }
                }
            } catch (Exception e) {
                // Logged at info level with only the task id; the exception itself is not written.
                log.info("主动获取任务异常：" + task.get("id"));
            }
        }
        return matchedTasks;
    }

    // 获取当前用户相关分群的分配规则
    private ArrayList<CusDisrulePojo> getDisRules(String sscIDStr) {
        List<Long> groupIDs = this.getGroupIncludeCurrentUser();
        if (groupIDs.isEmpty()) {
            // A null return is handled by askTaskOld in the same way as an empty rule list.
            return null;
        }
        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();

        // Selects rules that name any of the user's groups in the requested service center,
        // limited to enabled rules and loaded in priority order.
        QFilter userFilter = new QFilter("entryentity1.usergroup", "in", groupIDs).and(new QFilter("ssccenter", "=", getSscID(sscIDStr)));
        DynamicObject[] taskDisRules = BusinessDataServiceHelper.load(TASK_DISRULEMETA, "id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,entryentity.billtype,entryentity.billtype.externalerp.number,entryentity.filterrulejson_tag,entryentity.filterrulejson,entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson," +
                        "entryentity1.orgrange,entryentity1.usergroup", new QFilter[]{userFilter, disruleEnbaleQFilter},
                "priority");
        return CusDisrulePojo.buildDisRulePOJOListIncludeGroups(taskDisRules, groupIDs);
    }

    // 获取当前用户相关分群ID
    private List<Long> getGroupIncludeCurrentUser() {
        ORM orm = ORM.create();
        // The string user id is parsed to Long, so a non-numeric id throws here; the enable
        // conditions are the same as in getWordLoad4CurUserInPerGroup.
        QFilter userFilter = new QFilter("entryentity.userfield", "=", Long.valueOf(RequestContext.get().getUserId()));
        userFilter.and("enable", "=", EnableStatusEnum.Enable.getValue()).and("entryentity.usestatus", "=", EnableStatusEnum.Enable.getValue());
        List<Long> groupIDs = new ArrayList<>();
        DataSet groupDS = orm.queryDataSet(this.getClass().getName() + ".query usergroup", TASK_USERGROUP, "id", new QFilter[]{userFilter});
        try {
            for (Row row : groupDS) {
                groupIDs.add(row.getLong("id"));
            }
        } finally {
            // Closed in finally so the DataSet is freed even if reading a row throws.
            groupDS.close();
        }
        return groupIDs;
    }
}
