/*
 * Moves a finished approval task out of the live task table into history storage and records the
 * data that goes with it. updateStateAndRecord drives the main path in this order. It sets the new
 * state on the loaded task in memory, copies that task into a task_taskhistory row and deletes the
 * live row, and links the history row to its workflow task. It then copies the task's state
 * changes, plus one new change for this action, into the history state table, and copies the
 * extension parameters and prediction outcomes. Last, it may queue a satisfaction-evaluation row.
 * The string map passed through these steps carries the command's parameters, such as the opinion,
 * the internal message, the decision item and the withdrawal text. The other public helpers build
 * a success result, send checkpoint results and credit deductions to other services, and group
 * task ids by service centre so that delete and insert sync events can be sent.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.util.SSCBosUtil;

/**
 * approve success业务类
 */
public class TaskApproveSuccessHelper {

    /**
     * Shared by every static method here; the workflow link, evaluation and prediction steps catch
     * their own exceptions and only log them, so those steps never stop an approval.
     */
    private static final Log log = LogFactory.getLog(TaskApproveSuccessHelper.class);

    /**
     * 成功的返回参数
     * @param data data
     * @return  经过封装的返回参数
     */
    public static Map<String, Object> getSuccessResult(final Map<String, Object> data) {
        // 默认成功
        final Map<String, Object> resultMap = new HashMap<>(8);
        // The flag is stored as the text "true", not as a Boolean.
        resultMap.put("success", "true");
        // The data map is stored as given, even when it is null.
        resultMap.put("data", data);
        return resultMap;
    }

    /**
     * 更新任务完成时间
     * @param taskIds id
     */
    public static void calCompletedTime(List<Long> taskIds) {
        // The completion time for every id in the list is worked out in one call to
        // CalRemainingTime.
        CalRemainingTime cal = new CalRemainingTime();
        cal.calCompletedTimeOfTaskApprove(taskIds);
    }

    /**
     * 更新状态并记录
     * @param key command key
     * @param taskid  task id
     * @param map  map参数
     * @return  返回历史任务id
     */
    public static long updateStateAndRecord(String key, Long taskid, Map<String, String> map) {
        // 更新任务的状态
        final DynamicObject task = updateTaskStatus(key, taskid, map);
        // updateTaskStatus returns null only when no task_task row has this id; the exception is
        // thrown before any history data is written.
        if (task == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有查询到ID为“%1$s”的任务。",
                    "TaskApproveSuccessHelper_0", "ssc-task-formplugin"), taskid));
        }
        // 将任务表的数据插入历史任务表
        final boolean deleteTask = true;
        // The state set by updateTaskStatus is never saved to task_task itself. It reaches storage
        // only through this history copy, after which the live row is deleted because deleteTask
        // is true.
        DynamicObject taskHis = insertDataToHistoryTask(taskid, task, deleteTask, map);
        //在工作流任务关系表插入数据
        insertWFTask(taskHis);

        // The history row's id becomes the jobid of the copied state records and the taskid of the
        // copied extension parameters.
        long hisID = taskHis.getLong("ID");
        // 创建状态变更
        DynamicObject auditStateChange = createAuditStateChange(key, taskid, map);
        // 将状态变更数据插入历史状态表（含附件）
        insertDataToHistoryState(taskid, hisID, auditStateChange, deleteTask);
        // 将任务扩展参数插入历史扩展参数表
        insertTaskHistExtParam(taskid, hisID);
        // 更新审核预测结果
        updatePredictResult(taskHis, map);

        // Runs after the live row is deleted, so it works from the in-memory task; its own
        // failures are caught inside and do not change the returned id.
        insertEvaluateIntermediate(taskid, task);
        return hisID;
    }

    /**
     * Adds one som_evaluating_data row for the task's bill unless the enableevaluate setting is
     * off or the bill already has a row in the evaluated state. The new row is in the initial
     * state unless the bill already has a row in the evaluating state; in that case the new row is
     * also evaluating and reuses the earlier waitevaluatetime. Every exception, including a number
     * format error or a missing sscid or orgid reference, is only logged.
     */
    public static void insertEvaluateIntermediate(long taskId, DynamicObject task) {
        try {
            boolean enableEvaluate = getEnableEvaluateParam();
            if (!enableEvaluate) {
                log.info("enableevaluate param not open,taskId:{}", taskId);
                return;
            }
            // billid is read as text and parsed; a non-numeric value throws NumberFormatException,
            // which the catch below logs.
            long billId = Long.parseLong(task.getString("billid"));
            String billNo = task.getString("billnumber");
            QFilter filter = new QFilter("billid", "=", billId);
            QFilter evaluatedFilter = new QFilter("status", "=", EvaluateStatusEnum.EVALUATED_STATE.getStatus());
            // A bill that already has an evaluated row gets no new row, however many tasks it
            // passes through.
            if (QueryServiceHelper.exists("som_evaluating_data", new QFilter[]{filter, evaluatedFilter})) {
                log.info("bill evaluated id:{},taskId:{}", billId, taskId);
                return;
            }
            String status = EvaluateStatusEnum.INIT_STATE.getStatus();
            QFilter evaluatingFilter = new QFilter("status", "=", EvaluateStatusEnum.EVALUATING_STATE.getStatus());
            // queryOne gives one matching row or null, and only waitevaluatetime is read from it.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("som_evaluating_data", "waitevaluatetime", new QFilter[]{filter, evaluatingFilter});
            DynamicObject evaluateIntermediate = BusinessDataServiceHelper.newDynamicObject("som_evaluating_data");
            evaluateIntermediate.set("taskid", taskId);
            evaluateIntermediate.set("billid", billId);
            evaluateIntermediate.set("billno", billNo);
            long personId = task.getLong("personid.id");
            // A personid of 0 means the task has no handler, so the current user is recorded
            // instead, as insertDataToHistoryTask also does for the history row.
            if(personId == 0) {
                personId  = RequestContext.get().getCurrUserId();
            }
            evaluateIntermediate.set("handlerid", personId);
            evaluateIntermediate.set("entitynumber", task.getString("billtype.bindbill.number"));
            // An existing evaluating row for the bill makes this row evaluating as well, instead
            // of the initial state set above.
            if (dynamicObject != null) {
                status = EvaluateStatusEnum.EVALUATING_STATE.getStatus();
                // 在审核环节多次进入等待评价，以第一次进入为准
                evaluateIntermediate.set("waitevaluatetime", dynamicObject.getDate("waitevaluatetime"));
            }
            evaluateIntermediate.set("status", status);
            // A task without an sscid or orgid reference makes getDynamicObject return null here,
            // and the resulting exception is logged by the catch.
            evaluateIntermediate.set("sscid", task.getDynamicObject("sscid").getLong("id"));
            evaluateIntermediate.set("org", task.getDynamicObject("orgid").getLong("id"));
            evaluateIntermediate.set("billtype", task.getLong("billtype.id"));
            evaluateIntermediate.set("createtime", new Date());
            // createtime is the server time of this call, not of the approval command.
            SaveServiceHelper.save(new DynamicObject[]{evaluateIntermediate});
        } catch (Exception e) {
            // The bill id is read again here because billId may not have been parsed yet when the
            // exception was thrown.
            log.error("bill evaluated id:{},taskId:{},e:{}", task.getString("billid"), taskId, e);
        }
    }
    /**
     * Evaluation counts as enabled only when the setting holds a real Boolean true; a missing
     * value, null or a non-Boolean value such as the text "true" all give false.
     */
    public static boolean getEnableEvaluateParam() {
        Object params = SSCBosUtil.getSscSettingInfo("enableevaluate", false);
        if (params != null) {
            if (params instanceof  Boolean) {
                return (Boolean) params;
            }
        }
        return false;
    }


    /**
     * 根据key更新任务状态
     * @param key key
     * @param taskId taskId
     * @param map  参数
     * @return  task
     */
    private static DynamicObject updateTaskStatus(final String key, final Long taskId, final Map<String, String> map) {
        // Each of these keys may be missing from the map, which gives null; innermsg is then
        // written as null, and operatorId is skipped when empty.
        String innermsg = map.get("innermsg");
        String apprevalmessage = map.get("opinion");
        String decisionitem = map.get("decisionitem");
        String operatorId = map.get("operatorId");
        // 加载任务单
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        // When no row has this id, the null is returned unchanged and the caller throws.
        if (task != null) {
            // 将任务置为完成状态
            task.set("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
            // 根据key判断任务状态
            if ("bd_nopass".equals(key) || "bar_repulse".equals(key)) {
                // 将任务置为审核不通过状态
                task.set("state", TaskStateEnum.AUDIT_NOTPASSED.getValue());
            } else if ("bar_pass".equals(key)) {
                // 将任务置为审核通过状态
                task.set("state", TaskStateEnum.AUDIT_PASSED.getValue());
            }
            // 根据决策项将任务置为审核不通过状态
            if ("1".equals(decisionitem) || "2".equals(decisionitem) || "4".equals(decisionitem)) {
                // Decision items "1", "2" and "4" override the key's result. For example, key
                // bar_pass with decisionitem "2" ends as AUDIT_NOTPASSED. Unlike
                // createAuditStateChange, the key check above does not include bar_repulse_mytask,
                // so for that key only the decision item can change the state.
                task.set("state", TaskStateEnum.AUDIT_NOTPASSED.getValue());
            }
            // 记录完成时间
            task.set("completetime", new Date());
            // 内部备注赋值
            task.set("innermsg", innermsg);

            // 审批意见赋值
            task.set("apprevalmessage", apprevalmessage != null && apprevalmessage.length() > 2000 ?
                    apprevalmessage.substring(0, 2000) : apprevalmessage);
            // 处理人赋值
            if (StringUtils.isNotEmpty(operatorId)) {
                // A non-numeric operatorId throws NumberFormatException, which nothing here
                // catches, so updateStateAndRecord stops before any history row is written.
                task.set("operatorId", Long.parseLong(operatorId));
            }
        }

        // The task is returned with its changes unsaved; its live row is removed later by
        // insertDataToHistoryTask.
        return task;
    }

    /**
     * 将任务表的数据插入历史任务表
     * @param taskId  任务id
     * @param taskData  任务实体
     * @param deleteTask 是否删除任务
     * @param map  map参数
     * @return  历史任务
     */
    public static DynamicObject insertDataToHistoryTask(final Long taskId, final DynamicObject taskData,
        final boolean deleteTask, final Map<String, String> map) {

        // Builds a new history row from the task's fields, lets values from the map override some
        // of them, saves it, and then deletes the live row when deleteTask is true. Because the
        // save comes first, the live row is deleted only after its history copy has been written.
        ORM orm = ORM.create();
        DynamicObject historyTask = orm.newDynamicObject("task_taskhistory");

        historyTask.set("sourcetaskid", taskId);
        // decisionitem is stored as text. decisionitemid, when present, is parsed into
        // decisionitemnew, and a non-numeric value throws.
        historyTask.set("decisionitem", map.get("decisionitem"));
        if (map.get("decisionitemid") != null) {
            historyTask.set("decisionitemnew", Long.parseLong(map.get("decisionitemid")));
        }
        // nodeItemId is stored as a string, or null when the map lacks it.
        String itemId = map.get("nodeItemId");
        historyTask.set("itemid",itemId);
        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("state", taskData.get("state"));
        historyTask.set("innermsg", taskData.get("innermsg"));
        historyTask.set("billnumber", taskData.get("billnumber"));
        // This copy from the task can be replaced below by the map's opinion.
        historyTask.set("apprevalmessage", taskData.get("apprevalmessage"));

        final long personid = taskData.getLong("personid.id");
        // With no handler, receivetime and completetime are both set to now and the current user
        // becomes the handler; otherwise all three are copied from the task.
        if (personid == 0) {    // 如果没有处理人，完成时间、接收时间都设置为当前时间，处理人设置为当前用户
            RequestContext requestContext = RequestContext.get();
            final Long currentUserId = Long.valueOf(requestContext.getUserId());
            historyTask.set("receivetime", new Date());
            historyTask.set("completetime", new Date());
            historyTask.set("personid", currentUserId);
        } else {
            historyTask.set("receivetime", taskData.get("receivetime"));
            historyTask.set("completetime", taskData.get("completetime"));
            historyTask.set("personid", taskData.get("personid"));
        }
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", taskData.get("pooltype"));
        historyTask.set("expirestate", taskData.get("expirestate"));
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("applytime", taskData.get("applytime"));
        historyTask.set("createtime", taskData.get("createtime"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("costwaittime", taskData.get("costwaittime"));
        historyTask.set("resttime", taskData.get("resttime"));
        // waittime is reset to zero in the history row whatever the task held.
        historyTask.set("waittime", new BigDecimal(0));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));
        historyTask.set("pausewaittime", taskData.get("pausewaittime"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("billlongid", taskData.get("billlongid"));
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));

        //审核不通过才需要保存unpassreasondesc字段
        String state = taskData.getString("state");
        // The state compared here is the one updateTaskStatus set in memory, so only tasks that
        // end as not passed keep their unpassed reason.
        if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        }

        historyTask.set("imagenumber", taskData.get("imagenumber"));

        // Each new history row starts with iscalculated set to "0".
        historyTask.set("iscalculated", "0");

        historyTask.set("orglongnumber", taskData.get("orglongnumber"));

        // A non-empty innermsg in the map replaces the task's value; an empty one keeps the task's
        // value.
        if (StringUtils.isNotEmpty(map.get("innermsg"))) {
            historyTask.set("innermsg", map.get("innermsg"));
        }
        if (StringUtils.isNotEmpty(map.get("opinion"))) {
            final String opinion = map.get("opinion");
            // This uses the same 2000-character limit as updateTaskStatus; for example, a
            // 2500-character opinion keeps its first 2000 characters.
            historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        }
        // 任务因审核不通过而终止时，历史任务的"未通过原因"应该被命令的"撤回原因"覆盖
        if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)
            && StringUtils.isNotEmpty(map.get("withdrawal"))) {

            // For not-passed tasks, a non-empty withdrawal text replaces the reason copied from
            // the task above.
            historyTask.set("unpassreasondesc", map.get("withdrawal"));
        }

        historyTask.set("matchrule", taskData.get("matchrule"));
        historyTask.set("autoprocessresult", taskData.get("autoprocessresult"));

        // operatorId holds the value updateTaskStatus set when the command supplied one.
        historyTask.set("operatorId", taskData.get("operatorId"));

        // 获取业务信息实体数据
        setBillInfoEntry(taskData, historyTask);

        // The workgroup is not copied from the task; DataHelper looks it up from the task's user
        // group id.
        historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[]{historyTask});

        // 删除任务
        if (deleteTask) {
            QFilter taskIDQfilter = new QFilter("id", "=", taskId);
            // This deletes only the row with this id; the task's state changes and extension
            // parameters are handled by later steps.
            DeleteServiceHelper.delete("task_task", new QFilter[]{taskIDQfilter});
        }
        // The returned object is the saved history row, which callers use for its id, assignid and
        // state.
        return historyTask;
    }

    /**
     * Adds one history entry row for each billinfoentry row of the task, in the same order,
     * copying only cost department, expense item, amount and supplier; an empty collection adds
     * nothing.
     */
    private static void setBillInfoEntry(DynamicObject taskData, DynamicObject historyTask) {
        DynamicObjectCollection billInfoEntry = taskData.getDynamicObjectCollection("billinfoentry");
        DynamicObjectCollection hisBillInfoEntry = historyTask.getDynamicObjectCollection("billinfoentry");
        for (DynamicObject dynObj : billInfoEntry) {
            DynamicObject hisDynObj = hisBillInfoEntry.addNew();
            hisDynObj.set("costdept", dynObj.get("costdept"));
            hisDynObj.set("expenseitem", dynObj.get("expenseitem"));
            hisDynObj.set("expenseamount", dynObj.get("expenseamount"));
            hisDynObj.set("supplier", dynObj.get("supplier"));
        }
    }

    /**
     * 在工作流任务关系表插入数据
     */
    private static void insertWFTask(DynamicObject taskHis) {
        // Links the history row to its workflow task through assignid; a missing workflow task is
        // only logged, and any exception is logged without stopping the approval.
        try {
            // This is the id of the history row saved by insertDataToHistoryTask, not the live
            // task id.
            long taskId = taskHis.getLong("id");
            long assignId = taskHis.getLong("assignid");
            Date completeTime = taskHis.getDate("completetime");
            //获取流程定义标识，流程实例标识，节点编码
            DynamicObject wfTask = QueryServiceHelper.queryOne("wf_hitaskinst",
                    "processdefinitionid, processinstanceid, taskdefinitionkey",
                    new QFilter[]{new QFilter("id", "=", assignId)});
            // queryOne returns null when wf_hitaskinst has no row whose id equals assignid, for
            // example when assignid is 0.
            if (wfTask != null) {
                long processdefinitionid = wfTask.getLong("processdefinitionid");
                long processinstanceid = wfTask.getLong("processinstanceid");
                String taskdefinitionkey = wfTask.getString("taskdefinitionkey");
                //任务工作流关系表数据对象
                DynamicObject taskWFtask = BusinessDataServiceHelper.newDynamicObject("task_wftask");
                taskWFtask.set("taskhistoryid", taskId);
                taskWFtask.set("assignid", assignId);
                taskWFtask.set("processdefinitionid", processdefinitionid);
                taskWFtask.set("processinstanceid", processinstanceid);
                taskWFtask.set("taskdefinitionkey", taskdefinitionkey);
                taskWFtask.set("completetime", completeTime);
                log.info("记录任务工作流关系表，taskWFtask：{}", taskWFtask);
                SaveServiceHelper.save(new DynamicObject[]{taskWFtask});
            } else {
                log.info("记录任务工作流关系表，查询工作流任务为空assignid：{}", assignId);
            }
        } catch (Exception e) {
            log.error("记录流程任务关系表失败：{}" + e.getMessage());
        }
    }

    /**
     * 创建AuditStateChange状态更改表
     * @param key  服务key
     * @param taskid 任务id
     * @param map map参数
     * @return  状态变更
     */
    private static DynamicObject createAuditStateChange(final String key, final Long taskid,
        final Map<String, String> map) {

        // All four map values must be numeric strings; a missing one makes parseLong throw. At
        // that point the history row has already been saved and the live task deleted.
        long billtype = Long.parseLong(map.get("billtypeid"));
        long oldState = Long.parseLong(map.get("state"));
        long tasktypeid = Long.parseLong(map.get("tasktypeid"));
        final Long personid = Long.parseLong(map.get("personid"));

        final ORM orm = ORM.create();
        final DynamicObject obj = orm.newDynamicObject("task_statechange");

        // Three keys give not-passed with operation "2", and bar_pass gives passed with operation
        // "1". Any other key leaves newjobstate and operation unset.
        if ("bd_nopass".equals(key) || "bar_repulse".equals(key) || "bar_repulse_mytask".equals(key)) {
            obj.set("newjobstate", TaskStateEnum.AUDIT_NOTPASSED.getValue());
            obj.set("operation", "2");
        } else if ("bar_pass".equals(key)) {
            obj.set("newjobstate", TaskStateEnum.AUDIT_PASSED.getValue());
            obj.set("operation", "1");
        }
        // oldjobstate comes from the map's state value, not from the loaded task.
        obj.set("oldjobstate", oldState);
        obj.set("changetime", new Date());
        obj.set("operatorid", personid);
        obj.set("tasktype", tasktypeid);
        obj.set("billtype", billtype);
        obj.set("message", map.get("opinion"));
        obj.set("innermsg", map.get("innermsg"));
        // jobid is the live task id. The object is never saved to task_statechange;
        // insertDataToHistoryState only copies it into history under the history id.
        obj.set("jobid", taskid);

        // The unsaved state change returned here is passed to insertDataToHistoryState.
        return obj;
    }

    /**
     * 将任务扩展参数插入历史扩展参数表
     * @param taskid taskid
     * @param hisID 历史id
     */
    private static void insertTaskHistExtParam(final Long taskid, final long hisID) {
        // Only one extension parameter row is read for the task and copied under the history id;
        // the live row is not deleted here.
        QFilter extParamFilter = new QFilter("taskid", "=", taskid);
        DynamicObject extParam = BusinessDataServiceHelper.loadSingle("task_ext_param",
                "creator,createdate,taskid,extparam,extparam_tag,isstoredindb", new QFilter[]{extParamFilter});
        if (extParam != null) {
            ORM orm = ORM.create();
            DynamicObject hisTaskExtParam = orm.newDynamicObject("taskhis_ext_param");
            hisTaskExtParam.set("taskid", hisID);
            hisTaskExtParam.set("createdate", extParam.get("createdate"));
            hisTaskExtParam.set("creator", extParam.get("creator"));
            hisTaskExtParam.set("extparam", extParam.get("extparam"));
            hisTaskExtParam.set("extparam_tag", extParam.get("extparam_tag"));
            hisTaskExtParam.set("isstoredindb", extParam.get("isstoredindb"));

            SaveServiceHelper.save(new DynamicObject[]{hisTaskExtParam});
        }
    }

    /**
     * 将状态变更数据插入历史状态表（含附件）
     * @param taskId taskid
     * @param hisID 历史id
     * @param stateChange  状态变更
     * @param deleteTask  删除任务
     */
    public static void insertDataToHistoryState(final long taskId, final long hisID,
        final DynamicObject stateChange, final boolean deleteTask) {

        // Reads all state changes saved for the live task, appends the new unsaved one, copies
        // each into task_statechangehis under the history id together with its attachment ids,
        // saves them in one batch, and then removes the live records.
        final ORM orm = ORM.create();
        final QFilter filter = new QFilter("jobid", "=", taskId);
        final DynamicObjectCollection col = orm.query("task_statechange", filter.toArray());
        // Because the new change is appended to the queried collection, it is copied together with
        // the older ones and always comes last.
        col.add(stateChange);

        List<DynamicObject> hisTaskStateList = new ArrayList<>(10);
        for (int i = 0; i < col.size(); i++) {
            final DynamicObject historyTaskState = orm.newDynamicObject("task_statechangehis");
            DynamicObject taskState = col.get(i);
            historyTaskState.set("jobid", hisID);
            historyTaskState.set("newjobstate", taskState.get("newjobstate"));
            historyTaskState.set("operation", taskState.get("operation"));
            historyTaskState.set("oldjobstate", taskState.get("oldjobstate"));
            historyTaskState.set("changetime", taskState.get("changetime"));
            historyTaskState.set("operatorid", taskState.get("operatorid"));
            historyTaskState.set("allocatedpersonid", taskState.get("allocatedpersonid"));
            historyTaskState.set("tasktype", taskState.get("tasktype"));
            historyTaskState.set("billtype", taskState.get("billtype"));
            historyTaskState.set("message", taskState.get("message"));
            historyTaskState.set("innermsg", taskState.get("innermsg"));

            // Attachment entries are copied with only their attid.
            final DynamicObjectCollection hisEnties = historyTaskState.getDynamicObjectCollection("entry");
            final DynamicObjectCollection entries = taskState.getDynamicObjectCollection("entry");
            for (DynamicObject e : entries) {
                final DynamicObject hisEntry = hisEnties.addNew();
                hisEntry.set("attid", e.get("attid"));
            }
            hisTaskStateList.add(historyTaskState);
        }
        // Only one save call is made for the whole batch.
        if (!hisTaskStateList.isEmpty()) {
            SaveServiceHelper.save(hisTaskStateList.toArray(new DynamicObject[0]));
        }

        // The delete uses the same jobid filter as the query, so only saved live records are
        // removed; the appended change was never saved there.
        if (deleteTask) {
            // 删除状态变更
            DeleteServiceHelper.delete("task_statechange", filter.toArray());
        }
    }

    /**
     * 保存关联检查点信息
     * @param taskId taskid
     * @param model model
     * @param operation  操作
     * @return  服务返回结果
     */
    public static Map<String, Object> saveArtiCheckPointInfo(final Long taskId, final IDataModel model,
        final String operation) {

        // Sends the checkpoint results for a task to the ITaskService saveArtiCheckPointInfo
        // service through DispatchServiceHelper, with the current user as the person.
        log.info("saveArtiCheckPointInfo, taskId = {}, operation = {}", taskId, operation);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskId", taskId);

        // 获取当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        // Only operation "1" adds allPass; for any other value the key is absent, not false.
        if ("1".equals(operation)) {
            // 将命令的paramMap的allPass置true
            paramMap.put("allPass", Boolean.TRUE);
        }
        // 组装参数
        List<Map<String, Object>> recordList = new ArrayList<>();
        // A null model or an empty entryentity sends an empty recordList instead of leaving the
        // key out.
        if (model != null) {
            final DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                Map<String, Object> recordMap = null;
                for (final DynamicObject entry : entryEntity) {
                    recordMap = new HashMap<>(8);
                    // Each record pairs a checkpoint id with whether its checkbox was ticked.
                    recordMap.put("artiCheckPointId", entry.getLong("articheckpointid"));
                    recordMap.put("isContented", entry.getBoolean("checkboxfield"));
                    recordList.add(recordMap);
                }
            }
        }
        paramMap.put("recordList", recordList);

        // 获取返回值
        Map<String, Object> appResultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "saveArtiCheckPointInfo", new Object[]{paramMap});

        // The service's result is cast without checks and returned unchanged.
        return appResultMap;
    }

    /**
     * 获取历史任务DO
     * @param taskId taskid
     * @return  历史任务DO
     */
    public static DynamicObject getTaskHistoryDo(Long taskId) {
        String entityName = "task_taskhistory";
        String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, billtype.id";
        // The history row is found by the live task id it was copied from; queryOne returns null
        // when there is none.
        QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
        DynamicObject taskHistoryDo = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});

        return taskHistoryDo;
    }

    /**
     *  处理信用扣分
     * @param operation 操作类型（1：通过，2：不通过）
     * @param taskHistoryDo  历史任务DO
     * @param map  map参数
     */
    public static void creditSubScore(String operation, DynamicObject taskHistoryDo, Map<String, String> map) {
        // A null history row means there is nothing to score, so no rule record is saved and no
        // deduction is made.
        if (taskHistoryDo == null) {
            return;
        }
        Long historyTaskId = taskHistoryDo.getLong("id");
        // For a pass, the break-rule record is saved whatever the credit control setting is.
        if ("1".equals(operation)) {
            //保存违规规则记录
            TaskCreditHelper.saveBreakRuleRecord(historyTaskId, map);
        }
        // Deductions run only when the credit control check returns null; true and false both skip
        // them. For example, operation "2" with a null result calls approvalFailed.
        Boolean openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(historyTaskId);
        if (openCreditControl == null) {
            if ("1".equals(operation)) {  //是否通过且有瑕疵
                //处理通过但有瑕疵扣分
                TaskCreditHelper.passedButFlawed(map, historyTaskId);
            } else if ("2".equals(operation)) {
                //处理审核不通过扣分
                TaskCreditHelper.approvalFailed(map, historyTaskId);
            }
        }
    }

    /**
     * 填入审核预测准确率的实际结果和预测准确率
     * @param taskHis 历史任务DO
     * @param map 审核参数
     */
    private static void updatePredictResult(DynamicObject taskHis, Map<String, String> map) {
        // Fills the actual outcome into the task's task_approval_result row and marks whether each
        // prediction matched. When no row exists, approvalRes is null, the calls below throw, and
        // the catch logs it without saving.
        try {
            DynamicObject approvalRes = BusinessDataServiceHelper.loadSingle("task_approval_result",
                    "billnumber,subject,realpass,realbreakrule,realoperation,realwithdrawal," +
                            "predictpass,breakrule,operation,withdrawal," +
                            "realpredictresult,breakrulepredictresult,operationpredictresult,withdrawalpredictresult," +
                            "newrealbreakrule,newrealwithdrawal",
                    new QFilter("taskid", "=", taskHis.getLong("sourcetaskid")).toArray());
            approvalRes.set("billnumber", taskHis.getString("billnumber"));
            approvalRes.set("subject", taskHis.getString("subject"));
            String state = taskHis.getString("state");
            // Only passed and not-passed tasks are scored; for any other state nothing is saved.
            if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
                approvalRes.set("realpass", "1");
                // The overall prediction counts as correct when the predicted pass value was "1".
                approvalRes.set("realpredictresult",
                        "1".equals(approvalRes.getString("predictpass")) ? "1" : "0");
                // The default of a single space is blank, so a missing subscorerule counts as a
                // correct prediction of no broken rules.
                String breakRule = map.getOrDefault("subscorerule", " ");
                if (!StringUtils.isBlank(breakRule)) {
                    String breakRulePredictRes = "0";
                    JSONArray array = JSON.parseArray(breakRule);
                    for (Object id : array) {
                        // A match is the stored breakrule text containing the id in quotes. For
                        // example, with subscorerule ["11","12"] and breakrule text containing
                        // "12" in quotes, the result is "1".
                        if (approvalRes.getString("breakrule").contains("\"" + id + "\"")) {
                            breakRulePredictRes = "1";
                            break;
                        }
                    }
                    // Each actual rule id is also added as a row of the multi-select field.
                    putMulDynamicObject(approvalRes, "newrealbreakrule", array);
                    approvalRes.set("breakrulepredictresult", breakRulePredictRes);
                } else {
                    approvalRes.set("breakrulepredictresult", "1");
                }
                // A value over 1000 characters is cut to 1000, then cut back to the last comma and
                // closed with ']', so a partly cut last element is dropped.
                if (breakRule.length() > 1000) {
                    breakRule = breakRule.substring(0, 1000);
                    breakRule = breakRule.substring(0, breakRule.lastIndexOf(',')) + ']';
                }
                approvalRes.set("realbreakrule", breakRule);
                SaveServiceHelper.save(new DynamicObject[]{approvalRes});

            } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
                approvalRes.set("realpass", "0");
                // For a not-passed task, the prediction counts as correct when the predicted pass
                // value was "0".
                approvalRes.set("realpredictresult",
                        "0".equals(approvalRes.getString("predictpass")) ? "1" : "0");
                // withdrawalids follows the same default, quoted-id match, multi-select fill and
                // 1000-character cut as the break rules above.
                String withdrawalIds = map.getOrDefault("withdrawalids", " ");
                if (!StringUtils.isBlank(withdrawalIds)) {
                    String withdrawalPredictRes = "0";
                    JSONArray array = JSON.parseArray(withdrawalIds);
                    for (Object id : array) {
                        if (approvalRes.getString("withdrawal").contains("\"" + id + "\"")) {
                            withdrawalPredictRes = "1";
                            break;
                        }
                    }
                    putMulDynamicObject(approvalRes, "newrealwithdrawal", array);
                    approvalRes.set("withdrawalpredictresult", withdrawalPredictRes);
                } else {
                    approvalRes.set("withdrawalpredictresult", "1");
                }
                if (withdrawalIds.length() > 1000) {
                    withdrawalIds = withdrawalIds.substring(0, 1000);
                    withdrawalIds = withdrawalIds.substring(0, withdrawalIds.lastIndexOf(',')) + ']';
                }
                approvalRes.set("realwithdrawal", withdrawalIds);
                // A missing decisionitem stores a single space as realoperation and counts as a
                // correct operation prediction.
                String operation = map.getOrDefault("decisionitem", " ");
                approvalRes.set("realoperation", operation);
                // Otherwise the operation prediction is correct when the stored operation text
                // contains the decision item in quotes.
                if (StringUtils.isBlank(operation)
                        || approvalRes.getString("operation").contains("\"" + operation + "\"")) {
                    approvalRes.set("operationpredictresult", "1");
                } else {
                    approvalRes.set("operationpredictresult", "0");
                }
                // 更新到数据库
                SaveServiceHelper.save(new DynamicObject[]{approvalRes});
            }
        } catch (Exception e) {
            // Any failure while scoring is logged here and does not affect the approval.
            log.error("Error on saving approval info to t_tk_approval_result", e);
        }
    }

    /**
     * 往多选基础资料字段填值
     * @param approvalRes approvalRes
     * @param property property
     * @param collection collection
     */
    private static void putMulDynamicObject(DynamicObject approvalRes, String property, Collection<Object> collection) {
        // Appends one row per element, with fbasedataid set to the result row's id and
        // fbasedataid_id set to the element; rows already in the field are kept.
        DynamicObjectCollection newrealwithdrawal = approvalRes.getDynamicObjectCollection(property);
        for (Object o : collection) {
            DynamicObject dynamicObject = newrealwithdrawal.addNew();
            dynamicObject.set("fbasedataid", approvalRes.get("id"));
            dynamicObject.set("fbasedataid_id", o);
        }
        approvalRes.set(property, newrealwithdrawal);
    }

    /**
     * 更新任务id信息集合
     * @param taskIdMap taskid集合
     * @param sscId sscId
     * @param taskId taskId
     */
    public static void updateTaskIdMap(Map<Long, List<Long>> taskIdMap, Long sscId, Long taskId) {
        // Groups a task id under its service centre id; a null argument is logged and ignored, and
        // duplicate ids are added again.
        if (taskIdMap == null || sscId == null || taskId == null) {
            log.error("updateTaskIdMap error, taskIdMap = {}, sscId = {}, taskId = {}", taskIdMap, sscId, taskId);
            return;
        }
        // A list stored by the caller must allow add; lists created below are ArrayList.
        if (taskIdMap.containsKey(sscId)) {
            List<Long> taskIdList = taskIdMap.get(sscId);
            taskIdList.add(taskId);
        } else {
            List<Long> taskIdList = new ArrayList<>();
            taskIdList.add(taskId);
            taskIdMap.put(sscId, taskIdList);
        }
    }

    /**
     * 将数据同步到历史表中
     * @param taskIdMap 任务idMap
     * @param hisTaskIdMap 历史任务idMap
     */
    public static void taskSyncDataByToHistory(Map<Long, List<Long>> taskIdMap, Map<Long, List<Long>> hisTaskIdMap) {
        // For each service centre, sends a delete event for the task ids and an insert event for
        // the history ids. Both are sent only when both lists are non-empty and the same size. For
        // example, 3 task ids and 2 history ids only log an error and send neither. A null
        // taskIdMap throws, and a centre missing from hisTaskIdMap is logged.
        if (taskIdMap.size() == 0) {
            return;
        }
        Iterator<Map.Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = iterator.next();
            Long sscId = entry.getKey();
            List<Long> taskIdList = entry.getValue();
            List<Long> hisTaskIList = hisTaskIdMap.get(sscId);
            // Only the sizes are compared; the two lists are not checked to pair up entry by
            // entry.
            if (CollectionUtils.isNotEmpty(taskIdList) && CollectionUtils.isNotEmpty(hisTaskIList) &&
                    taskIdList.size() == hisTaskIList.size()) {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE,
                        sscId, taskIdList);
                SscEventDistributor.taskSyncData("task_taskhistory", DataChangeTypeEnum.INSERT,
                        sscId, hisTaskIList);
            } else {
                log.error("taskSyncDataByToHistory size error, sscId = {}, taskIdList = {}, hisTaskIList = {}",
                        sscId, JSONObject.toJSONString(taskIdList), JSONObject.toJSONString(hisTaskIList));
            }
        }
    }

    /**
     * 只做删除操作
     * @param taskIdMap 任务idMap
     */
    public static void taskSyncDataByDelete(Map<Long, List<Long>> taskIdMap) {
        // Sends only delete events for each service centre; a null or empty id list is logged
        // instead of sent.
        if (taskIdMap.size() == 0) {
            return;
        }
        Iterator<Map.Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = iterator.next();
            Long sscId = entry.getKey();
            List<Long> taskIdList = entry.getValue();
            if (CollectionUtils.isNotEmpty(taskIdList)) {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE,
                        sscId, taskIdList);
            } else {
                log.error("taskSyncDataByDelete size error, sscId = {}, taskIdList = {}",
                        sscId, JSONObject.toJSONString(taskIdList));
            }
        }
    }
}
